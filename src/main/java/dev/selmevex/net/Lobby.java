package dev.selmevex.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.selmevex.Config;
import dev.selmevex.Lang;
import dev.selmevex.SelmeVexClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Public room lobby backed by Admin's room directory. The host publishes its room
 * there; joiners fetch the full list and keep only rooms of their own version.
 *
 * Entries carry a random "secret" generated per host session, sent with every
 * announce and with the remove request.
 */
public final class Lobby {

	/**
	 * Rooms from these hosts are pinned: they sort above every normally ranked
	 * room, regardless of player count.
	 */
	public static final List<String> PINNED_HOSTS = List.of("FeaturedHost");

	/** Re-announce interval. */
	private static final long ANNOUNCE_INTERVAL_MS = 30_000;

	public record Room(String code, String host, String world, int players, int maxPlayers,
			String version, List<String> tags, boolean premium) {

		/** True if this room may be shown to a viewer with the given premium status. */
		public boolean visibleTo(boolean viewerPremium) {
			return viewerPremium || !premium;
		}

		/**
		 * True when this room matches a tag filter: every filter tag must be present
		 * on the room (AND). An empty filter matches only untagged rooms.
		 */
		public boolean matches(List<String> filter) {
			return RoomTags.matches(tags, filter);
		}

		/** Index in {@link #PINNED_HOSTS} (case-insensitive), or MAX_VALUE if unpinned. */
		public int pinRank() {
			for (int i = 0; i < PINNED_HOSTS.size(); i++) {
				if (PINNED_HOSTS.get(i).equalsIgnoreCase(host)) return i;
			}
			// MAX_VALUE is the unpinned sentinel: it sorts every unpinned room after all pinned
			// ones, and pinned() tests for it.
			return Integer.MAX_VALUE;
		}

		public boolean pinned() {
			return pinRank() != Integer.MAX_VALUE;
		}
	}

	/** Pinned hosts first (in {@link #PINNED_HOSTS} order), then players desc, then host name. */
	public static final Comparator<Room> ORDER = Comparator
			.comparingInt(Room::pinRank)
			.thenComparing(Comparator.comparingInt(Room::players).reversed())
			.thenComparing(r -> r.host().toLowerCase(Locale.ROOT));

	private Lobby() { }

	/**
	 * Fetches all rooms for this version. Throws IOException if the directory is
	 * unreachable; entries that fail to parse are skipped.
	 */
	public static List<Room> fetch(String version) throws IOException {
		AdminHttp.Response res = AdminHttp.request(Config.adminUrl, Config.dohServers,
				"GET", "/api/v1/rooms", null);
		if (res.status() != 200) {
			throw new IOException(Lang.tr("error.lobby_http", res.status()));
		}
		List<Room> list = new ArrayList<>();
		// The try below covers single entries only; a body that is not a JSON object holding a
		// "rooms" array fails here and ends the whole fetch.
		for (JsonElement e : JsonParser.parseString(res.body()).getAsJsonObject()
				.getAsJsonArray("rooms")) {
			try {
				Room r = fromJson(e.getAsJsonObject());
				// A null room means the code failed normalization; the version must match exactly,
				// with no prefix or case folding.
				if (r != null && r.version().equals(version)) list.add(r);
			} catch (RuntimeException ignored) {
				// malformed entry: skip
			}
		}
		// Sort key example: a FeaturedHost room with 1 player comes before an unpinned room with
		// 10; two unpinned rooms with equal counts are ordered by lowercase host name.
		list.sort(ORDER);
		return list;
	}

	/**
	 * Missing host, world, players, maxPlayers or version throws; fetch catches that and drops the
	 * entry. The code is normalized, so "k7xq 4mpw" is stored as "K7XQ-4MPW".
	 */
	static Room fromJson(JsonObject o) {
		String code = Protocol.normalizeCode(o.get("code").getAsString());
		if (code == null) return null;
		List<String> tags = new ArrayList<>();
		if (o.has("tags")) {
			// Tags are rejoined with commas and reparsed, so a tag with spaces or '#' splits
			// apart, and the result is capped at MAX_PER_ROOM, deduplicated and truncated.
			for (JsonElement t : o.getAsJsonArray("tags")) tags.add(t.getAsString());
		}
		// A room without a "premium" field counts as non-premium.
		return new Room(
				code,
				o.get("host").getAsString(),
				o.get("world").getAsString(),
				o.get("players").getAsInt(),
				o.get("maxPlayers").getAsInt(),
				o.get("version").getAsString(),
				RoomTags.parse(String.join(",", tags), RoomTags.MAX_PER_ROOM),
				o.has("premium") && o.get("premium").getAsBoolean());
	}

	/**
	 * A null hostUuid omits the "uuid" field. The secret goes into every announce so the directory
	 * can match it against the later remove request.
	 */
	static JsonObject toJson(Room r, UUID hostUuid, String secret) {
		JsonObject o = new JsonObject();
		o.addProperty("code", r.code());
		o.addProperty("host", r.host());
		if (hostUuid != null) o.addProperty("uuid", hostUuid.toString());
		o.addProperty("world", r.world());
		o.addProperty("players", r.players());
		o.addProperty("maxPlayers", r.maxPlayers());
		o.addProperty("version", r.version());
		JsonArray tags = new JsonArray();
		// Tags are made canonical again before sending, so no more than MAX_PER_ROOM leave this
		// client, whatever the supplier returned.
		for (String t : RoomTags.parse(RoomTags.join(r.tags()), RoomTags.MAX_PER_ROOM)) {
			tags.add(t);
		}
		o.add("tags", tags);
		o.addProperty("premium", r.premium());
		o.addProperty("secret", secret);
		return o;
	}

	/**
	 * Keeps the hosted room listed: re-announces every 30s with live info (player
	 * count changes) and removes the entry on close.
	 */
	public static final class Announcer implements AutoCloseable {
		private final Supplier<Room> info;
		private final UUID hostUuid;
		/**
		 * Two 64-bit random tokens in hex, fixed for the life of this announcer, so every announce
		 * and the final remove carry the same value. Leading zeros are dropped, so the length can
		 * vary.
		 */
		private final String secret = Long.toHexString(Protocol.newToken())
				+ Long.toHexString(Protocol.newToken());
		private final Thread thread;
		private volatile boolean closed;

		public Announcer(Supplier<Room> info, UUID hostUuid) {
			this.info = info;
			this.hostUuid = hostUuid;
			// The thread starts in the constructor, so the first announce goes out right away and
			// not after one interval.
			this.thread = new Thread(this::run, "selmevex-lobby");
			thread.setDaemon(true);
			thread.start();
		}

		/**
		 * info is read every round, so the player count is current. Any failure, including one
		 * from the supplier, is logged and the loop goes on.
		 */
		private void run() {
			while (!closed) {
				try {
					JsonObject body = toJson(info.get(), hostUuid, secret);
					AdminHttp.Response res = AdminHttp.request(Config.adminUrl, Config.dohServers,
							"POST", "/api/v1/rooms", body.toString().getBytes(StandardCharsets.UTF_8));
					if (res.status() != 200) {
						SelmeVexClient.LOG.warn("Room announce rejected: HTTP {} {}",
								res.status(), res.body());
					}
				} catch (Exception e) {
					SelmeVexClient.LOG.warn("Room announce failed: {}", e.toString());
				}
				try {
					Thread.sleep(ANNOUNCE_INTERVAL_MS);
				} catch (InterruptedException e) {
					// close() interrupts this sleep, so the loop ends at once instead of after the
					// 30 s wait.
					return;
				}
			}
		}

		@Override
		public void close() {
			// Repeat calls do nothing, so only one remove request is sent.
			if (closed) return;
			closed = true;
			thread.interrupt();
			// Remove the entry in the background.
			String code = info.get().code();
			// The code is read once, on the caller's thread. close() does not wait for the remove;
			// a failure is only logged.
			Thread t = new Thread(() -> {
				try {
					JsonObject body = new JsonObject();
					body.addProperty("secret", secret);
					AdminHttp.request(Config.adminUrl, Config.dohServers, "DELETE",
							"/api/v1/rooms/" + code, body.toString().getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					SelmeVexClient.LOG.debug("Room remove failed: {}", e.toString());
				}
			}, "selmevex-lobby-remove");
			t.setDaemon(true);
			t.start();
		}
	}
}
