package dev.selmevex.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * SelmeVex wire protocol: invite codes, signaling topics, and the signaling
 * message payloads.
 *
 * Signaling messages are plain text:
 *   J|&lt;token&gt;|&lt;pub ip:port or -&gt;|&lt;local ip:port or -&gt;   join
 *   A|&lt;token&gt;|&lt;pub ip:port or -&gt;|&lt;local ip:port or -&gt;   accept
 *
 * "-" means the address is unknown.
 */
public final class Protocol {

	/** Service ids. */
	public static final byte SERVICE_GAME = 1;
	public static final byte SERVICE_MANIFEST = 2;
	public static final byte SERVICE_FILE = 3;

	/**
	 * 32 symbols, with I, O, 0 and 1 absent. Eight of them give 32^8 = 2^40 possible codes.
	 */
	private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private Protocol() { }

	/** Generates a new invite code, e.g. {@code K7XQ-4MPW}. */
	public static String newCode() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			// The dash goes in before the fifth character, giving the XXXX-XXXX form that
			// normalizeCode also produces.
			if (i == 4) sb.append('-');
			sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
		}
		return sb.toString();
	}

	/** Normalizes user input (case/spaces/dashes) into canonical form; null if invalid. */
	public static String normalizeCode(String input) {
		// Everything except A-Z and 0-9 is dropped, so "k7xq 4mpw" and "K7XQ-4MPW" become the same
		// code. Null input throws.
		String s = input.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
		if (s.length() != 8) return null;
		for (char c : s.toCharArray()) {
			// Letters and digits outside the alphabet, such as O or 1, make the code invalid.
			if (ALPHABET.indexOf(c) < 0) return null;
		}
		return s.substring(0, 4) + "-" + s.substring(4);
	}

	/** Signaling topic for an invite code: prefix plus the lowercased code without dash. */
	public static String topic(String code) {
		// Example: "K7XQ-4MPW" gives "mcp2p-v1-k7xq4mpw".
		return "mcp2p-v1-" + code.replace("-", "").toLowerCase(Locale.ROOT);
	}

	/** Fresh random 64-bit token. */
	public static long newToken() {
		return RANDOM.nextLong();
	}

	public static String join(long token, InetSocketAddress pub, InetSocketAddress local) {
		// The token is written as unsigned hex, and parse reads it with parseUnsignedLong, so
		// negative tokens survive the round trip.
		return "J|" + Long.toHexString(token) + "|" + fmt(pub) + "|" + fmt(local);
	}

	public static String accept(long token, InetSocketAddress pub, InetSocketAddress local) {
		return "A|" + Long.toHexString(token) + "|" + fmt(pub) + "|" + fmt(local);
	}

	public record Message(char kind, long token, InetSocketAddress pub, InetSocketAddress local) { }

	/** Parses a message; null if malformed. */
	public static Message parse(String msg) {
		String[] parts = msg.trim().split("\\|");
		// There must be exactly four fields. The kind character is not checked here; callers tell
		// J from A themselves.
		if (parts.length != 4 || parts[0].length() != 1) return null;
		try {
			long token = Long.parseUnsignedLong(parts[1], 16);
			InetSocketAddress pub = parseAddr(parts[2]);
			// The public address is required. The local address may be "-", which yields null.
			if (pub == null) return null;
			InetSocketAddress local = parseAddr(parts[3]);
			return new Message(parts[0].charAt(0), token, pub, local);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String fmt(InetSocketAddress a) {
		// Only IPv4 addresses survive parse; an IPv6 host string is rejected there.
		return a == null ? "-" : a.getAddress().getHostAddress() + ":" + a.getPort();
	}

	private static InetSocketAddress parseAddr(String s) {
		int idx = s.lastIndexOf(':');
		if (idx <= 0) return null;
		String host = s.substring(0, idx);
		// Numeric-only: avoid resolving attacker strings (hostnames / IPv6).
		if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return null;
		try {
			int port = Integer.parseInt(s.substring(idx + 1));
			if (port <= 0 || port > 65535) return null;
			return new InetSocketAddress(InetAddress.getByName(host), port);
		} catch (Exception e) {
			return null;
		}
	}
}
