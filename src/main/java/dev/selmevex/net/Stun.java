package dev.selmevex.net;

import dev.selmevex.Lang;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Minimal STUN client (RFC 5389) for discovering the public address via a socket's
 * mapping on a STUN server. Querying two servers with the same socket reveals whether
 * the NAT maps to the same public address regardless of destination.
 */
public final class Stun {

	private static final int MAGIC_COOKIE = 0x2112A442;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Result of a discovery round. */
	public record Result(InetSocketAddress publicAddress, boolean symmetric) { }

	private Stun() { }

	/**
	 * Queries up to two servers on the given socket. Reports {@code symmetric} when
	 * two servers map to different public addresses.
	 */
	public static Result discover(DatagramSocket socket, List<String> servers) throws IOException {
		List<InetSocketAddress> mapped = new ArrayList<>();
		// Duplicates are found by resolved IP, so two names for one host count once, and a skipped
		// duplicate does not use up one of the two slots.
		List<InetAddress> usedServerIps = new ArrayList<>(); // never query the same STUN host twice
		IOException last = null;
		for (String server : servers) {
			if (mapped.size() >= 2) break;
			try {
				InetSocketAddress addr = resolve(server);
				if (usedServerIps.contains(addr.getAddress())) continue;
				usedServerIps.add(addr.getAddress());
				mapped.add(query(socket, addr));
			} catch (IOException e) {
				// A failing server is skipped. Only the last error is kept, as the cause if none
				// answer.
				last = e;
			}
		}
		if (mapped.isEmpty()) throw new IOException(Lang.tr("error.stun_unreachable"), last);
		// Both IP and port are compared. With only one answer the result is never symmetric.
		boolean symmetric = mapped.size() >= 2 && !mapped.get(0).equals(mapped.get(1));
		return new Result(mapped.get(0), symmetric);
	}

	/** Resolves "host[:port]" to an IPv4 address; the port defaults to 3478. */
	static InetSocketAddress resolve(String hostPort) throws IOException {
		int idx = hostPort.lastIndexOf(':');
		String host = idx < 0 ? hostPort : hostPort.substring(0, idx);
		int port = idx < 0 ? 3478 : Integer.parseInt(hostPort.substring(idx + 1));
		// The first IPv4 address returned wins; IPv6 addresses are ignored.
		for (InetAddress a : InetAddress.getAllByName(host)) {
			if (a instanceof Inet4Address) return new InetSocketAddress(a, port);
		}
		throw new IOException(Lang.tr("error.stun_no_ipv4", host));
	}

	/**
	 * Performs a single STUN Binding request on the given socket and returns the
	 * reflected (mapped) address. Retries a few times on timeout since UDP is lossy.
	 */
	public static InetSocketAddress query(DatagramSocket socket, InetSocketAddress server) throws IOException {
		// A random 96-bit transaction id ties the response to this request; parseResponse drops
		// anything else.
		byte[] txId = new byte[12];
		RANDOM.nextBytes(txId);

		// The 20-byte header is type, body length 0, cookie and transaction id; no attributes
		// follow.
		ByteBuffer req = ByteBuffer.allocate(20);
		req.putShort((short) 0x0001);   // Binding Request
		req.putShort((short) 0);        // no attributes
		req.putInt(MAGIC_COOKIE);
		req.put(txId);
		byte[] reqBytes = req.array();

		// The socket belongs to the caller and may be reused for the peer connection, so its
		// timeout is restored in finally.
		int oldTimeout = socket.getSoTimeout();
		byte[] buf = new byte[1024];
		try {
			for (int attempt = 0; attempt < 3; attempt++) {
				// Each retry resends the same transaction id, so a late reply to an earlier
				// attempt still counts.
				socket.send(new DatagramPacket(reqBytes, reqBytes.length, server));
				// Skip datagrams that are not the matching response (checked by tx id).
				socket.setSoTimeout(700 + attempt * 500);
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						InetSocketAddress res = parseResponse(buf, p.getLength(), txId);
						if (res != null) return res;
					}
				} catch (SocketTimeoutException e) {
					// this attempt's timeout expired without a valid response: retry
				}
			}
			throw new IOException(Lang.tr("error.stun_no_response", server));
		} finally {
			socket.setSoTimeout(oldTimeout);
		}
	}

	private static InetSocketAddress parseResponse(byte[] data, int len, byte[] txId) {
		// Less than 20 bytes cannot hold the STUN header.
		if (len < 20) return null;
		ByteBuffer b = ByteBuffer.wrap(data, 0, len);
		int type = b.getShort() & 0xFFFF;
		int msgLen = b.getShort() & 0xFFFF;
		int cookie = b.getInt();
		byte[] tx = new byte[12];
		b.get(tx);
		if (type != 0x0101 || cookie != MAGIC_COOKIE || !Arrays.equals(tx, txId)) return null; // not our binding response

		InetSocketAddress plain = null;
		// Attribute values are padded to a multiple of 4 bytes.
		int end = Math.min(len, 20 + msgLen);
		while (b.position() + 4 <= end) {
			int attrType = b.getShort() & 0xFFFF;
			int attrLen = b.getShort() & 0xFFFF;
			int start = b.position();
			if (start + attrLen > end) break; // malformed: never read past the message
			if ((attrType == 0x0020 /* XOR-MAPPED-ADDRESS */ || attrType == 0x0001 /* MAPPED-ADDRESS */)
					&& attrLen >= 8 && data[start + 1] == 0x01 /* IPv4 */) {
				int port = ((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF);
				byte[] ip = Arrays.copyOfRange(data, start + 4, start + 8);
				if (attrType == 0x0020) {
					// Port and IP are XORed with the cookie. Example: mapped port 50000 (0xC350)
					// arrives as 0xE242, and 0xE242 ^ 0x2112 = 0xC350.
					port ^= 0x2112;
					byte[] c = ByteBuffer.allocate(4).putInt(MAGIC_COOKIE).array();
					for (int i = 0; i < 4; i++) ip[i] ^= c[i];
				}
				try {
					InetSocketAddress addr = new InetSocketAddress(InetAddress.getByAddress(ip), port);
					// XOR-MAPPED-ADDRESS wins at once. MAPPED-ADDRESS is kept only as a fallback,
					// with the last one seen used.
					if (attrType == 0x0020) return addr;
					plain = addr;
				} catch (IOException ignored) { }
			}
			// Skip the padded value: attrLen 5 advances 8 bytes, attrLen 8 advances 8.
			b.position(start + ((attrLen + 3) & ~3));
		}
		return plain;
	}

	/**
	 * Best-effort LAN address of this machine via the default route (no packet is sent).
	 * The port is filled in by the caller; null if it can't be determined.
	 */
	public static InetSocketAddress localAddress(int port) {
		// A throwaway socket, closed by try-with-resources, so the caller's socket and its binding
		// are untouched.
		try (DatagramSocket s = new DatagramSocket()) {
			// No packet is sent; connecting a UDP socket only selects the source address/route.
			s.connect(InetAddress.getByName("8.8.8.8"), 53);
			InetAddress a = s.getLocalAddress();
			// A missing or wildcard address means no source address could be chosen, and it is
			// reported as unknown.
			if (a == null || a.isAnyLocalAddress()) return null;
			return new InetSocketAddress(a, port);
		} catch (IOException e) {
			return null;
		}
	}
}
