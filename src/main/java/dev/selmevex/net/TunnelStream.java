package dev.selmevex.net;

import dev.selmevex.Lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One stream of a {@link UdpConnection}: bytes arrive whole and in order in both directions, with
 * acknowledgement, retransmission and a send window of {@link UdpConnection#WINDOW} segments.
 * {@link #close()} ends only our side, so the peer's reply can still be read.
 */
public final class TunnelStream {
	private static final int W = UdpConnection.WINDOW;

	private final UdpConnection conn;
	private final int id;
	private final boolean openedByUs;

	// Send side, guarded by this: segment seq sits in slot seq % W until acknowledged.
	private final byte[][] unacked = new byte[W][];
	private final long[] sentAt = new long[W];
	private final int[] tries = new int[W];
	private int sendBase;
	private int nextSeq;
	private boolean outputClosed;

	// Receive side, guarded by this.
	private final byte[][] early = new byte[W][];
	private final int[] earlyFlags = new int[W];
	private int recvNext;
	private final ArrayDeque<byte[]> ready = new ArrayDeque<>();
	private int readyOffset;
	private boolean inputEnded;
	private byte service;
	private String arg = "";

	private final InputStream input = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return TunnelStream.this.read(b, off, len);
		}
	};

	private final OutputStream output = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] {(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				int n = Math.min(len, UdpConnection.MAX_PAYLOAD);
				sendSegment(0, b, off, n);
				off += n;
				len -= n;
			}
		}

		@Override
		public void close() {
			TunnelStream.this.close();
		}
	};

	TunnelStream(UdpConnection conn, int id, boolean openedByUs) {
		this.conn = conn;
		this.id = id;
		this.openedByUs = openedByUs;
	}

	/** The peer's bytes, until the peer closes its side or the connection ends. */
	public InputStream input() {
		return input;
	}

	/** Writes to the peer; blocks while the send window is full. */
	public OutputStream output() {
		return output;
	}

	public SocketAddress peer() {
		return conn.peer();
	}

	/** Ends our side of the stream; the peer's side stays readable. */
	public void close() {
		synchronized (this) {
			if (outputClosed || conn.isClosed()) return;
		}
		try {
			sendSegment(UdpConnection.FLAG_FIN, new byte[0], 0, 0);
		} catch (IOException e) {
			// closed meanwhile
		}
	}

	/**
	 * Copies both ways between the socket and this stream until both ends are done, then closes
	 * both and runs onEnd once.
	 */
	public void pipe(Socket socket, Runnable onEnd) {
		AtomicInteger running = new AtomicInteger(2);
		Runnable finished = () -> {
			if (running.decrementAndGet() > 0) return;
			closeQuietly(socket);
			close();
			onEnd.run();
		};
		Thread up = new Thread(() -> {
			try {
				socket.getInputStream().transferTo(output);
			} catch (IOException e) {
				// the socket or the tunnel went away
			}
			close();
			finished.run();
		}, "selmevex-pipe-up");
		Thread down = new Thread(() -> {
			try {
				input.transferTo(socket.getOutputStream());
				socket.shutdownOutput();
			} catch (IOException e) {
				// the socket went away
			}
			if (conn.isClosed()) closeQuietly(socket);
			finished.run();
		}, "selmevex-pipe-down");
		up.setDaemon(true);
		down.setDaemon(true);
		up.start();
		down.start();
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	byte service() {
		return service;
	}

	String arg() {
		return arg;
	}

	void sendSegment(int flags, byte[] data, int off, int len) throws IOException {
		synchronized (this) {
			try {
				while (!conn.isClosed() && nextSeq - sendBase >= W) wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
			if (conn.isClosed()) throw new IOException(Lang.tr("error.tunnel_closed", conn.closeReason()));
			if (outputClosed) throw new IOException("Stream closed");
			if ((flags & UdpConnection.FLAG_FIN) != 0) outputClosed = true;
			int seq = nextSeq++;
			int slot = seq % W;
			unacked[slot] = conn.packet(UdpConnection.DATA, flags | (openedByUs ? UdpConnection.FLAG_OPENER : 0),
					id, seq, data, off, len);
			sentAt[slot] = System.currentTimeMillis();
			tries[slot] = 1;
			conn.send(unacked[slot]);
		}
	}

	/** A DATA segment from the peer; true when it delivers the peer's OPEN. */
	boolean onData(int seq, int flags, byte[] d, int off, int len) {
		boolean opened = false;
		byte[] ack;
		synchronized (this) {
			int ahead = seq - recvNext;
			if (ahead >= 0 && ahead < W && early[seq % W] == null) {
				early[seq % W] = Arrays.copyOfRange(d, off, off + len);
				earlyFlags[seq % W] = flags;
			}
			while (early[recvNext % W] != null) {
				int slot = recvNext % W;
				byte[] data = early[slot];
				int f = earlyFlags[slot];
				early[slot] = null;
				recvNext++;
				if ((f & UdpConnection.FLAG_OPEN) != 0) {
					if (data.length > 0) {
						service = data[0];
						arg = new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
					}
					opened = !openedByUs;
				} else if ((f & UdpConnection.FLAG_FIN) != 0) {
					inputEnded = true;
				} else if (data.length > 0) {
					ready.add(data);
				}
				notifyAll();
			}
			long[] map = new long[2];
			for (int i = 0; i < W - 1; i++) {
				if (early[(recvNext + 1 + i) % W] != null) map[i >> 6] |= 1L << (i & 63);
			}
			byte[] tail = ByteBuffer.allocate(16).putLong(map[0]).putLong(map[1]).array();
			ack = conn.packet(UdpConnection.ACK, openedByUs ? UdpConnection.FLAG_OPENER : 0, id, recvNext, tail, 0, 16);
		}
		conn.send(ack);
		return opened;
	}

	/** An ACK from the peer: everything before next, and the segments marked after it. */
	synchronized void onAck(int next, long map0, long map1) {
		long now = System.currentTimeMillis();
		next = Math.min(next, nextSeq);
		for (int s = sendBase; s < next; s++) acked(s, now);
		int highest = -1;
		for (int i = 0; i < W - 1; i++) {
			int s = next + 1 + i;
			if (s >= nextSeq) break;
			if (((i < 64 ? map0 : map1) >>> (i & 63) & 1) != 0) {
				acked(s, now);
				highest = s;
			}
		}
		while (sendBase < nextSeq && unacked[sendBase % W] == null) sendBase++;
		// Segments missing below one that arrived are sent again without waiting for the timeout.
		long wait = conn.rtt() * 3 / 2 + 5;
		for (int s = sendBase; s < highest; s++) {
			int slot = s % W;
			if (unacked[slot] != null && now - sentAt[slot] > wait) resend(slot, now);
		}
		notifyAll();
	}

	private void acked(int s, long now) {
		if (s < sendBase) return;
		int slot = s % W;
		if (unacked[slot] == null) return;
		if (tries[slot] == 1) conn.rttSample(now - sentAt[slot]);
		unacked[slot] = null;
	}

	/** Sends again what waited longer than its timeout, which doubles with each try. */
	synchronized void retransmit(long now, long rto) {
		for (int s = sendBase; s < nextSeq; s++) {
			int slot = s % W;
			if (unacked[slot] != null && now - sentAt[slot] >= rto << Math.min(tries[slot] - 1, 4)) resend(slot, now);
		}
	}

	private void resend(int slot, long now) {
		conn.send(unacked[slot]);
		sentAt[slot] = now;
		tries[slot]++;
	}

	synchronized void connectionClosed() {
		notifyAll();
	}

	private synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		try {
			while (ready.isEmpty() && !inputEnded && !conn.isClosed()) wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}
		if (ready.isEmpty()) return -1;
		byte[] head = ready.peek();
		int n = Math.min(len, head.length - readyOffset);
		System.arraycopy(head, readyOffset, b, off, n);
		readyOffset += n;
		if (readyOffset == head.length) {
			ready.poll();
			readyOffset = 0;
		}
		return n;
	}
}
