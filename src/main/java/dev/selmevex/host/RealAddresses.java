package dev.selmevex.host;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records, per local port, the real peer that a loopback connection opened by the
 * host towards the game server represents, so that
 * {@link dev.selmevex.mixin.ConnectionMixin} can swap in the real address.
 */
public final class RealAddresses {
    /** localPort -> the real peer address of that tunnel connection. */
    private static final Map<Integer, InetSocketAddress> BY_LOCAL_PORT = new ConcurrentHashMap<>();

    private RealAddresses() {
    }

    /**
     * Called before connect, so the entry exists when the game server accepts the connection. A
     * reused port overwrites the old entry.
     */
    static void put(int localPort, InetSocketAddress real) {
        BY_LOCAL_PORT.put(localPort, real);
    }

    static void remove(int localPort) {
        BY_LOCAL_PORT.remove(localPort);
    }

    /** The recorded real peer for this loopback connection, or null if not a tunnel. */
    public static InetSocketAddress lookup(int localPort) {
        return BY_LOCAL_PORT.get(localPort);
    }
}
