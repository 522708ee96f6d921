/*
 * Stand-in for a STUN server (RFC 5389), for the mod's Stun client: a UDP server on loopback that
 * answers each Binding request with a Binding success response whose XOR-MAPPED-ADDRESS is the
 * sender's IPv4 address and port.
 *
 *   java -cp ... stubs.StunServer [PORT]     (default 3478)
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public final class StunServer implements AutoCloseable {
    private static final int MAGIC_COOKIE = 0x2112A442;

    private final DatagramSocket socket;

    private StunServer(DatagramSocket socket) {
        this.socket = socket;
    }

    public static void main(String[] args) throws IOException {
        StunServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 3478);
        System.out.println("STUN stand-in listening on 127.0.0.1:" + s.port() + " (udp)");
    }

    public static StunServer start(int port) throws IOException {
        StunServer s = new StunServer(new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        Thread t = new Thread(s::serve, "stun");
        t.start();
        return s;
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] answer = answer(buf, p.getLength(), p.getAddress(), p.getPort());
                if (answer != null) socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (IOException e) {
                // closed, or one bad datagram
            }
        }
    }

    /** The Binding success response to a Binding request, or null for anything else. */
    static byte[] answer(byte[] req, int len, InetAddress from, int port) {
        ByteBuffer in = ByteBuffer.wrap(req, 0, len);
        if (len < 20 || in.getShort() != 0x0001 || in.getInt(4) != MAGIC_COOKIE || !(from instanceof Inet4Address)) {
            return null;
        }
        byte[] ip = from.getAddress();
        int cookie = MAGIC_COOKIE;
        ByteBuffer out = ByteBuffer.allocate(32);
        out.putShort((short) 0x0101).putShort((short) 12).putInt(MAGIC_COOKIE).put(req, 8, 12);
        out.putShort((short) 0x0020).putShort((short) 8).put((byte) 0).put((byte) 0x01)
                .putShort((short) (port ^ (MAGIC_COOKIE >>> 16)));
        for (int i = 0; i < 4; i++) out.put((byte) (ip[i] ^ (cookie >>> (24 - 8 * i))));
        return out.array();
    }

    /** Whether a STUN server answers a Binding request on this loopback port. */
    static boolean answers(int port) {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(300);
            byte[] req = ByteBuffer.allocate(20).putShort((short) 1).putShort((short) 0).putInt(MAGIC_COOKIE).array();
            s.send(new DatagramPacket(req, req.length, InetAddress.getLoopbackAddress(), port));
            s.receive(new DatagramPacket(new byte[64], 64));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
