package dev.selmevex.client;

import dev.selmevex.Config;
import dev.selmevex.Lang;
import dev.selmevex.SelmeVexClient;
import dev.selmevex.mods.ModManifest;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/**
 * Pre-checks the admin server for a ban on the player's current name/UUID, and keeps a small on-disk
 * cache so that a temporary server outage does not lock out a player who was recently checked: in that
 * case the last known status is enforced (a cached "not banned" within {@link #GRACE_MS} is allowed).
 */
public final class BanStatus {
    /** How long a previous successful, not-banned check allows joining if the admin server is offline. */
    public static final long GRACE_MS = 24L * 60 * 60 * 1000;

    private static final Path FILE = Config.DIR.resolve("ban-check.properties");

    /** Thrown when joining must be refused, with the ready-to-show status text. */
    public static final class BlockedException extends IOException {
        private final AdminApi.BanResult ban;

        public BlockedException(String message) {
            this(message, null);
        }

        public BlockedException(String message, AdminApi.BanResult ban) {
            super(message);
            this.ban = ban;
        }

        /** The ban behind the refusal; {@code null} for non-ban refusals (mod ban, admin server unreachable). */
        public AdminApi.BanResult ban() {
            return ban;
        }
    }

    // Result of the last successful ban check.
    private static volatile AdminApi.BanResult lastBan = AdminApi.BanResult.notBanned();

    public static AdminApi.BanResult lastBan() {
        return lastBan;
    }

    private static volatile Instant expiresAt; // null when permanent or not banned
    private static volatile boolean banned;
    private static volatile String reason;
    private static volatile long lastOkAt;
    private static volatile String lastAccount;

    private BanStatus() {}

    /** @throws BlockedException when the player must not join (online ban, mod ban, or offline past grace). */
    public static void ensureAllowed() throws BlockedException {
        User user = Minecraft.getInstance().getUser();
        // The cached state is loaded first, so a failed check below can fall back on it.
        loadIfNeeded(user.getName());

        List<AdminApi.BannedMod> bannedMods = List.of();
        try {
            AdminApi.BanResult r =
                    AdminApi.checkBan(user.getName(), user.getProfileId(),
                            HardwareId.hashes());
            lastBan = r;
            banned = r.banned();
            reason = r.reason();
            expiresAt = r.expiresAt();
            // The mod ban is only checked for players who are not banned anyway.
            if (!banned) {
                bannedMods = AdminApi.checkMods(
                        ModManifest.scan(Config.MODS_DIR).mods());
            }
            // lastOkAt moves only on a clean answer. If checkMods throws after checkBan succeeded,
            // the fresh ban fields stay in memory but are not saved, and the grace decision uses
            // the previous lastOkAt.
            if (!banned) {
                lastOkAt = System.currentTimeMillis();
            }
            save(user.getName());
        } catch (IOException e) {
            SelmeVexClient.LOG.warn("Ban check failed: {}", e.toString());
            // A cached ban that has expired in the meantime is no longer enforced.
            if (banned && expiresAt != null && expiresAt.isBefore(Instant.now())) {
                banned = false;
            }
            // Decide purely on the cached state: gone beyond the grace window -> refuse.
            if (!banned && System.currentTimeMillis() - lastOkAt < GRACE_MS) {
                return; // recently checked as clean -> allow during the short outage
            }
            // A cached ban falls through to the ban refusal below, using the cached reason and
            // expiry.
            if (!banned) {
                // Never successfully checked (recently) -> refuse instead of allowing.
                throw new BlockedException(Lang.tr("ban.unreachable"));
            }
        }

        // Only non-empty when the player is not banned, since the mod check is skipped otherwise.
        if (!bannedMods.isEmpty()) {
            throw new BlockedException(Lang.tr("ban.mods", AdminApi.describe(bannedMods)));
        }
        if (banned) {
            // banned may come from the disk cache while lastBan is still the default not-banned
            // result, so a ban result is rebuilt without appeal information.
            AdminApi.BanResult b = lastBan.banned() ? lastBan
                    : new AdminApi.BanResult(true, reason, expiresAt, null, null);
            throw new BlockedException(describe(user.getName(), b), b);
        }
    }

    /**
     * Localized multi-line text for the in-game screen: who is banned, the reason, the time left and
     * the appeal state (review status, or the moderator's answer after a rejection).
     */
    public static String describe(String account, AdminApi.BanResult b) {
        StringBuilder sb = new StringBuilder(Lang.tr("ban.banned", account));
        if (b.reason() != null && !b.reason().isBlank()) {
            sb.append(' ').append(Lang.tr("ban.reason", b.reason()));
        }
        sb.append('\n').append(b.expiresAt() == null
                ? Lang.tr("ban.permanent")
                : Lang.tr("ban.remaining", remaining(b.expiresAt())));
        sb.append('\n');
        if ("pending".equals(b.appealStatus())) {
            sb.append(Lang.tr("ban.appeal_pending"));
        } else if ("rejected".equals(b.appealStatus())) {
            sb.append(Lang.tr("ban.appeal_rejected",
                    b.appealNote() == null ? "" : b.appealNote()));
        } else {
            sb.append(Lang.tr("ban.appeal_hint"));
        }
        return sb.toString();
    }

    /** The readable time left until {@code until}, in days/hours or hours/minutes or minutes (at least one). */
    public static String remaining(Instant until) {
        // Clamped to 1 so an expired or sub-minute ban still shows "1 minute". Example: 1,565
        // minutes gives 1 day 2 hours; 90 minutes gives 1 hour 30 minutes.
        long minutes = Math.max(1, Duration.between(Instant.now(), until).toMinutes());
        long days = minutes / (60 * 24);
        long hours = (minutes / 60) % 24;
        if (days > 0) {
            return Lang.tr("time.days_hours", days, hours);
        }
        if (hours > 0) {
            return Lang.tr("time.hours_minutes", hours, minutes % 60);
        }
        return Lang.tr("time.minutes", minutes);
    }

    /** Runs {@link #ensureAllowed()} off the render thread and logs the outcome; callbacks run wherever. */
    public static CompletableFuture<Void> checkAsync() {
        // Runs on the common ForkJoinPool. A refusal is only logged, and the future still
        // completes normally.
        return CompletableFuture.runAsync(() -> {
            try {
                ensureAllowed();
            } catch (BlockedException e) {
                SelmeVexClient.LOG.warn("p2pshel blocked: {}", e.getMessage());
            }
        });
    }

    /** Whether the last known status for the current account is banned. */
    public static boolean isKnownBanned() {
        return banned;
    }

    private static synchronized void loadIfNeeded(String account) {
        // This comparison is case-sensitive, while the file's account check below ignores case.
        if (account.equals(lastAccount)) {
            return; // already loaded for this account in this session
        }
        // The state is reset before reading, so nothing from a previous account carries over. An
        // unreadable or missing file leaves no grace period (lastOkAt 0).
        lastAccount = account;
        lastBan = AdminApi.BanResult.notBanned();
        banned = false;
        reason = null;
        expiresAt = null;
        lastOkAt = 0;
        if (!Files.exists(FILE)) {
            return;
        }
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            return;
        }
        if (!account.equalsIgnoreCase(p.getProperty("account"))) {
            return; // cache belongs to another account
        }
        banned = Boolean.parseBoolean(p.getProperty("banned"));
        reason = p.getProperty("reason");
        try {
            String exp = p.getProperty("expiresAt");
            expiresAt = exp == null ? null : Instant.parse(exp);
        } catch (RuntimeException ignored) {
            // A malformed expiry is read as null, which turns a cached ban into a permanent one
            // until the next successful check.
            expiresAt = null;
        }
        try {
            lastOkAt = Long.parseLong(p.getProperty("lastOkAt", "0"));
        } catch (NumberFormatException ignored) {
            lastOkAt = 0;
        }
    }

    private static synchronized void save(String account) {
        Properties p = new Properties();
        p.setProperty("account", account);
        p.setProperty("banned", Boolean.toString(banned));
        if (reason != null) {
            p.setProperty("reason", reason);
        }
        p.setProperty("lastOkAt", Long.toString(lastOkAt));
        if (expiresAt != null) {
            p.setProperty("expiresAt", expiresAt.toString());
        }
        try {
            Files.createDirectories(Config.DIR);
            try (Writer w = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                p.store(w, "p2pshel ban check cache");
            }
        } catch (IOException e) {
            // A failed save is only logged. The join decision has already been made in memory.
            SelmeVexClient.LOG.debug("Cannot save ban cache: {}", e.toString());
        }
    }
}
