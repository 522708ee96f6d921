/*
 * Checks the rules behind the mod's helpers: room-code normalising and signalling-message parsing,
 * tag cleaning and the every-tag filter, lobby order and visibility, the premium check retrying
 * after a throw, the mod download plan, manifest filtering, ban text, and the pending-join file.
 * The mod-plan test writes jars into the mods folder and deletes them in finally, so they do not
 * leak into later tests.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selmevex.Config;
import dev.selmevex.client.AccountStatus;
import dev.selmevex.client.AdminApi;
import dev.selmevex.client.BanStatus;
import dev.selmevex.client.ModSync;
import dev.selmevex.client.PendingJoin;
import dev.selmevex.mods.ModManifest;
import dev.selmevex.net.Lobby;
import dev.selmevex.net.Protocol;
import dev.selmevex.net.RoomTags;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on. */
class RulesTest {
    @Test
    void roomCodesAndSignalingMessages() {
        assertEquals("K7XQ-4MPW", Protocol.normalizeCode(" k7xq 4mpw"));
        assertNull(Protocol.normalizeCode("K7XQ-4MPO"));
        assertNull(Protocol.normalizeCode("K7XQ-4MP"));
        InetSocketAddress pub = new InetSocketAddress("203.0.113.5", 40000);
        Protocol.Message m = Protocol.parse(Protocol.join(-5, pub, null));
        assertEquals(new Protocol.Message('J', -5, pub, null), m);
        assertNull(Protocol.parse("A|1|host.example:5|-"));
        assertNull(Protocol.parse("A|1|203.0.113.5:0|-"));
        assertNull(Protocol.parse("A|xyz|203.0.113.5:1|-"));
        assertEquals(Protocol.topic("K7XQ-4MPW"), Protocol.topic(Protocol.normalizeCode("k7xq4mpw")));
    }

    @Test
    void tagsAreCleanedAndAFilterNeedsEveryTag() {
        assertEquals(List.of("Speedrun", "parkour"), RoomTags.parse("#Speedrun, parkour #speedrun", 3));
        assertEquals(List.of("a", "b", "c"), RoomTags.parse("a b c d", 3));
        assertEquals(List.of("abcdefghijklmnop", "xy"), RoomTags.parse("abcdefghijklmnopq x|y", 3));
        assertTrue(RoomTags.matches(List.of(), List.of()));
        assertFalse(RoomTags.matches(List.of("pvp"), List.of()));
        assertTrue(RoomTags.matches(List.of("b", "a", "c"), List.of("a", "b")));
        assertFalse(RoomTags.matches(List.of("a"), List.of("a", "b")));
    }

    @Test
    void pinnedHostsComeFirstThenMorePlayersThenTheHostName() {
        List<Lobby.Room> rooms = new java.util.ArrayList<>();
        for (String[] r : new String[][] {{"zed", "5"}, {"FeaturedHost", "1"}, {"Amy", "5"}, {"bob", "9"}}) {
            rooms.add(new Lobby.Room("K7XQ-4MPW", r[0], "w", Integer.parseInt(r[1]), 8, "v", List.of(), r[0].equals("Amy")));
        }
        rooms.sort(Lobby.ORDER);
        // FeaturedHost comes first as pinned despite having 1 player, then bob with 9, then the
        // two 5-player rooms ordered by host name.
        assertEquals(List.of("FeaturedHost", "bob", "Amy", "zed"), rooms.stream().map(Lobby.Room::host).toList());
        assertTrue(rooms.get(2).visibleTo(true) && !rooms.get(2).visibleTo(false));
        assertTrue(rooms.get(3).visibleTo(true) && rooms.get(3).visibleTo(false));
    }

    @Test
    void aPremiumCheckThatThrowsReadsAsNotPremiumAndIsMadeAgain() throws Exception {
        new Minecraft(null, System.out, () -> { }); // no user: the check throws
        CompletableFuture<Boolean> first = AccountStatus.premium();
        BackendTest.await(() -> AccountStatus.premium() != first);
        assertFalse(AccountStatus.isPremiumNow());
    }

    @Test
    void theModPlanFetchesWhatIsMissingByHashAndDisablesTheOldCopy() throws Exception {
        Path old = Game.jar(Config.MODS_DIR, "cool-1.jar", "cool", 10);
        Path same = Game.jar(Config.MODS_DIR, "keep.jar", "keep", 20);
        try {
            ModManifest host = new ModManifest(List.of(
                    new ModManifest.Entry("cool-2.jar", "aa", 30, "cool"),
                    new ModManifest.Entry("keep-renamed.jar", ModManifest.sha256(same).toUpperCase(), 20, "keep"),
                    new ModManifest.Entry("selmevex.jar", "bb", 40, "selmevex")));
            ModSync.Plan plan = ModSync.plan(host);
            assertEquals(List.of("cool-2.jar"), plan.download().stream().map(ModManifest.Entry::file).toList());
            assertEquals(List.of(old), plan.disable());
            assertEquals(30, plan.totalBytes());
        } finally {
            Files.delete(old);
            Files.delete(same);
        }
    }

    @Test
    void aPeersManifestLosesEntriesWithUnsafeNamesOrNoHash() {
        ModManifest m = ModManifest.fromJson("{\"mods\":[{\"file\":\"../evil.jar\",\"sha256\":\"a\"},"
                + "{\"file\":\"dir/x.jar\",\"sha256\":\"a\"},{\"file\":\"nohash.jar\"},{\"file\":\"ok.jar\",\"sha256\":\"a\"}]}");
        assertEquals(List.of("ok.jar"), m.mods().stream().map(ModManifest.Entry::file).toList());
    }

    @Test
    void theBanTextGivesReasonTimeLeftAndAppealState() {
        Instant soon = Instant.now().plus(90, ChronoUnit.MINUTES).plusSeconds(30);
        assertEquals("Bob is restricted from using p2pshel. Reason: griefing\nTime left: 1 hour(s) 30 minute(s)\n"
                + "Your appeal was rejected: no", BanStatus.describe("Bob", new AdminApi.BanResult(true, "griefing", soon, "rejected", "no")));
        assertEquals("Bob is restricted from using p2pshel.\nThe restriction is permanent.\nYour appeal is waiting for review.",
                BanStatus.describe("Bob", new AdminApi.BanResult(true, " ", null, "pending", null)));
        assertEquals("2 day(s) 0 hour(s)", BanStatus.remaining(Instant.now().plus(2, ChronoUnit.DAYS).plusSeconds(30)));
        assertEquals("1 minute(s)", BanStatus.remaining(Instant.now().minusSeconds(60)));
    }

    @Test
    void aPendingJoinIsResumedOnceAndNotWhenStale() throws Exception {
        PendingJoin.save("K7XQ-4MPW");
        assertEquals("K7XQ-4MPW", PendingJoin.consume());
        assertNull(PendingJoin.consume());
        Files.write(Config.DIR.resolve("pending-join.txt"),
                List.of("K7XQ-4MPW", Long.toString(System.currentTimeMillis() - 31 * 60_000)));
        assertNull(PendingJoin.consume());
    }
}
