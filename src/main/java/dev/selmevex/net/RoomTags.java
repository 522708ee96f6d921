package dev.selmevex.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Room tags: optional, comma-separated labels on a room ("speedrun", "parkour").
 * They let players filter the lobby down to the worlds they care about.
 */
public final class RoomTags {

	/** Upper bound per room. */
	public static final int MAX_PER_ROOM = 3;
	/** Upper bound for a filter query. */
	public static final int MAX_FILTER = 10;
	/** Longest accepted tag; longer entries are truncated. */
	public static final int MAX_LENGTH = 16;

	private RoomTags() { }

	/**
	 * Parses raw user/query input into canonical tags: split on commas, '#', and
	 * whitespace, trim, drop empty and case-insensitive duplicates, cap at
	 * {@code limit} entries, truncate over-long tags. '|' and control characters
	 * inside a tag are stripped.
	 */
	public static List<String> parse(String input, int limit) {
		List<String> out = new ArrayList<>();
		if (input == null) return out;
		// Example: "#Speedrun, parkour #speedrun" gives [Speedrun, parkour], keeping the case of
		// the first occurrence.
		for (String raw : input.split("[,#\\s]+")) {
			String t = raw.replaceAll("[|\\p{Cntrl}]", "").trim();
			if (t.isEmpty()) continue;
			// Truncation happens before the duplicate check, so two tags sharing their first 16
			// characters collapse into one.
			if (t.length() > MAX_LENGTH) t = t.substring(0, MAX_LENGTH);
			if (!containsIgnoreCase(out, t)) {
				out.add(t);
				// The check comes after an add, so a limit of 0 or less still keeps the first tag.
				if (out.size() >= limit) break;
			}
		}
		return out;
	}

	/** Comma-joined form for storage/HTTP; empty list → empty string. */
	public static String join(List<String> tags) {
		return String.join(",", tags);
	}

	/** Display form ("a, b"); empty list → empty string. */
	public static String display(List<String> tags) {
		return String.join(", ", tags);
	}

	/**
	 * True when a room carrying {@code roomTags} matches a viewer {@code filter}:
	 * every filter tag must be present. An empty filter matches only untagged rooms.
	 */
	public static boolean matches(List<String> roomTags, List<String> filter) {
		if (filter.isEmpty()) return roomTags.isEmpty();
		// The comparison is case-sensitive and ignores order; filter [a, b] matches a room tagged
		// [b, a, c].
		return roomTags.containsAll(filter);
	}

	private static boolean containsIgnoreCase(List<String> list, String s) {
		for (String x : list) {
			if (x.equalsIgnoreCase(s)) return true;
		}
		return false;
	}
}
