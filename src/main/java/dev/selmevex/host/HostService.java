package dev.selmevex.host;

import dev.selmevex.Config;
import dev.selmevex.Lang;
import dev.selmevex.SelmeVexClient;
import dev.selmevex.mods.ModManifest;
import dev.selmevex.net.Lobby;
import dev.selmevex.net.Protocol;
import dev.selmevex.net.Signaling;
import dev.selmevex.net.Stun;
import dev.selmevex.net.TunnelStream;
import dev.selmevex.net.UdpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Runs on the host while the world is open to LAN: listens on the signaling
 * topic of the room code, answers join requests by hole punching, then serves
 * each peer connection's streams.
 */
public final class HostService {
    /**
     * Written only under the class lock in start/stop, but read without it through active(),
     * including from PlayerListMixin, so it must stay volatile.
     */
    private static volatile HostService active;

    private final String code;
    private final int lanPort;
    private final Consumer<String> log;
    private final Signaling signaling;
    private final ModManifest manifest;
    /**
     * Tokens are never cleared, so a token is handled at most once per session and repeated join
     * messages are ignored.
     */
    private final Set<Long> seenTokens = ConcurrentHashMap.newKeySet();
    private final List<UdpConnection> connections = new CopyOnWriteArrayList<>();
    private final Stun.Result natInfo;
    private final Lobby.Announcer announcer;
    private volatile boolean stopped;

    private HostService(int lanPort, Consumer<String> log, Function<String, Lobby.Room> roomInfo,
            UUID hostUuid) throws IOException {
        this.code = Protocol.newCode();
        this.lanPort = lanPort;
        this.log = log;
        this.manifest = ModManifest.scan(Config.MODS_DIR);
        // A throwaway socket used only to learn the NAT info; each join later opens its own
        // socket.
        try (DatagramSocket probe = new DatagramSocket()) {
            this.natInfo = Stun.discover(probe, Config.stunServers);
        }

        this.signaling = new Signaling(Protocol.topic(code), this::onSignal);
        // If signaling does not open within 10 s, close it so a failed constructor leaves no
        // subscription behind.
        try {
            signaling.awaitOpen(10_000);
        } catch (IOException e) {
            signaling.close();
            throw e;
        }

        // Announced in the public server list only when room info is supplied.
        this.announcer = roomInfo == null ? null
                : new Lobby.Announcer(() -> roomInfo.apply(code), hostUuid);
    }

    public static HostService active() {
        return active;
    }

    /** Starts hosting (replacing any previous session). Throws on signaling failure. */
    public static synchronized HostService start(int lanPort, Consumer<String> log,
            Function<String, Lobby.Room> roomInfo, UUID hostUuid) throws IOException {
        // The old session is closed first; if the constructor then throws, no session stays
        // active.
        stop();
        HostService s = new HostService(lanPort, log, roomInfo, hostUuid);
        active = s;
        return s;
    }

    public static synchronized void stop() {
        HostService s = active;
        // Cleared before closing anything, so the owner-operator rule ends at once.
        active = null;
        if (s != null) {
            s.stopped = true;
            s.signaling.close();
            if (s.announcer != null) s.announcer.close();
            for (UdpConnection c : s.connections) {
                c.close();
            }
        }
    }

    public String code() {
        return code;
    }

    /** Whether this room is also listed in the public server browser. */
    public boolean isPublic() {
        return announcer != null;
    }

    public Stun.Result natInfo() {
        return natInfo;
    }

    public int modCount() {
        return manifest.mods().size();
    }

    public int connectionCount() {
        int n = 0;
        for (UdpConnection c : connections) {
            if (!c.isClosed()) n++;
        }
        return n;
    }

    private void onSignal(String raw) {
        Protocol.Message m = Protocol.parse(raw);
        // Only 'J' messages start work, and seenTokens.add returns false for a token already seen,
        // so no second thread is started for it.
        if (m == null || m.kind() != 'J' || !seenTokens.add(m.token())) return;
        // handleJoin can block for STUN plus up to 30 s of punching, so it must not run on the
        // signaling callback.
        Thread t = new Thread(() -> handleJoin(m), "selmevex-host-join");
        t.setDaemon(true);
        t.start();
    }

    private void handleJoin(Protocol.Message m) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // STUN runs on the same socket the connection uses, so the advertised public address
            // maps to it.
            Stun.Result stun = Stun.discover(socket, Config.stunServers);
            InetSocketAddress local = Stun.localAddress(socket.getLocalPort());
            List<InetSocketAddress> candidates = new ArrayList<>();
            candidates.add(m.pub());
            if (m.local() != null) candidates.add(m.local());

            UdpConnection conn = new UdpConnection(socket, m.token(), candidates, this::onStream);
            conn.start();
            // Answer only once the connection is running, so the joiner's
            // first packets are not lost.
            signaling.publish(Protocol.accept(m.token(), stun.publicAddress(), local));

            if (!conn.awaitConnected(30_000)) {
                SelmeVexClient.LOG.info("Hole punching with {} failed: {}", m.pub(), conn.closeReason());
                log.accept(Lang.tr("host.punch_failed"));
                conn.close();
                return;
            }
            // Tracked only after connecting, and removed again when the connection closes.
            connections.add(conn);
            conn.setOnClose(() -> connections.remove(conn));
            // Hosting stopped while punching: stop() has already closed the connections it saw.
            if (stopped) {
                conn.close();
                return;
            }
            SelmeVexClient.LOG.info("Participant connected via P2P: {}", conn.peer());
        } catch (Exception e) {
            SelmeVexClient.LOG.warn("Host join handling failed", e);
            if (socket != null) socket.close();
        }
    }

    private void onStream(TunnelStream stream, byte service, String arg) {
        // Pipe and file transfer block, so each stream gets its own daemon thread.
        Thread t = new Thread(() -> serve(stream, service, arg), "selmevex-host-stream");
        t.setDaemon(true);
        t.start();
    }

    private void serve(TunnelStream stream, byte service, String arg) {
        try {
            // Any other service just closes the stream.
            switch (service) {
                case Protocol.SERVICE_GAME -> {
                    Socket s = new Socket();
                    // Bind to an ephemeral port on loopback first so we know the
                    // local port and can record which real peer it represents.
                    s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                    int localPort = s.getLocalPort();
                    // Only an IP peer address can be recorded.
                    if (stream.peer() instanceof InetSocketAddress real) {
                        RealAddresses.put(localPort, real);
                    }
                    try {
                        s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), lanPort), 10_000);
                    } catch (IOException e) {
                        // Drop the entry so a later connection reusing this port is not attributed
                        // to this peer.
                        RealAddresses.remove(localPort);
                        s.close();
                        throw e;
                    }
                    s.setTcpNoDelay(true);
                    // The game server sees this connection coming from loopback
                    // (port == localPort); ConnectionMixin translates that to the
                    // real peer. Clean up the lookup entry once the stream ends.
                    stream.pipe(s, () -> RealAddresses.remove(localPort));
                    // Returns past stream.close(): from here the pipe owns the stream and the
                    // socket.
                    return;
                }
                case Protocol.SERVICE_MANIFEST -> stream.output().write(
                        manifest.toJson().getBytes(StandardCharsets.UTF_8));
                case Protocol.SERVICE_FILE -> {
                    // The name is looked up only among scanned manifest entries, so only files
                    // listed from MODS_DIR are sent; an unknown name closes the stream with no
                    // data.
                    ModManifest.Entry e = manifest.find(arg);
                    if (e != null) {
                        try (InputStream in = Files.newInputStream(Config.MODS_DIR.resolve(e.file()))) {
                            in.transferTo(stream.output());
                        }
                    }
                }
                default -> { }
            }
        } catch (IOException e) {
            SelmeVexClient.LOG.warn("Host stream failed: {}", e.toString());
        }
        // Reached for MANIFEST, FILE, unknown services and after an IOException.
        stream.close();
    }
}
