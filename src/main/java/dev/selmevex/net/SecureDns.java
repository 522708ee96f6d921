package dev.selmevex.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.selmevex.Lang;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DNS-over-HTTPS to the given resolver endpoints.
 *
 * Only A records are requested. Results are cached per TTL (60–3600s clamp).
 */
public final class SecureDns {

	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(5))
			.build();

	private record Cached(InetAddress address, long expiresAt) { }

	private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();

	private SecureDns() { }

	/**
	 * Resolves {@code host} to an A record via DoH. A literal IP is returned as-is.
	 * Tries each server in order (failover); throws if all of them fail or return no record.
	 */
	public static InetAddress resolve(String host, List<String> dohServers) throws IOException {
		// Literal IPv4 needs no resolution.
		if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return InetAddress.getByName(host);
		// The cache key is the exact host string, with no case folding. Expired entries stay in
		// the map until a fresh result replaces them.
		Cached c = CACHE.get(host);
		if (c != null && c.expiresAt() > System.currentTimeMillis()) return c.address();

		Exception last = null;
		// Servers are tried in order and the first success wins. An empty list goes straight to
		// the throw with no cause.
		for (String server : dohServers) {
			try {
				Cached result = query(server, host);
				CACHE.put(host, result);
				return result.address();
			} catch (IOException | RuntimeException e) {
				// A body that is not DoH JSON counts as a failed server, like a network error.
				last = e;
			}
		}
		throw new IOException(Lang.tr("error.doh_failed", host), last);
	}

	private static Cached query(String server, String host) throws IOException {
		// server is "host" or "host:port" and uses the JSON DoH form; the queried name is
		// URL-encoded.
		URI uri = URI.create("https://" + server + "/dns-query?type=A&name="
				+ URLEncoder.encode(host, StandardCharsets.UTF_8));
		HttpRequest req = HttpRequest.newBuilder(uri)
				.timeout(Duration.ofSeconds(5))
				.header("Accept", "application/dns-json")
				.GET().build();
		HttpResponse<String> res;
		try {
			res = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers up the stack still see it.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		if (res.statusCode() != 200) throw new IOException("DoH HTTP " + res.statusCode());

		JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
		if (!o.has("Answer")) throw new IOException("DoH: no answer for " + host);
		for (JsonElement e : o.getAsJsonArray("Answer")) {
			JsonObject a = e.getAsJsonObject();
			// Type 1 is A; CNAME and other entries are skipped, and the first A record wins.
			if (a.get("type").getAsInt() != 1) continue; // A only
			InetAddress addr = InetAddress.getByName(a.get("data").getAsString());
			// The TTL is clamped: 5 becomes 60 s, 86400 becomes 3600 s, and 300 stays 300 s.
			long ttl = Math.max(60, Math.min(3600, a.get("TTL").getAsLong()));
			return new Cached(addr, System.currentTimeMillis() + ttl * 1000);
		}
		throw new IOException("DoH: no A record for " + host);
	}
}
