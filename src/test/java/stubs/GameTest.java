/*
 * Plays the mod's features end to end through Game instances against a local admin server and STUN
 * server. Before each test, the directory jobs/<test method name> is emptied; it holds the admin
 * data file, the report files and every player's game directory. Both servers start on free ports,
 * and Config.adminUrl points this JVM's calls at the admin server. Tests type launcher lines and
 * chat commands, wait for printed lines or screens, and check the room list, the admin data file
 * and stored reports. Afterward every game in the games list is closed, and then the servers are.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.selmevex.Config;
import dev.selmevex.mods.ModManifest;
import dev.selmevex.net.Lobby;
import dev.selmevex.net.Protocol;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

/** Each job of the mod, played through the launcher's typed lines against the admin and STUN stand-ins. */
class GameTest {
    private final List<Game> games = new ArrayList<>();
    private Path base;
    private AdminServer admin;
    private StunServer stun;

    @BeforeEach
    void start(TestInfo test) throws IOException {
        // The directory is named after the test method, so each test's files sit apart.
        base = Path.of("jobs", test.getTestMethod().orElseThrow().getName()).toAbsolutePath();
        if (Files.exists(base)) {
            try (Stream<Path> files = Files.walk(base)) {
                // Reverse order visits the deepest paths first, so files are deleted before the
                // directories that hold them.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        admin = AdminServer.start(0, base.resolve("admin-data.json"));
        stun = StunServer.start(0);
        Config.adminUrl = "http://127.0.0.1:" + admin.port();
    }

    @AfterEach
    void stop() throws IOException {
        for (Game g : games) g.close();
        admin.close();
        stun.close();
    }

    /**
     * Each game is recorded so that stop closes it.
     */
    private Game play(String name) throws Exception {
        Game g = Game.start(base, name, admin.port(), stun.port());
        games.add(g);
        return g;
    }

    /** A consented player in a world of its own, hosting; returns the room code. */
    private String host(Game g, String visibility) throws Exception {
        // The world is named after the player, which lets other players find it in the room list
        // as "<name>'s world".
        g.consent().type("world " + g.name + "'s world", "/p2p host " + visibility);
        // A room code is four word characters, a dash, and four more.
        return g.await("Room code: (\\w{4}-\\w{4})").group(1);
    }

    /** Ann hosting privately with Ben joined through the tunnel. */
    private Game[] hostWithGuest() throws Exception {
        Game a = play("Ann");
        String code = host(a, "private");
        Game b = play("Ben");
        b.consent().joinWithCode(code);
        // Waiting for the host's join line makes sure the guest is actually in before the caller
        // goes on.
        a.await("\\[server] Ben joined");
        return new Game[] {a, b};
    }

    /** The listed rooms, once there are n. */
    private static List<Lobby.Room> rooms(int n) throws Exception {
        List<Lobby.Room> list = List.of();
        // Fetches up to 100 times, 100 ms apart, until at least n rooms are listed, then requires
        // exactly n.
        for (int i = 0; i < 100 && list.size() < n; i++) {
            if (i > 0) Thread.sleep(100);
            list = Lobby.fetch("1.21.11");
        }
        assertEquals(n, list.size());
        return list;
    }

    private void ban(String json) throws IOException {
        JsonObject d = JsonParser.parseString(Files.readString(base.resolve("admin-data.json"))).getAsJsonObject();
        // Entries that mention sha256 go into modBans; all others go into bans.
        d.getAsJsonArray(json.contains("sha256") ? "modBans" : "bans").add(JsonParser.parseString(json));
        Files.writeString(base.resolve("admin-data.json"), d.toString());
    }

    @Test
    void consentIsAskedAtTheFirstStartReadToTheEndAndAgainAfterRevoke() throws Exception {
        Game a = play("Ann");
        a.await("\\[screen] p2pshel: privacy and terms");
        // Agree starts out inactive and only works once the document has been scrolled to the end.
        assertTrue(a.screen().contains("[0] button \"Agree\" (inactive)"));
        a.type("scroll -40", "click 0");
        // After agreeing to the first document the second one, page 2 of 2, opens with its own
        // inactive Agree.
        assertTrue(a.awaitScreen("Terms of Use (2/2)").contains("[0] button \"Agree\" (inactive)"));
        a.type("scroll -40", "click 0");
        a.await("\\[screen] Minecraft");

        // Hosting after a revoke is refused, the player is asked to agree again, and the consent
        // screen comes back.
        a.type("world W", "/p2p revoke", "/p2p host");
        a.await("consent is withdrawn");
        a.await("Please read and agree to the p2pshel privacy policy");
        a.await("\\[screen] p2pshel: privacy and terms");
    }

    @Test
    void hostingAnnouncesTheCodeAndTheShareButtonHostsPubliclyWithTags() throws Exception {
        Game a = play("Ann");
        a.consent().type("world Alpha", "/p2p host");
        // Hosting with no visibility prints clickable Public and Private choices instead of
        // starting a room.
        a.await("\\[Public] <click: /p2p host public> \\[Private] <click: /p2p host private>");
        a.type("/p2p host private");
        // The backreference \1 requires the copy link to carry the same code.
        String code = a.await("Room code: (\\w{4}-\\w{4}) <copy: \\1> \\(private").group(1);
        a.type("/p2p status");
        a.await("Hosting room " + code + " \\(Private\\)");
        a.type("/p2p stop", "/p2p status");
        a.await("You are not hosting");

        a.type("pause");
        a.click("Share world");
        a.await("\\[screen] Share world");
        // On the share screen the widgets are used by number: 0 is clicked, 1 gets the tag text, 2
        // is clicked; the tags come back without their # sign.
        a.type("click 0", "type 1 parkour #speedrun", "click 2");
        String pub = a.await("Room code: (\\w{4}-\\w{4}) .*\\(public").group(1);
        Lobby.Room room = rooms(1).get(0);
        assertEquals(pub, room.code());
        assertEquals(List.of("parkour", "speedrun"), room.tags());

        a.type("pause");
        // While a room is open the pause menu has a button labelled with its code, and clicking it
        // puts the code on the clipboard.
        a.click("Code: " + pub);
        a.await("\\[clipboard] " + pub);
    }

    @Test
    void theRoomListShowsPublicRoomsNarrowsByTagAndJoinsTheClickedRoom() throws Exception {
        host(play("Ann"), "public");
        Game b = play("Ben");
        b.consent().type("world Tagged", "pause");
        b.click("Share world");
        b.type("click 0", "type 1 parkour", "click 2");
        b.await("Room code");
        // Waits until both Ann's untagged room and Ben's tagged room are listed.
        rooms(2);

        Game c = play("Cid");
        c.consent().type("multiplayer");
        c.click("Room list");
        String list = c.awaitScreen("Ann's world");
        assertFalse(list.contains("Tagged"));
        c.click("Tag filter");
        // With the tag filter set to parkour only Ben's room, Tagged, remains.
        c.type("type 0 parkour", "click 2");
        list = c.awaitScreen("Tagged");
        assertTrue(list.contains("#parkour") && !list.contains("Ann's world"));
        // Clicking at 100, 50 lands on the only listed room, and Cid joins Ben's game.
        c.type("mouse 100 50");
        c.await("\\[game] Joined P2P");
        b.await("Cid joined the game");
    }

    @Test
    void joiningWithACodeReachesTheHostsServerAndABadCodeIsRefused() throws Exception {
        Game a = play("Ann");
        String code = host(a, "private");
        Game b = play("Ben");
        // The code is one character short and is refused on the code screen.
        b.consent().joinWithCode("K7XQ-4MP");
        b.awaitScreen("That is not a room code");
        // Lowercase letters with a space in place of the dash are still accepted.
        b.type("type 0 " + code.toLowerCase().replace('-', ' '), "click 1");
        b.await("\\[game] Joined P2P " + code);
        a.await("\\[server] Ben joined");
        b.type("say hello");
        a.await("<Ben> hello");
    }

    @Test
    void modSyncDownloadsTheHostsModsRelaunchesTheGameAndResumesTheJoin() throws Exception {
        Game a = play("Ann");
        // A two-million-byte mod in Ann's mods folder that Ben does not have.
        Path mod = Game.jar(base.resolve("Ann/mods"), "extra.jar", "extra", 2_000_000);
        String code = host(a, "private");
        // Ben runs as a separate process because mod sync stops and relaunches his game.
        Game b = Game.process(base, "Ben", admin.port(), stun.port());
        games.add(b);
        try {
            b.consent().joinWithCode(code);
            b.await("\\[screen] Download the host's mods\\?");
            assertTrue(b.screen().contains("extra.jar"));
            b.type("click 0");
            // Ben's game stops to relaunch, and the join goes on afterward: Ann still sees him
            // arrive.
            b.await("\\[game] stopped");
            a.await("\\[server] Ben joined");
            Path got = base.resolve("Ben/mods/extra.jar");
            assertArrayEquals(Files.readAllBytes(mod), Files.readAllBytes(got));
            assertEquals(ModManifest.sha256(mod), ModManifest.sha256(got));
        } finally {
            // Kills every process whose command line contains Ben's directory, including the
            // relaunched game, which is not the process this Game started.
            ProcessHandle.allProcesses().filter(p -> p.info().arguments()
                    .map(args -> String.join(" ", args).contains(base.resolve("Ben").toString())).orElse(false))
                    .forEach(ProcessHandle::destroy);
        }
    }

    @Test
    void theReportKeyTakesAScreenshotAndTheBackendStoresTheReport() throws Exception {
        Game a = hostWithGuest()[0];
        a.type("key key.selmevex.report");
        a.await("\\[screen] Report a player");
        // The report screen shows a captcha texture, the reported player and a screenshot as
        // evidence.
        String screen = a.awaitScreen("selmevex:captcha/1");
        assertTrue(screen.contains("Player: Ben") && screen.contains("Evidence: screenshot"));
        // Only one captcha is open, so its answer is the one to type.
        String answer = admin.openCaptchas().values().iterator().next();
        a.type("type 2 he burned my house", "type 3 " + answer, "click 5");
        a.await("Your report about Ben was received \\(#1\\)");
        assertTrue(Files.readString(base.resolve("reports/1.json")).contains("he burned my house"));
        // The screenshot is stored as reports/1.png beside the report.
        assertTrue(Files.size(base.resolve("reports/1.png")) > 0);
    }

    @Test
    void bannedPlayersAreRefusedMayAppealAndAreCutOff() throws Exception {
        // The ban re-check interval is set to 20 ticks so a ban added while hosting takes effect
        // quickly; it is cleared in finally so no other test sees it.
        System.setProperty("selmevex.banRecheckTicks", "20");
        try {
            ban("{\"name\":\"Mal\",\"reason\":\"griefing\",\"expiresAt\":\"" + Instant.now().plus(2, ChronoUnit.DAYS) + "\"}");
            Game h = play("Hal");
            h.consent().type("world H", "/p2p host private");
            String port = h.await("hosted on port (\\d+)").group(1);
            h.await("Room code");
            Game m = play("Mal");
            m.consent().type("multiplayer");
            m.await("\\[screen] Play Multiplayer");
            // Mal connects straight to Hal's port instead of using a room code and is still
            // refused.
            m.type("type 0 127.0.0.1:" + port, "click 1");
            m.await("Disconnected: This account is restricted from using p2pshel");

            m.type("world M", "/p2p host private");
            m.await("Mal is restricted from using p2pshel. Reason: griefing");
            // A two-day ban checked moments later has a little under 48 hours left, shown as 1 day
            // and 23 hours.
            m.await("Time left: 1 day\\(s\\) 23 hour");
            m.await("<click: /p2p appeal>");
            m.type("/p2p appeal");
            m.await("\\[screen] Appeal");
            m.awaitScreen("You can appeal");
            m.type("type 0 I was not there", "click 1");
            m.awaitScreen("Appeal sent");
            assertTrue(Files.readString(base.resolve("admin-data.json")).contains("I was not there"));
            m.type("esc", "multiplayer");
            m.click("Room list");
            m.awaitScreen("Your appeal is waiting for review");

            // Banning Hal while he hosts makes the periodic re-check stop his room.
            ban("{\"name\":\"Hal\"}");
            h.await("Hal is restricted from using p2pshel");
            h.type("/p2p status");
            h.await("You are not hosting");

            Game o = play("Moe");
            // The jar is written to Moe's mods folder and its hash banned before he tries to host,
            // where the mod check happens.
            ban("{\"sha256\":\"" + ModManifest.sha256(Game.jar(base.resolve("Moe/mods"), "xray.jar", "xray", 10)) + "\",\"reason\":\"x-ray\"}");
            o.consent().type("world O", "/p2p host private");
            o.await("These mods are not allowed with p2pshel: xray.jar \\(x-ray\\)");
        } finally {
            System.clearProperty("selmevex.banRecheckTicks");
        }
    }

    @Test
    void theIntegratedServersOpAndBanCommandsWorkOnTheHost() throws Exception {
        Game[] ab = hostWithGuest();
        Game a = ab[0];
        Game b = ab[1];
        // Ben starts as a guest without operator rights, so /banlist is refused until Ann ops him.
        b.type("/banlist");
        b.await("You do not have permission to use /banlist");
        a.type("/op Ben");
        a.await("Made Ben a server operator");
        b.type("/banlist");
        b.await("There are no bans");
        // After deop and ban Ben is disconnected with the ban reason.
        a.type("/deop Ben", "/ban Ben cheating");
        a.await("Made Ben no longer a server operator");
        b.await("Disconnected: You are banned from this server. Reason: cheating");
        // These commands run in order, and the awaits that follow expect their replies in the same
        // order.
        a.type("/banlist", "/ban-ip 10.0.0.7", "/pardon-ip 10.0.0.7", "/pardon Ben", "/banlist");
        a.await("Ben was banned: cheating");
        a.await("Banned IP 10.0.0.7");
        a.await("Unbanned IP 10.0.0.7");
        a.await("Unbanned Ben");
        a.await("There are no bans");
    }

    @Test
    void theWorldsOwnerIsAnOperatorOnlyWhileHosting() throws Exception {
        Game a = play("Ann");
        // Before hosting, the world's owner cannot use /op; while hosting they can, and after
        // stopping the right is gone again.
        a.consent().type("world Alpha", "/op Ben");
        a.await("You do not have permission to use /op");
        a.type("/p2p host private");
        a.await("Room code");
        a.type("/op Ben");
        a.await("Made Ben a server operator");
        a.type("/p2p stop", "/deop Ben");
        a.await("You do not have permission to use /deop");
    }

    @Test
    void theHostSeesATunnelledPlayersOwnAddressAndBansIt() throws Exception {
        Game a = play("Ann");
        String code = host(a, "private");
        Game b = play("Ben");
        b.consent().joinWithCode(code);
        // The host's join line carries the address Ben's connection came from.
        MatchResult from = a.await("\\[server] Ben joined from ([\\d.]+):(\\d+)");
        // Ben's side of the tunnel: the addresses that his join message gave through signaling.
        String json = new String(URI.create(Config.adminUrl + "/api/v1/signal/" + Protocol.topic(code) + "?after=0")
                .toURL().openStream().readAllBytes(), StandardCharsets.UTF_8);
        Protocol.Message join = null;
        for (JsonElement m : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("messages")) {
            Protocol.Message p = Protocol.parse(m.getAsJsonObject().get("message").getAsString());
            // The last join message, kind J, is kept as Ben's.
            if (p.kind() == 'J') join = p;
        }
        InetSocketAddress seen = new InetSocketAddress(from.group(1), Integer.parseInt(from.group(2)));
        // The address the host sees must be one of the two that Ben's join message gave, his
        // public or his local address.
        assertTrue(seen.equals(join.pub()) || seen.equals(join.local()), seen + " is not Ben's side: " + json);
        // Banning by player name bans the address seen above, and Ben is disconnected.
        a.type("/ban-ip Ben");
        a.await("Banned IP " + Pattern.quote(from.group(1)));
        b.await("Disconnected: Your IP address is banned from this server");
    }
}
