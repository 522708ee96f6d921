package dev.selmevex.net;

import dev.selmevex.SelmeVexClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One peer-to-peer connection over a UDP socket: hole punching towards every candidate address
 * until the peer answers, then {@link TunnelStream}s multiplexed over datagrams.
 *
 * Every datagram starts with the 8-byte join token and a type byte; a datagram without the token
 * is ignored. DATA and ACK go on with a flags byte, the stream id and a sequence number: DATA
 * carries the segment's bytes, ACK the next sequence number expected and a 128-bit map of the
 * segments received after it.
 */
public final class UdpConnection {

	/** Called (on the connection's thread) for each stream the peer opens. */
	@FunctionalInterface
	public interface StreamHandler {
		void onStream(TunnelStream stream, byte service, String arg);
	}

	static final byte PUNCH = 1;
	static final byte PONG = 2;
	static final byte KEEPALIVE = 3;
	static final byte DATA = 4;
	static final byte ACK = 5;
	static final byte CLOSE = 6;
	/** The datagram's sender opened the stream. */
	static final int FLAG_OPENER = 1;
	/** The segment opens the stream: service byte, then the argument in UTF-8. */
	static final int FLAG_OPEN = 2;
	/** The sender's side of the stream ends here. */
	static final int FLAG_FIN = 4;
	static final int HEADER = 18;
	static final int MAX_PAYLOAD = 1100;
	static final int WINDOW = 128;

	private static final long PUNCH_INTERVAL_MS = 100;
	private static final long KEEPALIVE_MS = 1000;
	private static final long PEER_TIMEOUT_MS = 10_000;
	private static final int TICK_MS = 10;

	private final DatagramSocket socket;
	private final long token;
	private final List<InetSocketAddress> candidates;
	private final StreamHandler handler;
	/** Our streams by id, the peer's by -id. Kept until the connection closes. */
	private final Map<Integer, TunnelStream> streams = new ConcurrentHashMap<>();
	private final AtomicInteger lastStreamId = new AtomicInteger();
	private final CountDownLatch connected = new CountDownLatch(1);
	private final Object closeLock = new Object();
	private volatile InetSocketAddress peer;
	private volatile boolean closed;
	private volatile String closeReason;
	private Runnable onClose;
	private volatile long lastReceived;
	private volatile long lastSent;
	private volatile double srtt = 100;
	private volatile double rttvar = 50;

	public UdpConnection(DatagramSocket socket, long token, List<InetSocketAddress> candidates,
			StreamHandler handler) {
		this.socket = socket;
		this.token = token;
		this.candidates = List.copyOf(candidates);
		this.handler = handler;
	}

	/** Starts punching and serving on a daemon thread. */
	public void start() {
		Thread t = new Thread(this::run, "selmevex-udp");
		t.setDaemon(true);
		t.start();
	}

	/** False (and closed, with a reason) when no candidate answered in time. */
	public boolean awaitConnected(long timeoutMs) throws InterruptedException {
		if (!connected.await(timeoutMs, TimeUnit.MILLISECONDS)) {
			close("no answer from " + candidates + " within " + timeoutMs / 1000 + " s", true);
		}
		return peer != null && !closed;
	}

	/** The first address that answered; null before that. */
	public InetSocketAddress peer() {
		return peer;
	}

	public boolean isClosed() {
		return closed;
	}

	public String closeReason() {
		return closeReason;
	}

	/** Runs the action once when the connection closes, at once if it is closed already. */
	public void setOnClose(Runnable action) {
		synchronized (closeLock) {
			if (!closed) {
				onClose = action;
				return;
			}
		}
		action.run();
	}

	/** Opens a stream that reaches the peer's handler as (stream, service, arg). */
	public TunnelStream openStream(byte service, String arg) throws IOException {
		if (closed) throw new IOException("Tunnel closed: " + closeReason);
		if (peer == null) throw new IOException("Tunnel not connected");
		int id = lastStreamId.incrementAndGet();
		TunnelStream s = new TunnelStream(this, id, true);
		streams.put(id, s);
		byte[] a = arg.getBytes(StandardCharsets.UTF_8);
		byte[] open = new byte[1 + a.length];
		open[0] = service;
		System.arraycopy(a, 0, open, 1, a.length);
		s.sendSegment(FLAG_OPEN, open, 0, open.length);
		return s;
	}

	/** Tells the peer, releases the socket and ends every stream's input. */
	public void close() {
		close("closed", true);
	}

	private void close(String reason, boolean tellPeer) {
		Runnable action;
		synchronized (closeLock) {
			if (closed) return;
			closeReason = reason;
			closed = true;
			action = onClose;
			onClose = null;
		}
		InetSocketAddress p = peer;
		if (tellPeer && p != null) {
			for (int i = 0; i < 3; i++) sendTo(control(CLOSE), p);
		}
		socket.close();
		connected.countDown();
		for (TunnelStream s : streams.values()) s.connectionClosed();
		if (action != null) action.run();
	}

	private void run() {
		byte[] buf = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		long nextPunch = 0;
		long nextTimers = 0;
		try {
			socket.setSoTimeout(TICK_MS);
		} catch (SocketException e) {
			close("socket error: " + e.getMessage(), false);
			return;
		}
		while (!closed) {
			try {
				packet.setLength(buf.length);
				socket.receive(packet);
				receive(packet);
			} catch (SocketTimeoutException e) {
				// nothing arrived: the timers below
			} catch (IOException e) {
				if (!closed) close("socket error: " + e.getMessage(), false);
				return;
			}
			long now = System.currentTimeMillis();
			if (peer == null) {
				if (now >= nextPunch) {
					for (InetSocketAddress c : candidates) sendTo(control(PUNCH), c);
					nextPunch = now + PUNCH_INTERVAL_MS;
				}
			} else if (now >= nextTimers) {
				nextTimers = now + TICK_MS;
				if (now - lastReceived > PEER_TIMEOUT_MS) {
					close("no answer from the peer for " + PEER_TIMEOUT_MS / 1000 + " s", false);
					return;
				}
				if (now - lastSent > KEEPALIVE_MS) send(control(KEEPALIVE));
				long rto = rto();
				for (TunnelStream s : streams.values()) s.retransmit(now, rto);
			}
		}
	}

	private void receive(DatagramPacket p) {
		byte[] d = p.getData();
		int len = p.getLength();
		if (len < 9 || ByteBuffer.wrap(d, 0, 8).getLong() != token) return;
		InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
		lastReceived = System.currentTimeMillis();
		if (peer == null) {
			peer = from;
			connected.countDown();
			send(control(PONG));
		}
		switch (d[8]) {
			case PUNCH -> sendTo(control(PONG), from);
			case CLOSE -> close("the peer closed the connection", false);
			case DATA, ACK -> {
				if (len >= HEADER) segment(d[8], d, len);
			}
			default -> { }
		}
	}

	private void segment(byte type, byte[] d, int len) {
		ByteBuffer b = ByteBuffer.wrap(d, 9, len - 9);
		int flags = b.get();
		int id = b.getInt();
		int seq = b.getInt();
		boolean senderOpened = (flags & FLAG_OPENER) != 0;
		TunnelStream s = streams.get(senderOpened ? -id : id);
		if (type == ACK) {
			if (s != null && len >= HEADER + 16) s.onAck(seq, b.getLong(), b.getLong());
			return;
		}
		if (s == null) {
			if (!senderOpened || id <= 0) return;
			s = streams.computeIfAbsent(-id, k -> new TunnelStream(this, id, false));
		}
		if (s.onData(seq, flags, d, HEADER, len - HEADER)) {
			try {
				handler.onStream(s, s.service(), s.arg());
			} catch (RuntimeException e) {
				SelmeVexClient.LOG.warn("Tunnel stream handler failed", e);
			}
		}
	}

	private byte[] control(byte type) {
		return ByteBuffer.allocate(9).putLong(token).put(type).array();
	}

	/** A DATA or ACK datagram: header, then the given bytes. */
	byte[] packet(byte type, int flags, int id, int seq, byte[] data, int off, int len) {
		return ByteBuffer.allocate(HEADER + len).putLong(token).put(type).put((byte) flags)
				.putInt(id).putInt(seq).put(data, off, len).array();
	}

	/** Sends to the peer. */
	void send(byte[] datagram) {
		InetSocketAddress p = peer;
		if (p == null) return;
		lastSent = System.currentTimeMillis();
		sendTo(datagram, p);
	}

	private void sendTo(byte[] datagram, InetSocketAddress to) {
		try {
			socket.send(new DatagramPacket(datagram, datagram.length, to));
		} catch (IOException e) {
			// lost like any datagram; an unreachable candidate or a closed socket ends up here
		}
	}

	void rttSample(long ms) {
		rttvar = 0.75 * rttvar + 0.25 * Math.abs(srtt - ms);
		srtt = 0.875 * srtt + 0.125 * ms;
	}

	long rtt() {
		return (long) srtt;
	}

	private long rto() {
		return Math.max(50, Math.min(2000, (long) (srtt + 4 * rttvar) + 10));
	}
}
