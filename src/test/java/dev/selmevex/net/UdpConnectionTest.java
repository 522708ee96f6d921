/*
 * Exercises the UDP connection between two sockets on the loopback address. Each test binds two
 * sockets to free ports and builds a UdpConnection on each, giving it a shared numeric token and
 * the peer address to reach. It starts both ends and waits for them to connect, then checks one of
 * four things: whole streams both ways, how a departing peer closes the other end, keep-alive
 * timing, or that datagrams with the wrong token are ignored. In the first test the ends reach
 * each other only through a relay of two extra sockets whose forwarding threads drop about one
 * datagram in ten, so megabytes arrive intact only if the connection makes up for what is lost.
 */
package dev.selmevex.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class UdpConnectionTest {
    /**
     * Every socket here binds to this address, so all traffic between the ends stays on the local
     * machine.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private static DatagramSocket socket() throws IOException {
        // Port 0 lets the system pick a free port; the tests read the chosen address back through
        // getLocalSocketAddress.
        return new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
    }

    /** Forwards datagrams between its two sockets, dropping one in ten. */
    private static InetSocketAddress[] lossyRelay(DatagramSocket a, DatagramSocket b) throws IOException {
        // A sends to facingA, and what arrives there goes out through facingB to b, so b sees
        // facingB as its peer; the reverse direction mirrors this.
        DatagramSocket facingA = socket();
        DatagramSocket facingB = socket();
        // Seed 7 fixes the sequence of draws, but both directions share it, so which datagram gets
        // which draw also depends on the order the two threads reach it.
        Random random = new Random(7);
        forward(facingA, facingB, b.getLocalSocketAddress(), random);
        forward(facingB, facingA, a.getLocalSocketAddress(), random);
        // Index 0 is the address that a is told to use as its peer and index 1 the one b is told
        // to use, matching how the first test hands them out.
        return new InetSocketAddress[] {(InetSocketAddress) facingA.getLocalSocketAddress(),
                (InetSocketAddress) facingB.getLocalSocketAddress()};
    }

    private static void forward(DatagramSocket from, DatagramSocket via, java.net.SocketAddress to, Random random) {
        Thread t = new Thread(() -> {
            // The buffer is reused for every datagram, which works because each one is sent on
            // before the next receive overwrites it.
            byte[] buf = new byte[2048];
            try {
                while (true) {
                    // A fresh packet each round restores the full buffer length; a reused packet
                    // would keep the length of the previous datagram and cut longer ones short.
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    from.receive(p);
                    boolean drop;
                    // Both forwarding threads draw from the same Random, so the draw is taken
                    // under its lock.
                    synchronized (random) {
                        // nextInt(10) is 0 for one value in ten, so on average one datagram in ten
                        // is dropped.
                        drop = random.nextInt(10) == 0;
                    }
                    // Only the received length is sent, not the whole 2048-byte buffer.
                    if (!drop) via.send(new DatagramPacket(buf, p.getLength(), to));
                }
            } catch (IOException e) {
                // test over
            }
        });
        // The loop only ends when receive or send throws, so the thread is a daemon and does not
        // keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    @Test
    void megabytesCrossALossyRelayWholeBothWaysAndAHalfClosedStreamGetsTheReply() throws Exception {
        // Three million bytes in each direction, from seeds 1 and 2, so the upload and the reply
        // differ and cannot be mistaken for each other.
        byte[] up = new byte[3_000_000];
        byte[] down = new byte[3_000_000];
        new Random(1).nextBytes(up);
        new Random(2).nextBytes(down);
        DatagramSocket sa = socket();
        DatagramSocket sb = socket();
        InetSocketAddress[] relay = lossyRelay(sa, sb);
        CompletableFuture<byte[]> received = new CompletableFuture<>();
        CompletableFuture<String> opened = new CompletableFuture<>();
        // The handler records the service and argument, then does the reading and writing on a new
        // thread instead of inside the handler. readAllBytes returns only after a closes its side,
        // and then b sends its reply and closes.
        UdpConnection b = new UdpConnection(sb, 42, List.of(relay[1]), (s, service, arg) -> {
            opened.complete(service + " " + arg);
            new Thread(() -> {
                try {
                    received.complete(s.input().readAllBytes());
                    s.output().write(down);
                    s.close();
                } catch (IOException e) {
                    received.completeExceptionally(e);
                }
            }).start();
        });
        // This handler on a only closes any stream opened toward it; b opens none in this test.
        UdpConnection a = new UdpConnection(sa, 42, List.of(relay[0]), (s, service, arg) -> s.close());
        a.start();
        b.start();
        assertTrue(a.awaitConnected(5000));
        assertTrue(b.awaitConnected(5000));

        TunnelStream s = a.openStream(Protocol.SERVICE_FILE, "big.jar");
        s.output().write(up);
        // Closing after the write ends only a's outgoing side here: b's readAllBytes can finish,
        // and a can still read b's reply until b closes.
        s.close();
        byte[] reply = s.input().readAllBytes();

        // The handler joins service and argument with a space, so this checks both arrived
        // unchanged.
        assertEquals(Protocol.SERVICE_FILE + " big.jar", opened.get(5, TimeUnit.SECONDS));
        assertArrayEquals(up, received.get(5, TimeUnit.SECONDS));
        assertArrayEquals(down, reply);
        a.close();
        b.close();
    }

    @Test
    void aPeerThatGoesAwayEndsTheStreamsAndRunsOnCloseOnce() throws Exception {
        DatagramSocket sa = socket();
        DatagramSocket sb = socket();
        CompletableFuture<TunnelStream> atB = new CompletableFuture<>();
        // Here the ends talk directly, without the relay, each given the other's real socket
        // address.
        UdpConnection a = new UdpConnection(sa, 5, List.of((InetSocketAddress) sb.getLocalSocketAddress()), (s, x, y) -> { });
        UdpConnection b = new UdpConnection(sb, 5, List.of((InetSocketAddress) sa.getLocalSocketAddress()),
                (s, x, y) -> atB.complete(s));
        a.start();
        b.start();
        assertTrue(a.awaitConnected(5000) && b.awaitConnected(5000));
        // Writing the three bytes is what makes the stream reach b's handler, which hands it to
        // atB.
        a.openStream(Protocol.SERVICE_GAME, "").output().write(new byte[] {1, 2, 3});
        TunnelStream stream = atB.get(5, TimeUnit.SECONDS);
        AtomicInteger onClose = new AtomicInteger();
        // The callback is set only after the stream exists, so onClose counts only what a's close
        // causes.
        b.setOnClose(onClose::incrementAndGet);

        a.close();

        // Bytes sent before a closed are still delivered, and the stream then reaches end of
        // input.
        assertArrayEquals(new byte[] {1, 2, 3}, stream.input().readAllBytes());
        assertTrue(b.isClosed());
        assertEquals("the peer closed the connection", b.closeReason());
        // Polls up to 100 times 20 ms, about 2 s, for the callback to run.
        for (int i = 0; i < 100 && onClose.get() == 0; i++) Thread.sleep(20);
        assertEquals(1, onClose.get());
        // Setting a callback on an already closed connection runs it straight away, which raises
        // the count to 2.
        b.setOnClose(onClose::incrementAndGet);
        assertEquals(2, onClose.get());
        // A second close on b runs no callback, so the count stays at 2.
        b.close();
        assertEquals(2, onClose.get());
    }

    @Test
    void keepAlivesHoldAnIdleConnectionAndAPeerThatFallsSilentIsDropped() throws Exception {
        DatagramSocket sa = socket();
        DatagramSocket sb = socket();
        UdpConnection a = new UdpConnection(sa, 6, List.of((InetSocketAddress) sb.getLocalSocketAddress()), (s, x, y) -> { });
        UdpConnection b = new UdpConnection(sb, 6, List.of((InetSocketAddress) sa.getLocalSocketAddress()), (s, x, y) -> { });
        a.start();
        b.start();
        assertTrue(a.awaitConnected(5000) && b.awaitConnected(5000));
        // Eleven seconds is longer than the 10 s silence limit named in the close reason, so both
        // ends staying open shows that keep-alives keep the connection alive while no stream is
        // open.
        Thread.sleep(11_000);
        assertFalse(a.isClosed() || b.isClosed());
        // Closing a's socket silences it without sending any close message, so b can notice only
        // by hearing nothing.
        sa.close();
        // Polls up to 150 times 100 ms, 15 s, to give the 10 s limit time to fire.
        for (int i = 0; i < 150 && !b.isClosed(); i++) Thread.sleep(100);
        assertEquals("no answer from the peer for 10 s", b.closeReason());
    }

    @Test
    void datagramsWithoutTheTokenAreIgnored() throws Exception {
        DatagramSocket sa = socket();
        DatagramSocket sb = socket();
        UdpConnection b = new UdpConnection(sb, 99, List.of((InetSocketAddress) sa.getLocalSocketAddress()), (s, x, y) -> { });
        b.start();
        try (DatagramSocket intruder = socket()) {
            // Nine bytes: the long 98, one less than b's token 99, followed by a single byte.
            byte[] punch = ByteBuffer.allocate(9).putLong(98).put((byte) 1).array();
            // Ten datagrams, 30 ms apart, all sent from a third socket that b was never told
            // about.
            for (int i = 0; i < 10; i++) {
                intruder.send(new DatagramPacket(punch, punch.length, sb.getLocalSocketAddress()));
                Thread.sleep(30);
            }
        }
        // None of them made b take a peer.
        assertNull(b.peer());

        // Once a starts with the matching token 99, b connects and reports sa's address as its
        // peer.
        UdpConnection a = new UdpConnection(sa, 99, List.of((InetSocketAddress) sb.getLocalSocketAddress()), (s, x, y) -> { });
        a.start();
        assertTrue(b.awaitConnected(5000));
        assertEquals(sa.getLocalSocketAddress(), b.peer());
        a.close();
        b.close();
    }
}
