package dev.selmevex.client;

import dev.selmevex.Config;
import dev.selmevex.SelmeVexClient;
import dev.selmevex.net.Protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * A room code saved after mods were synced, so the join can be picked up again after the game
 * restarts. The file holds the code and the time it was saved; it is removed when read and ignored
 * once older than {@link #MAX_AGE_MS}.
 */
public final class PendingJoin {
    private static final Path FILE = Config.DIR.resolve("pending-join.txt");
    /**
     * 30 minutes.
     */
    private static final long MAX_AGE_MS = 30L * 60 * 1000;

    private PendingJoin() {
    }

    public static void save(String code) throws IOException {
        Files.createDirectories(Config.DIR);
        // Line one is the code and line two the save time in epoch milliseconds; any earlier file
        // is replaced.
        Files.write(FILE, List.of(code, Long.toString(System.currentTimeMillis())), StandardCharsets.UTF_8);
    }

    /** Reads the pending join and deletes it in the same step. Null if absent, stale or unreadable. */
    public static String consume() {
        try {
            if (!Files.exists(FILE)) {
                return null;
            }
            List<String> lines = Files.readAllLines(FILE, StandardCharsets.UTF_8);
            // Deleted before validating, so a stale or malformed file is never read twice.
            Files.deleteIfExists(FILE);
            if (lines.size() < 2) {
                return null;
            }
            // A bad number ends in the catch below and yields null.
            long savedAt = Long.parseLong(lines.get(1).trim());
            if (System.currentTimeMillis() - savedAt > MAX_AGE_MS) {
                return null;
            }
            // The code is normalized again, so a hand-edited invalid code also yields null.
            return Protocol.normalizeCode(lines.get(0));
        } catch (IOException | NumberFormatException e) {
            SelmeVexClient.LOG.warn("Cannot read pending join", e);
            return null;
        }
    }
}
