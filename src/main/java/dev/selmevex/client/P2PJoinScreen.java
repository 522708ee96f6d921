/*
 * Reads a room code, normalizes it, and runs the whole join on a daemon worker thread so the
 * screen keeps drawing. The worker checks the account, opens a tunnel, fetches the host's mod
 * manifest and builds a sync plan. If the plan is empty it starts a local proxy and connects
 * through it; otherwise the player confirms (unless auto-accept is on), mods download, the code is
 * saved for after a restart, and the game stops or offers to quit. The worker writes status, busy
 * and cancelled while the render thread reads them, and every widget or screen change is posted
 * back through minecraft.execute.
 */
package dev.selmevex.client;

import static dev.selmevex.Lang.tr;

import dev.selmevex.Config;
import dev.selmevex.SelmeVexClient;
import dev.selmevex.compat.BaseScreen;
import dev.selmevex.compat.Canvas;
import dev.selmevex.compat.Compat;
import dev.selmevex.mods.ModManifest;
import dev.selmevex.net.Protocol;
import dev.selmevex.relaunch.Relauncher;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Enter a room code, join the room, then run {@link ModSync mod verification}: mods that differ
 * from the host's are downloaded from the host. When mods change, a helper process may relaunch
 * the game after we exit.
 */
public final class P2PJoinScreen extends BaseScreen {

    private final Screen parent;
    private final String initialCode;
    private final boolean autoStart;

    private EditBox codeBox;
    private Button joinButton;

    /**
     * Written by the worker through setStatus and read every frame by draw; embedded newlines
     * become separate lines.
     */
    private volatile String status = tr("join.prompt");
    /**
     * True from startJoin until finish; it blocks a second worker and keeps the join button
     * disabled across init rebuilds.
     */
    private volatile boolean busy;
    /** Set by Cancel; the worker then discards its result instead of touching the screen. */
    private volatile boolean cancelled;
    /**
     * init runs again on resize and when the confirm screen hands control back, so this keeps the
     * auto-start to one join.
     */
    private boolean autoStarted;

    public P2PJoinScreen(Screen parent, String initialCode, boolean autoStart) {
        super(Component.literal(tr("join.title")));
        this.parent = parent;
        this.initialCode = initialCode;
        this.autoStart = autoStart;
    }

    @Override
    protected void init() {
        // On the first init the box is null and the passed code is used; later inits keep whatever
        // the player typed.
        String prev = codeBox != null ? codeBox.getValue() : initialCode;
        codeBox = new EditBox(minecraft.font, width / 2 - 100, height / 2 - 30, 200, 20, Component.literal(tr("join.code")));
        codeBox.setMaxLength(16);
        codeBox.setHint(Component.literal(tr("join.code_hint")));
        if (prev != null) {
            codeBox.setValue(prev);
        }
        addRenderableWidget(codeBox);

        joinButton = addRenderableWidget(Button.builder(Component.literal(tr("join.join")), b -> startJoin())
                .bounds(width / 2 - 100, height / 2, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(width / 2 + 2, height / 2, 98, 20).build());
        // init rebuilds the button, so its disabled state is restored here while a worker is
        // running.
        joinButton.active = !busy;
        // Clicking a public room auto-starts the join instead of making the player click again.
        if (autoStart && !autoStarted) {
            autoStarted = true;
            startJoin();
        }
    }

    @Override
    protected void draw(Canvas g, int mouseX, int mouseY, float delta) {
        g.centeredText(minecraft.font, title, width / 2, height / 2 - 55, 0xFFFFFFFF);
        String[] lines = status.split("\n");
        for (int i = 0; i < lines.length; i++) {
            g.centeredText(minecraft.font, lines[i], width / 2, height / 2 + 32 + i * 12, 0xFFC0C0C0);
        }
    }

    @Override
    public void onClose() {
        // With no worker running there is nothing to cancel; otherwise the flag makes the worker's
        // catch return quietly instead of showing a failure on a screen that is gone.
        if (busy) {
            cancelled = true;
            ClientTunnel.closeActive();
        }
        Compat.setScreen(minecraft, parent);
    }

    private void setStatus(String s) {
        this.status = s;
    }

    private void startJoin() {
        if (busy) {
            return;
        }
        // A null result means the input is unusable; busy stays false, so the player can edit and
        // retry.
        String code = Protocol.normalizeCode(codeBox.getValue());
        if (code == null) {
            setStatus(tr("join.bad_code"));
            return;
        }
        // Set on the game thread before the worker starts, so a second click returns at the busy
        // check.
        busy = true;
        joinButton.active = false;
        Thread t = new Thread(() -> runJoin(code), "selmevex-join");
        // Daemon, so a worker stuck on a network call does not keep the JVM alive when the game
        // exits.
        t.setDaemon(true);
        t.start();
    }

    // --- background flow ---------------------------------------------------

    private void runJoin(String code) {
        // Order matters: the account check comes before connecting, and the ban check on planned
        // downloads comes before anything is written to disk.
        try {
            setStatus(tr("join.checking_account"));
            BanStatus.ensureAllowed();
            ClientTunnel tunnel = ClientTunnel.connect(code, this::setStatus);
            setStatus(tr("join.checking_mods"));
            ModManifest manifest = tunnel.fetchManifest();
            ModSync.Plan plan = ModSync.plan(manifest);
            // Refuse to download mods that are on the ban list.
            List<AdminApi.BannedMod> bannedHostMods = AdminApi.checkMods(plan.download());
            // The tunnel is closed before reporting, so no connection stays open after a refused
            // join.
            if (!bannedHostMods.isEmpty()) {
                ClientTunnel.closeActive();
                finish(tr("mods.host_banned", AdminApi.describe(bannedHostMods)));
                return;
            }

            // Cancellation is checked only here on the worker; the connect path checks again on
            // the game thread in connectToProxy.
            if (cancelled) {
                return;
            }

            if (plan.isEmpty()) {
                // Mods already match — connect immediately.
                int port = tunnel.startProxy();
                setStatus(tr("join.connecting"));
                // The connection must start on the game thread; port is the local port that
                // startProxy opened.
                minecraft.execute(() -> connectToProxy(code, port));
                return;
            }

            // With auto-accept on, the short-circuit skips the dialog entirely; otherwise join()
            // blocks the worker until the player answers the confirm screen.
            if (!Config.autoAcceptMods && !askConfirm(plan).join()) {
                ClientTunnel.closeActive();
                finish(tr("join.mods_cancelled"));
                return;
            }

            List<String> ops = ModSync.downloadAll(tunnel, plan, this::setStatus);
            // Downloads are finished, so the tunnel is released before saving, and a save failure
            // lands in the catch below.
            ClientTunnel.closeActive();
            // The saved code lets the join resume after a restart, within the age limit
            // PendingJoin enforces.
            PendingJoin.save(code);
            // The result picks between stopping at once and asking the player in afterDownload.
            boolean relaunch = Relauncher.spawnHelper(ops);
            minecraft.execute(() -> afterDownload(plan.download().size(), relaunch));
        } catch (Exception e) {
            if (cancelled) {
                return;
            }
            SelmeVexClient.LOG.warn("P2P join failed", e);
            ClientTunnel.closeActive();
            // Some exceptions carry no message, so toString is shown instead of an empty reason.
            finish(tr("common.failed", e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    /**
     * Called from the worker: status and busy are plain field writes, but the button is touched
     * only on the game thread and may not exist yet.
     */
    private void finish(String message) {
        setStatus(message);
        busy = false;
        minecraft.execute(() -> {
            if (joinButton != null) {
                joinButton.active = true;
            }
        });
    }

    /**
     * The body lists at most eight file names; shown++ == 8 fires on the ninth entry, so 11
     * downloads show 8 names plus "3 more", while exactly 8 downloads show no "more" line.
     */
    private CompletableFuture<Boolean> askConfirm(ModSync.Plan plan) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        StringBuilder sb = new StringBuilder();
        sb.append(tr("mods.confirm_header", plan.download().size(), ModSync.formatSize(plan.totalBytes())))
                .append('\n');
        int shown = 0;
        for (ModManifest.Entry e : plan.download()) {
            if (shown++ == 8) {
                sb.append(tr("mods.more", plan.download().size() - 8)).append('\n');
                break;
            }
            sb.append(e.file()).append('\n');
        }
        if (!plan.disable().isEmpty()) {
            sb.append(tr("mods.disable", plan.disable().size())).append('\n');
        }
        sb.append('\n').append(tr("mods.warning"));
        // The callback returns to this screen before completing the future; autoStarted stops that
        // re-init from starting a second join.
        minecraft.execute(() -> Compat.setScreen(minecraft, new ConfirmScreen(
                ok -> {
                    Compat.setScreen(minecraft, this);
                    result.complete(ok);
                },
                Component.literal(tr("mods.confirm_title")),
                Component.literal(sb.toString()))));
        return result;
    }

    /** Everything synced — connect through the local tunnel proxy. */
    private void connectToProxy(String code, int port) {
        // The player may have left the screen after the worker's cancel check.
        if (cancelled) {
            return;
        }
        // The proxy listens on loopback, and parent is the screen the connect flow falls back to.
        Compat.connect(parent, minecraft, "127.0.0.1", port, "P2P " + code);
    }

    /**
     * Runs on the game thread; when the helper was spawned, the game stops right away so the
     * helper can relaunch it.
     */
    private void afterDownload(int count, boolean relaunch) {
        if (relaunch) {
            setStatus(tr("mods.restarting", count));
            minecraft.stop();
            return;
        }
        Compat.setScreen(minecraft, new ConfirmScreen(
                quit -> {
                    if (quit) {
                        minecraft.stop();
                    } else {
                        // Mods on disk changed under the running game; the player restarts later.
                        Compat.setScreen(minecraft, parent);
                    }
                },
                Component.literal(tr("mods.downloaded_title", count)),
                Component.literal(tr("mods.downloaded_body")),
                Component.literal(tr("mods.quit_now")),
                Component.literal(tr("mods.later"))));
    }
}
