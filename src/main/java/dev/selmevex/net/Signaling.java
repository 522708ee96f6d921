/*
 * Publishes text messages to one topic on the signaling service and runs a daemon thread that
 * long-polls the same topic, handing each new message to the callback. The first poll only records
 * the server's position and completes the open future that awaitOpen waits on. Later polls ask for
 * messages after that position. The thread keeps polling until close sets the flag and interrupts
 * it.
 */
package dev.selmevex.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.selmevex.Config;
import dev.selmevex.Lang;
import dev.selmevex.SelmeVexClient;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Client for the Admin signaling bus. Publishes rendezvous messages for an
 * invite-code topic and long-polls for everything posted after the snapshot
 * taken at subscribe time.
 */
public final class Signaling implements Closeable {

	/**
	 * Server-side long-poll wait; the HTTP timeout adds 10 s, giving 35 000 ms.
	 */
	private static final int WAIT_SECONDS = 25;

	private final String topic;
	private final Consumer<String> onMessage;
	/**
	 * Never completed exceptionally here, so awaitOpen fails only by timeout or interruption.
	 */
	private final CompletableFuture<Void> opened = new CompletableFuture<>();
	private final Thread thread;
	private volatile boolean closed;

	public Signaling(String topic, Consumer<String> onMessage) {
		this.topic = topic;
		this.onMessage = onMessage;
		this.thread = new Thread(this::run, "selmevex-signaling");
		thread.setDaemon(true);
		thread.start();
	}

	/** Blocks until the initial snapshot has been fetched. */
	public void awaitOpen(long timeoutMs) throws IOException {
		try {
			opened.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// Timeout, interruption and any other failure are all reported as this same
			// IOException.
			throw new IOException(Lang.tr("error.signaling_unreachable"), e);
		}
	}

	/** Publishes a message to the topic. */
	public void publish(String message) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("message", message);
		AdminHttp.Response res = AdminHttp.request(Config.adminUrl, Config.dohServers,
				"POST", "/api/v1/signal/" + topic, body.toString().getBytes(StandardCharsets.UTF_8));
		if (res.status() != 200) throw new IOException(Lang.tr("error.signaling_send", res.status()));
	}

	private void run() {
		// -1 means no position yet, so the first GET omits after and wait and returns at once.
		long last = -1;
		long backoff = 1000;
		while (!closed) {
			try {
				String path = "/api/v1/signal/" + topic
						+ (last < 0 ? "" : "?after=" + last + "&wait=" + WAIT_SECONDS);
				// Client timeout must exceed the long-poll wait.
				AdminHttp.Response res = AdminHttp.request(Config.adminUrl, Config.dohServers,
						"GET", path, null, (WAIT_SECONDS + 10) * 1000);
				if (res.status() != 200) throw new IOException("HTTP " + res.status());
				JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
				if (last >= 0) {
					// The first response only sets the position; its messages are not delivered.
					for (JsonElement e : o.getAsJsonArray("messages")) {
						// After close, a batch that was already fetched is dropped instead of
						// being delivered.
						if (closed) return;
						try {
							onMessage.accept(e.getAsJsonObject().get("message").getAsString());
						} catch (RuntimeException ex) {
							SelmeVexClient.LOG.warn("Signaling handler failed", ex);
						}
					}
				}
				// Taken after delivery, so the next poll asks only for newer messages.
				last = o.get("last").getAsLong();
				opened.complete(null); // idempotent
				backoff = 1000;
			} catch (Exception e) {
				if (closed) return;
				SelmeVexClient.LOG.warn("Signaling poll failed: {}", e.toString());
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException ie) {
					return;
				}
				// Doubles on each consecutive failure: 1000, 2000, 4000, 8000, then capped at
				// 15000 ms.
				backoff = Math.min(backoff * 2, 15_000);
			}
		}
	}

	@Override
	public void close() {
		closed = true;
		// The interrupt ends a backoff sleep at once; a poll already in flight is checked against
		// closed when it returns.
		thread.interrupt();
	}
}
