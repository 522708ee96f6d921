/*
 * Drives the mod's client calls against a local admin HTTP server and a STUN server started inside
 * the test. Before each test a new directory under the working directory holds the admin server's
 * JSON data file, the server starts on a free port, and Config.adminUrl is pointed at it. Tests
 * set up bans, appeal decisions and mod bans by editing that file directly, then call AdminApi,
 * Lobby, Signaling, Stun or BanStatus and check what those calls return or what the server stored.
 * The await helper polls for results that appear only after background work.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.selmevex.Config;
import dev.selmevex.client.AdminApi;
import dev.selmevex.client.BanStatus;
import dev.selmevex.client.ChatLog;
import dev.selmevex.mods.ModManifest;
import dev.selmevex.net.Lobby;
import dev.selmevex.net.Signaling;
import dev.selmevex.net.Stun;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The admin and STUN stand-ins, through the mod's own calls. */
class BackendTest {
    /**
     * A single random player id, used by every test in this class that needs one.
     */
    private static final UUID ID = UUID.randomUUID();
    private Path data;
    private AdminServer admin;

    @BeforeEach
    void start() throws IOException {
        // Each test gets its own directory, created inside the working directory with the prefix
        // backend, so the data files of different tests never mix.
        Path dir = Files.createTempDirectory(Path.of("").toAbsolutePath(), "backend");
        data = dir.resolve("admin-data.json");
        // Port 0 lets the server choose a free port, which admin.port() then reports.
        admin = AdminServer.start(0, data);
        // Config.adminUrl is a static field, so every AdminApi call made in this JVM goes to this
        // test's server.
        Config.adminUrl = "http://127.0.0.1:" + admin.port();
    }

    @AfterEach
    void stop() {
        admin.close();
    }

    /**
     * The file is read again on every call, so the result also shows what the server wrote, such
     * as filed appeals.
     */
    private JsonObject data() throws IOException {
        return JsonParser.parseString(Files.readString(data)).getAsJsonObject();
    }

    /**
     * The data file must already hold a bans array; the new entry is appended and the whole file
     * is written back.
     */
    private void ban(String json) throws IOException {
        JsonObject d = data();
        d.getAsJsonArray("bans").add(JsonParser.parseString(json));
        Files.writeString(data, d.toString());
    }

    /**
     * Tries up to 200 times 50 ms, about 10 s, then asserts once more so a condition that turns
     * true on the last wait still passes.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void aBanCountsByNameInAnyCaseUntilItExpires() throws IOException {
        // Truncating to seconds makes the instant written into the JSON equal to the expiresAt
        // read back.
        Instant until = Instant.now().plus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        // The ban names lowercase bob, while the check asks for Bob, so the match must ignore
        // case.
        ban("{\"name\":\"bob\",\"reason\":\"griefing\",\"expiresAt\":\"" + until + "\"}");
        AdminApi.BanResult r = AdminApi.checkBan("Bob", ID);
        assertTrue(r.banned());
        assertEquals("griefing", r.reason());
        assertEquals(until, r.expiresAt());

        // The file is replaced with a single ban that expired in the past, and the same name is no
        // longer banned.
        Files.writeString(data, "{\"bans\":[{\"name\":\"Bob\",\"expiresAt\":\"2020-01-01T00:00:00Z\"}]}");
        assertFalse(AdminApi.checkBan("Bob", ID).banned());
    }

    @Test
    void anAppealIsFiledOnceWhilePendingAndTheOperatorCanRejectIt() throws IOException {
        // This ban gives only a uuid, so Carl counts as banned by id alone.
        ban("{\"uuid\":\"" + ID + "\"}");
        // The first appeal, with an empty list and a two-letter message, is refused; the next one,
        // with two entries and a longer message, is accepted.
        assertThrows(IOException.class, () -> AdminApi.submitAppeal("Carl", ID, List.of(), "hi"));
        AdminApi.submitAppeal("Carl", ID, List.of("h1", "h2"), "I did not do it");
        // While that appeal is pending, another appeal is refused with the message checked on the
        // next line.
        IOException again = assertThrows(IOException.class,
                () -> AdminApi.submitAppeal("Carl", ID, List.of(), "I really did not"));
        assertEquals("An appeal is already waiting for review.", again.getMessage());
        assertEquals("pending", AdminApi.checkBan("Carl", ID).appealStatus());

        JsonObject d = data();
        JsonObject appeal = d.getAsJsonArray("appeals").get(0).getAsJsonObject();
        assertEquals("I did not do it", appeal.get("message").getAsString());
        // Recording a decision in the file, as the operator would, is all it takes for the next
        // check to report it.
        appeal.addProperty("status", "rejected");
        appeal.addProperty("note", "we have a video");
        Files.writeString(data, d.toString());
        AdminApi.BanResult r = AdminApi.checkBan("Carl", ID);
        assertEquals("rejected", r.appealStatus());
        assertEquals("we have a video", r.appealNote());
        // A player who is not banned cannot file an appeal.
        assertThrows(IOException.class, () -> AdminApi.submitAppeal("Dora", UUID.randomUUID(), List.of(), "not banned"));
    }

    @Test
    void bannedModsAreFoundByHashOrModId() throws IOException {
        JsonObject d = data();
        // The hash ban is in uppercase while the entry's hash is lowercase, and the second ban
        // matches by modId only, with no reason given.
        d.add("modBans", JsonParser.parseString("[{\"sha256\":\"AB12\",\"reason\":\"x-ray\"},{\"modId\":\"flyhack\"}]"));
        Files.writeString(data, d.toString());
        List<AdminApi.BannedMod> banned = AdminApi.checkMods(List.of(
                new ModManifest.Entry("xray.jar", "ab12", 1, "xr"),
                new ModManifest.Entry("fine.jar", "cd34", 1, "fine"),
                new ModManifest.Entry("fly.jar", "ef56", 1, "flyhack")));
        // Only the two matching entries come back, in input order; the ban without a reason yields
        // an empty string.
        assertEquals(List.of(new AdminApi.BannedMod("xray.jar", "x-ray"), new AdminApi.BannedMod("fly.jar", "")), banned);
    }

    @Test
    void aReportNeedsTheCaptchaAnswerOncePerChallenge() throws Exception {
        AdminApi.Captcha first = AdminApi.captcha();
        // The captcha image decodes as a PNG 100 pixels wide.
        assertEquals(100, ImageIO.read(new ByteArrayInputStream(first.png())).getWidth());
        // openCaptchas maps each challenge id to its expected answer.
        String answer = admin.openCaptchas().get(first.id());
        AdminApi.Player me = new AdminApi.Player("Eve", ID);
        AdminApi.Player target = new AdminApi.Player("Finn", UUID.randomUUID());
        ChatLog.add("Finn", "you will see");
        assertThrows(AdminApi.CaptchaFailedException.class, () -> AdminApi.submitReport(me, target, "chat", "threats",
                null, ChatLog.snapshot(), "1.0.0", first.id(), answer + "X"));
        // The right answer is refused once the same challenge has already had a wrong attempt, so
        // one attempt uses up a challenge.
        assertThrows(AdminApi.CaptchaFailedException.class, () -> AdminApi.submitReport(me, target, "chat", "threats",
                null, ChatLog.snapshot(), "1.0.0", first.id(), answer));

        AdminApi.Captcha second = AdminApi.captcha();
        int id = AdminApi.submitReport(me, target, "chat", "threats", null, ChatLog.snapshot(), "1.0.0",
                second.id(), admin.openCaptchas().get(second.id()).toLowerCase());
        assertEquals(1, id);
        // The first report gets id 1 and is stored as reports/1.json next to the data file.
        JsonObject stored = JsonParser.parseString(Files.readString(data.resolveSibling("reports/1.json"))).getAsJsonObject();
        assertEquals("Finn", stored.getAsJsonObject("target").get("name").getAsString());
        JsonArray chat = stored.getAsJsonArray("chat");
        // The last chat entry stored with the report is the line just added through ChatLog.
        assertEquals("you will see", chat.get(chat.size() - 1).getAsJsonObject().get("text").getAsString());
    }

    @Test
    void anAnnouncedRoomIsListedUntilTheAnnouncerCloses() throws Exception {
        Lobby.Room room = new Lobby.Room("K7XQ-4MPW", "Gina", "Island", 1, 8, "1.21.11", List.of("parkour"), false);
        // The announcer keeps the room listed until it is closed, so listing is awaited rather
        // than expected right away.
        Lobby.Announcer announcer = new Lobby.Announcer(() -> room, ID);
        await(() -> listed("K7XQ-4MPW"));
        assertEquals(room, Lobby.fetch("1.21.11").get(0));
        // fetch filters rooms by game version: a different version lists nothing.
        assertTrue(Lobby.fetch("1.20.1").isEmpty());
        announcer.close();
        await(() -> !listed("K7XQ-4MPW"));
    }

    /**
     * A failed fetch counts as not listed, so await keeps polling instead of stopping on the
     * exception.
     */
    private static boolean listed(String code) {
        try {
            return Lobby.fetch("1.21.11").stream().anyMatch(r -> r.code().equals(code));
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void aSubscriberGetsWhatIsPublishedAfterItOpenedOnly() throws Exception {
        try (Signaling publisher = new Signaling("topic-a", m -> { })) {
            // Waits for the publisher's channel to open before publishing "before", which comes
            // ahead of any subscriber.
            publisher.awaitOpen(5000);
            publisher.publish("before");
            List<String> got = new CopyOnWriteArrayList<>();
            try (Signaling subscriber = new Signaling("topic-a", got::add)) {
                subscriber.awaitOpen(5000);
                publisher.publish("after");
                await(() -> !got.isEmpty());
                // The extra 200 ms gives a late "before" time to arrive, so the exact list check
                // below means it never came.
                Thread.sleep(200);
                assertEquals(List.of("after"), got);
            }
        }
    }

    @Test
    void stunReportsTheSocketsOwnLoopbackAddress() throws IOException {
        // Both the client socket and the STUN server are on loopback, so the address the server
        // sees is the socket's own local address.
        try (StunServer stun = StunServer.start(0);
                DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            Stun.Result r = Stun.discover(socket, List.of("127.0.0.1:" + stun.port()));
            assertEquals(socket.getLocalSocketAddress(), r.publicAddress());
            // The reported symmetric flag is false for this single loopback server.
            assertFalse(r.symmetric());
        }
    }

    @Test
    void withTheBackendDownAClearCheckGivesGraceAndNoCheckGivesNone() throws Exception {
        // A user's first ban check succeeds while the server is up, and after the server is closed
        // a second check for that user still passes.
        new Minecraft(new User("GraceA", UUID.randomUUID(), "t"), System.out, () -> { });
        BanStatus.ensureAllowed();
        admin.close();
        BanStatus.ensureAllowed();

        // A new user who was never checked while the server was up is blocked, with no ban record
        // attached.
        new Minecraft(new User("GraceB", UUID.randomUUID(), "t"), System.out, () -> { });
        BanStatus.BlockedException e = assertThrows(BanStatus.BlockedException.class, BanStatus::ensureAllowed);
        assertTrue(e.getMessage().contains("cannot be reached"));
        assertNull(e.ban());
    }
}
