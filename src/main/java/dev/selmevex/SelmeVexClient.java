/*
 * Client entry point that wires peer-to-peer world hosting and joining into the game.
 * onInitializeClient loads the config, starts the account and ban lookups, and registers chat
 * logging, a ban check for players joining the host, the /p2p client commands, the vanilla op/ban
 * commands on the integrated server, menu buttons and a per-tick handler. Command callbacks mostly
 * set volatile flags, which the tick handler consumes on the client thread, opening at most one
 * screen per tick. Hosting starts on a background thread guarded by hostStarting, and chat() posts
 * every message to the client thread, so any thread can call it.
 */
package dev.selmevex;

import dev.selmevex.client.AccountStatus;
import dev.selmevex.client.AdminApi;
import dev.selmevex.client.AppealScreen;
import dev.selmevex.client.BanStatus;
import dev.selmevex.client.ChatLog;
import dev.selmevex.client.ClientTunnel;
import dev.selmevex.client.Consent;
import dev.selmevex.client.ConsentScreen;
import dev.selmevex.client.HostOptionsScreen;
import dev.selmevex.client.P2PJoinScreen;
import dev.selmevex.client.P2PRoomListScreen;
import dev.selmevex.client.PendingJoin;
import dev.selmevex.client.ReportFlow;
import dev.selmevex.compat.Compat;
import dev.selmevex.host.HostService;
import dev.selmevex.net.Lobby;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.BanIpCommands;
import net.minecraft.server.commands.BanListCommands;
import net.minecraft.server.commands.BanPlayerCommands;
import net.minecraft.server.commands.DeOpCommands;
import net.minecraft.server.commands.OpCommand;
import net.minecraft.server.commands.PardonCommand;
import net.minecraft.server.commands.PardonIpCommand;
import net.minecraft.util.HttpUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SelmeVexClient implements ClientModInitializer {
    public static final String MOD_ID = "selmevex";
    /**
     * Public entry to host(); the command result is discarded.
     */
    public static void startHosting(boolean isPublic) { host(isPublic); }

    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);
    /**
     * A join code to resume; it is read and cleared only on the client thread.
     */
    private static String pendingAutoJoin;
    /**
     * Volatile because the host-start thread clears it; while true, further host() calls return 0.
     */
    private static volatile boolean hostStarting;
    /**
     * Makes the title-screen consent prompt appear at most once per launch.
     */
    private static boolean consentPrompted;
    /**
     * Set by command handlers and cleared by the tick handler once no screen is open.
     */
    private static volatile boolean consentRequested;
    private static volatile boolean appealRequested;
    /**
     * 20 ticks/s × 60 × 2 = 2400 ticks by default; -Dselmevex.banRecheckTicks overrides it.
     */
    private static final int BAN_RECHECK_TICKS =
            Integer.getInteger("selmevex.banRecheckTicks", 20 * 60 * 2); // 2 min
    /**
     * Counts ticks of hosting or tunnel activity since the last ban check.
     */
    private static int banRecheckTimer;
    /**
     * Volatile because the async check clears it; stops checks from overlapping.
     */
    private static volatile boolean banRecheckRunning;
    private static KeyMapping reportKey;

    @Override
    public void onInitializeClient() {
        // Runs first so the settings fields hold the file's values before anything below uses
        // them.
        Config.load();
        AccountStatus.premium(); // start the premium-account lookup early

        // A join code left pending from a previous launch is resumed on the title screen.
        pendingAutoJoin = PendingJoin.consume();
        // The ban status is only queried once consent has been given.
        if (Consent.accepted()) {
            BanStatus.checkAsync();
        }
        // Report key binding.
        reportKey = Compat.registerKey(Compat.newKeyMapping("key.selmevex.report",
                64));
        // Local chat/system-message log used for reports.
        ClientReceiveMessageEvents.CHAT.register((message, signed, sender, params, time) ->
                ChatLog.add(sender != null ? Compat.profileName(sender) : "", message.getString()));
        // Overlay (action-bar) messages are skipped, so only messages shown in the chat area are
        // logged.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) ChatLog.add("", message.getString());
        });
        // While hosting, every joining player except the owner is checked
        // against the admin backend and kicked if banned.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // No check runs when not hosting, and the owner is never checked, so the host cannot
            // be kicked by its own check.
            if (HostService.active() == null || Compat.isOwner(server, handler.player)) return;
            String name = Compat.profileName(handler.player.getGameProfile());
            UUID uuid = Compat.profileId(handler.player.getGameProfile());
            // The lookup runs off the server thread; the disconnect is posted back with
            // server.execute so the connection is touched only on the server thread.
            CompletableFuture.runAsync(() -> {
                try {
                    if (AdminApi.checkBan(name, uuid).banned()) {
                        server.execute(() -> handler.disconnect(Component.translatableWithFallback(
                                "p2pshel.kick.banned",
                                "This account is restricted from using p2pshel.")));
                    }
                } catch (IOException e) {
                    // A failed lookup is only logged and the player stays connected.
                    LOG.warn("Ban check for joining player {} failed: {}", name, e.toString());
                }
            });
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, ctx) -> dispatcher.register(
                Compat.literal("p2p")
                        // Opens the visibility choice; both buttons run the
                        // explicit commands below (public publishes the room to
                        // the lobby).
                        .then(Compat.literal("host")
                                .executes(c -> askVisibility())
                                .then(Compat.literal("public")
                                        .executes(c -> host(true)))
                                .then(Compat.literal("private")
                                        .executes(c -> host(false))))
                        .then(Compat.literal("stop")
                                .executes(c -> stopHost(c.getSource())))
                        .then(Compat.literal("status")
                                .executes(c -> status(c.getSource())))
                        .then(Compat.literal("revoke")
                                .executes(c -> revokeConsent()))
                        .then(Compat.literal("appeal")
                                .executes(c -> {
                                    // Only sets a flag; the tick handler opens the appeal screen
                                    // once the chat screen has closed.
                                    appealRequested = true;
                                    return 1;
                                }))
                        // Chat-command alternative to the report key.
                        .then(Compat.literal("report")
                                .executes(c -> {
                                    ReportFlow.request();
                                    return 1;
                                }))
        ));

        // Registers the vanilla op/ban commands on the integrated server.
        CommandRegistrationCallback.EVENT.register((dispatcher, ctx, selection) -> {
            // Other command selections return early, so these commands are added only for the
            // integrated server.
            if (selection != Commands.CommandSelection.INTEGRATED) return;
            OpCommand.register(dispatcher);
            DeOpCommands.register(dispatcher);
            BanPlayerCommands.register(dispatcher);      // /ban
            BanIpCommands.register(dispatcher);
            BanListCommands.register(dispatcher);        // /banlist
            PardonCommand.register(dispatcher);          // /pardon
            PardonIpCommand.register(dispatcher);
        });

        ScreenEvents.AFTER_INIT.register((mc, screen, width, height) -> {
            if (screen instanceof JoinMultiplayerScreen) {
                // The room-list button sits at the top left and goes through the consent gate
                // before opening the list.
                Compat.widgets(screen).add(Button.builder(Component.literal(Lang.tr("button.room_list")),
                        b -> requireConsent(mc, screen, () -> Compat.setScreen(mc,
                                new P2PRoomListScreen(screen))))
                        .bounds(5, 5, 90, 20).build());
            }
            // Report button on the pause screen when there is someone to report.
            if (screen instanceof PauseScreen && !ReportFlow.targets(mc).isEmpty()) {
                // Placed at y=29, below the share button at y=5, so both fit when both are shown.
                Compat.widgets(screen).add(Button.builder(Component.literal(Lang.tr("button.report")),
                        b -> {
                            // The pause screen is closed before the report flow starts.
                            Compat.setScreen(mc, null);
                            ReportFlow.request();
                        })
                        .bounds(5, 29, 120, 20).build());
            }
            // Shown only when a world is running locally, because only that world can be shared.
            if (screen instanceof PauseScreen && mc.hasSingleplayerServer()) {
                HostService active = HostService.active();
                // The label reflects the host state at screen init; the click handler below reads
                // the state again, so a host started or stopped since then still acts correctly.
                Component label = Component.literal(active != null
                        ? Lang.tr("button.code", active.code())
                        : Lang.tr("button.share"));
                Compat.widgets(screen).add(Button.builder(label,
                        b -> {
                            HostService h = HostService.active();
                            if (h != null) {
                                // While hosting, a click copies the code and relabels the button
                                // instead of opening the options.
                                mc.keyboardHandler.setClipboard(h.code());
                                b.setMessage(Component.literal(Lang.tr("button.copied")));
                            } else {
                                requireConsent(mc, screen, () -> Compat.setScreen(mc,
                                        new HostOptionsScreen(screen)));
                            }
                        })
                        .bounds(5, 5, 120, 20).build());
            }
        });

        // Stops the host together with the integrated server, so it does not outlive the world.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> HostService.stop());

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // The report key opens the report flow when no screen is open.
            while (reportKey.consumeClick()) {
                if (Compat.screen(mc) == null) ReportFlow.request();
            }
            ReportFlow.tick(mc);

            // Background ban check while hosting/tunneling.
            recheckBanWhileActive();

            // Without consent, prompt once on the title screen; else continue
            // the pending auto-join.
            if (!consentPrompted && !Consent.accepted()) {
                Screen current = Compat.screen(mc);
                if (current instanceof TitleScreen title) {
                    // The flag is set before the prompt so it never reopens; the pending join is
                    // dropped rather than resumed after consent, and the return skips the rest of
                    // this tick.
                    consentPrompted = true;
                    pendingAutoJoin = null;
                    Compat.setScreen(mc, new ConsentScreen(title, null));
                    return;
                }
            }
            // Each flag is handled only when no screen is open and then returns, so at most one
            // screen opens per tick and the next flag waits for a later tick.
            if (appealRequested && Compat.screen(mc) == null) {
                appealRequested = false;
                Compat.setScreen(mc, new AppealScreen(null));
                return;
            }
            if (consentRequested && Compat.screen(mc) == null) {
                consentRequested = false;
                Compat.setScreen(mc, new ConsentScreen(null, null));
                return;
            }
            // Retried every tick until the title screen shows; a fresh multiplayer screen becomes
            // the join screen's parent.
            if (pendingAutoJoin != null && Consent.accepted()) {
                Screen current = Compat.screen(mc);
                if (current instanceof TitleScreen title) {
                    String code = pendingAutoJoin;
                    pendingAutoJoin = null;
                    Compat.setScreen(mc, new P2PJoinScreen(
                            new JoinMultiplayerScreen(title), code, true));
                }
            }
        });
    }

    /** Re-check the ban periodically while hosting or connected as a
     *  client, so a user banned mid-session is cut off. */
    private static void recheckBanWhileActive() {
        // Idle time resets the counter, so each new session waits a full interval before its first
        // check.
        if (HostService.active() == null && !ClientTunnel.isActive()) {
            banRecheckTimer = 0; // re-arm a full interval once activity starts
            return;
        }
        // With the default of 2400, the check starts on the 2400th active tick. If the previous
        // check is still running, the counter keeps rising and the check starts on the first tick
        // after it finishes.
        if (++banRecheckTimer < BAN_RECHECK_TICKS || banRecheckRunning) return;
        banRecheckTimer = 0;
        banRecheckRunning = true;
        CompletableFuture.runAsync(() -> {
            try {
                BanStatus.ensureAllowed(); // throws BlockedException → disconnect
            } catch (BanStatus.BlockedException e) {
                // A block ends hosting and any client tunnel before the reason is shown.
                HostService.stop();
                ClientTunnel.closeActive();
                chatBlocked(e);
            } finally {
                // Cleared in finally so that a check ending in any exception still allows later
                // checks.
                banRecheckRunning = false;
            }
        });
    }

    /** Current mod version from fabric.mod.json. */
    public static String modVersion() {
        // Returns "?" when the mod container is not found.
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    // ------------------------------------------------------------ consent

    /** Run {@code action} once consent exists, prompting first if needed. */
    private static void requireConsent(Minecraft mc, Screen parent, Runnable action) {
        if (Consent.accepted()) {
            action.run();
        } else {
            // Without consent, the action and parent screen are passed to the consent screen
            // instead of running now.
            Compat.setScreen(mc, new ConsentScreen(parent, action));
        }
    }

    /** Chat-flow gate: returns false (with guidance) if consent is missing. */
    private static boolean checkConsentForCommand() {
        // Used by the chat commands, which cannot open a screen directly.
        if (Consent.accepted()) return true;
        chat(Lang.tr("chat.consent_required", "p2pshel"));
        consentRequested = true; // open the consent dialog on the next game tick
        return false;
    }

    private static int revokeConsent() {
        // Hosting and any tunnel are shut down before consent is removed.
        HostService.stop();
        ClientTunnel.closeActive();
        Consent.revoke();
        chat(Lang.tr("chat.consent_revoked", "p2pshel"));
        return 1;
    }

    // ------------------------------------------------------------ host

    /** Show a denial in chat line by line, plus a clickable appeal link
     *  when banned. */
    private static void chatBlocked(BanStatus.BlockedException e) {
        // Each line of the message becomes its own chat entry; the appeal link is added only when
        // the exception carries a ban.
        for (String line : e.getMessage().split("\n")) chat(line);
        if (e.ban() != null) {
            chat(Component.literal("[P2P] ").withStyle(ChatFormatting.AQUA).append(
                    choice("[" + Lang.tr("appeal.title") + "]", "/p2p appeal",
                            Lang.tr("appeal.hint"))));
        }
    }

    private static void chat(Component msg) {
        // Posted to the client thread, so background threads can call this; the message is dropped
        // while no player exists.
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player != null) Compat.chat(mc.player, msg);
        });
    }

    private static void chat(String msg) {
        // Adds the aqua "[P2P] " prefix and shows the text in white.
        chat(Component.literal("[P2P] ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal(msg).withStyle(ChatFormatting.WHITE)));
    }

    private static int askVisibility() {
        // Offers two clickable choices that run the explicit public and private subcommands, each
        // with a tooltip.
        if (!checkConsentForCommand()) return 0;
        // Buttons run the explicit public/private commands.
        chat(Component.literal("[P2P] ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal(Lang.tr("chat.choose_visibility")).withStyle(ChatFormatting.WHITE))
                .append(choice("[" + Lang.tr("visibility.public") + "]", "/p2p host public",
                        Lang.tr("host.public_tooltip")))
                .append(" ")
                .append(choice("[" + Lang.tr("visibility.private") + "]", "/p2p host private",
                        Lang.tr("host.private_tooltip"))));
        return 1;
    }

    private static Component choice(String label, String command, String tooltip) {
        // Builds a green label that runs the command when clicked.
        return Compat.runCommandOnClick(
                Component.literal(label).withStyle(ChatFormatting.GREEN),
                command, Component.literal(tooltip));
    }

    public static int host(boolean isPublic) {
        // Checks run in order: consent, a local world, an existing host (whose code is announced
        // again), then a start already in progress, which returns 0 without a message.
        if (!checkConsentForCommand()) return 0;
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) {
            chat(Lang.tr("chat.singleplayer_only"));
            return 0;
        }
        if (HostService.active() != null) {
            announce(HostService.active());
            return 1;
        }
        if (hostStarting) return 0;

        int port;
        // An already published LAN world keeps its port; otherwise a free port is chosen and the
        // world is published on it.
        if (server.isPublished()) {
            port = server.getPort();
        } else {
            port = HttpUtil.getAvailablePort();
            if (!Compat.publishLan(server, port)) {
                chat(Lang.tr("chat.lan_failed"));
                return 0;
            }
        }

        // Set before the thread starts and cleared in its finally block, whatever the outcome.
        hostStarting = true;
        Thread t = new Thread(() -> {
            try {
                BanStatus.ensureAllowed();
                // Blocks only this thread; a private host does not wait for the premium status.
                if (isPublic) AccountStatus.premium().join(); // wait for premium status before publishing
                // A private host gets null instead of the room-info function.
                HostService h = HostService.start(port, SelmeVexClient::chat,
                        isPublic ? code -> roomInfo(server, code) : null, mc.getUser().getProfileId());
                announce(h);
            } catch (BanStatus.BlockedException e) {
                chatBlocked(e);
            } catch (Exception e) {
                LOG.warn("Failed to start P2P host", e);
                chat(Lang.tr("chat.host_failed", e.getMessage()));
            } finally {
                hostStarting = false;
            }
        }, "selmevex-host-start");
        // A daemon thread does not keep the JVM running at shutdown.
        t.setDaemon(true);
        t.start();
        return 1;
    }

    private static Lobby.Room roomInfo(IntegratedServer server, String code) {
        Minecraft mc = Minecraft.getInstance();
        // Each call builds a new snapshot with the current player count, the saved host tags and
        // the premium flag as known now.
        return new Lobby.Room(
                code,
                mc.getUser().getName(),
                server.getWorldData().getLevelName(),
                server.getPlayerCount(),
                server.getPlayerList().getMaxPlayers(),
                minecraftVersion(),
                Config.hostTags,
                AccountStatus.isPremiumNow());
    }

    /** Minecraft game version, e.g. "1.21.1". */
    public static String minecraftVersion() {
        // Returns "?" when the game's container is not found.
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    private static void announce(HostService h) {
        // Clicking the code copies it.
        Component code = Compat.copyOnClick(
                Component.literal(h.code()).withStyle(ChatFormatting.GOLD), h.code());
        chat(Component.literal("[P2P] ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal(Lang.tr("chat.code")).withStyle(ChatFormatting.WHITE))
                .append(code)
                .append(Component.literal(" " + Lang.tr(h.isPublic() ? "chat.code_suffix_public" : "chat.code_suffix_private")).withStyle(ChatFormatting.GRAY)));
        // A symmetric NAT gets an extra warning in chat after the code.
        if (h.natInfo().symmetric()) {
            chat(Lang.tr("chat.symmetric_nat"));
        }
    }

    private static int stopHost(FabricClientCommandSource src) {
        // Stops the host and always confirms in chat, even if nothing was running.
        HostService.stop();
        chat(Lang.tr("chat.stopped"));
        return 1;
    }

    private static int status(FabricClientCommandSource src) {
        HostService h = HostService.active();
        if (h == null) {
            chat(Lang.tr("chat.not_hosting"));
        } else {
            // Shows the code, the localized visibility and the connection count.
            chat(Lang.tr("chat.status", h.code(), Lang.tr(h.isPublic() ? "visibility.public" : "visibility.private"), h.connectionCount()));
        }
        return 1;
    }

}
