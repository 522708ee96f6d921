/*
 * Delays a report screenshot until no screen is open, then opens the report screen with the image.
 * request refuses when there is no one to report and otherwise arms countdown; each later tick
 * call counts down only while no screen is shown, captures, reads the PNG bytes, and posts
 * ReportScreen to the game thread. countdown is -1 when idle, and capturing blocks a new capture
 * while the screenshot callback is pending.
 */
package dev.selmevex.client;

import static dev.selmevex.Lang.tr;

import dev.selmevex.SelmeVexClient;
import dev.selmevex.compat.Compat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Takes a screenshot and opens the report screen. */
public final class ReportFlow {

    private static final int SETTLE_TICKS = 3;

    private static int countdown = -1;
    private static boolean capturing;

    private ReportFlow() {
    }

    public static void request() {
        Minecraft mc = Minecraft.getInstance();
        if (targets(mc).isEmpty()) {
            if (mc.player != null) {
                Compat.chat(mc.player, Component.literal("[P2P] " + tr("report.no_targets")));
            }
            return;
        }
        countdown = SETTLE_TICKS;
    }

    public static void tick(Minecraft mc) {
        if (countdown < 0 || capturing) {
            return;
        }
        // Any open screen restarts the countdown, so the capture waits three more ticks after it
        // closes.
        if (Compat.screen(mc) != null) {
            // No overlays left open in the screenshot.
            countdown = SETTLE_TICKS;
            return;
        }
        // From 3, the first two calls decrement to 2 and 1 and return, and the third reaches 0 and
        // captures.
        if (--countdown > 0) {
            return;
        }
        countdown = -1;
        capturing = true;
        Compat.takeScreenshot(mc, image -> {
            byte[] png = null;
            try {
                // writeToFile takes a path, so the image goes to a temp file that is read back and
                // deleted.
                Path tmp = Files.createTempFile("p2pshel-report", ".png");
                image.writeToFile(tmp);
                png = Files.readAllBytes(tmp);
                Files.deleteIfExists(tmp);
            } catch (Exception e) {
                SelmeVexClient.LOG.warn("Screenshot for report failed", e);
            } finally {
                // The image is closed and capturing is cleared even when writing fails; in that
                // case the report opens with a null shot.
                image.close();
                capturing = false;
            }
            byte[] shot = png;
            mc.execute(() -> Compat.setScreen(mc, new ReportScreen(shot)));
        });
    }

    /** Players on the current connection, minus ourselves, for the report target picker. */
    public static List<AdminApi.Player> targets(Minecraft mc) {
        // Without a connection or a player the list is empty, which makes request refuse.
        if (mc.getConnection() == null || mc.player == null) {
            return List.of();
        }
        // The local player is excluded by profile id, and names are sorted ignoring case.
        return mc.getConnection().getOnlinePlayers().stream()
                .map(info -> new AdminApi.Player(Compat.profileName(info.getProfile()),
                        Compat.profileId(info.getProfile())))
                .filter(p -> !p.uuid().equals(Compat.profileId(mc.player.getGameProfile())))
                .sorted((a, b) -> a.name().compareToIgnoreCase(b.name()))
                .toList();
    }
}
