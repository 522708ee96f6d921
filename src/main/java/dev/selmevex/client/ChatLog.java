package dev.selmevex.client;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A lightweight client-side rolling buffer of the most recent chat lines, kept for inclusion in
 * reports.
 */
public final class ChatLog {
    private static final int MAX = 100;
    private static final ArrayDeque<Entry> ENTRIES = new ArrayDeque<>();

    /** One recorded chat line. */
    public record Entry(Instant time, String sender, String text) {}

    private ChatLog() {}

    /** Records a chat message, dropping the oldest entry once the buffer is full. */
    public static synchronized void add(String sender, String text) {
        // A null sender is stored as "". text is stored as given.
        ENTRIES.addLast(new Entry(Instant.now(), sender == null ? "" : sender, text));
        // The cap is 100 entries, so the 101st add drops the oldest.
        while (ENTRIES.size() > MAX) {
            ENTRIES.removeFirst();
        }
    }

    /** Returns an oldest-first snapshot of the recorded chat lines. */
    public static synchronized List<Entry> snapshot() {
        // A copy, so callers can iterate it without holding the lock while add() keeps running.
        return new ArrayList<>(ENTRIES);
    }

    /** Clears the buffer. */
    public static synchronized void clear() {
        ENTRIES.clear();
    }
}
