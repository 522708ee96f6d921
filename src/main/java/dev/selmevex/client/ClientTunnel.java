/*
 * Joins a room as the client and keeps the resulting UDP tunnel open for later requests. connect
 * finds this machine's public address through STUN and publishes a join with a fresh token on the
 * room's signaling topic. It waits for the matching accept, then dials the host's public address
 * and, if the host gave one, its local address until the link is up. A static field holds the
 * single live tunnel, so a new connect or closeActive shuts down the previous one. Once connected,
 * fetchManifest and download open short request streams. startProxy opens a loopback port and
 * carries each of its connections on a game stream; closing the UDP connection also closes that
 * port.
 */
package dev.selmevex.client;

import dev.selmevex.Config;
import dev.selmevex.Lang;
import dev.selmevex.SelmeVexClient;
import dev.selmevex.mods.ModManifest;
import dev.selmevex.net.Protocol;
import dev.selmevex.net.Signaling;
import dev.selmevex.net.Stun;
import dev.selmevex.net.TunnelStream;
import dev.selmevex.net.UdpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

/**
 * Client end of the tunnel: connects to the host by room code, fetches the manifest/files, and runs
 * the loopback TCP proxy that forwards Minecraft's game connection over the tunnel.
 */
public final class ClientTunnel {

    /**
     * Set only by connect and cleared by closeActive; volatile so the proxy thread's check of
     * active == this sees writes made on other threads.
     */
    private static volatile ClientTunnel active;

    private final UdpConnection conn;
    /**
     * Null until startProxy runs; closeProxy checks for null, so closing a tunnel that never
     * proxied is fine.
     */
    private ServerSocket proxy;

    private ClientTunnel(UdpConnection conn) {
        this.conn = conn;
    }

    /** Joins a room as the client. Blocks — call off the render thread. */
    public static ClientTunnel connect(String code, Consumer<String> status)
            throws IOException, InterruptedException {
        // Shuts down any earlier tunnel before a new one is built, so at most one stays referenced
        // by active.
        closeActive();
        // Port 0 lets the OS choose. The same socket serves STUN and the tunnel, so the public
        // address STUN reports is the one the host will dial.
        DatagramSocket sock = new DatagramSocket(0);
        try {
            status.accept(Lang.tr("tunnel.preparing"));
            Stun.Result stun = Stun.discover(sock, Config.stunServers);
            InetSocketAddress local = Stun.localAddress(sock.getLocalPort());
            SelmeVexClient.LOG.info("STUN public={} local={} symmetric={}", stun.publicAddress(), local, stun.symmetric());

            // The token marks this join attempt. The listener completes the future only for an 'A'
            // message with the same token, so accepts meant for other clients in the room are
            // ignored.
            long token = Protocol.newToken();
            CompletableFuture<Protocol.Message> accepted = new CompletableFuture<>();
            status.accept(Lang.tr("tunnel.finding", code));
            try (Signaling sig = new Signaling(Protocol.topic(code), msg -> {
                Protocol.Message m = Protocol.parse(msg);
                if (m != null && m.kind() == 'A' && m.token() == token) accepted.complete(m);
            })) {
                // Waits up to 10 seconds for the signaling channel before the join is published.
                sig.awaitOpen(10_000);
                sig.publish(Protocol.join(token, stun.publicAddress(), local));

                Protocol.Message a;
                try {
                    // Any exception here, whether the 20-second timeout, an interruption or a
                    // failed future, becomes the same host-no-response IOException.
                    a = accepted.get(20, TimeUnit.SECONDS);
                } catch (Exception e) {
                    throw new IOException(Lang.tr("tunnel.host_no_response"));
                }

                // The host's public address is tried first; its local address is added only when
                // the accept carried one.
                List<InetSocketAddress> candidates = new ArrayList<>();
                candidates.add(a.pub());
                if (a.local() != null) candidates.add(a.local());

                status.accept(Lang.tr("tunnel.connecting"));
                // The handler passed here closes each stream s it is given, without looking at
                // service or arg.
                UdpConnection conn = new UdpConnection(sock, token, candidates, (s, service, arg) -> s.close());
                conn.start();
                if (!conn.awaitConnected(30_000)) {
                    conn.close();
                    // STUN's symmetric flag picks which failure message the user sees.
                    throw new IOException(Lang.tr(stun.symmetric() ? "tunnel.failed_symmetric" : "tunnel.failed_firewall"));
                }
                ClientTunnel t = new ClientTunnel(conn);
                // When the connection closes for any reason, the proxy listener closes too, which
                // ends its accept loop.
                conn.setOnClose(t::closeProxy);
                active = t;
                return t;
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            sock.close();
            throw e;
        }
    }

    public static boolean isActive() {
        return active != null;
    }

    public static void closeActive() {
        ClientTunnel t = active;
        // The field is cleared before close runs, so a close callback that calls closeActive again
        // finds null and does nothing.
        active = null;
        if (t != null) t.close();
    }

    /** Fetches the host's modpack manifest. */
    public ModManifest fetchManifest() throws IOException {
        // Closing right after opening ends the request side, with an empty argument. The host's
        // reply is then read to end of stream.
        TunnelStream s = conn.openStream(Protocol.SERVICE_MANIFEST, "");
        s.close(); // request complete; response still flows in
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        s.input().transferTo(buf);
        // A dropped connection can also end the stream, so the bytes read are rejected instead of
        // being parsed as a partial manifest.
        if (conn.isClosed()) throw new IOException(Lang.tr("error.tunnel_closed", conn.closeReason()));
        return ModManifest.fromJson(buf.toString(StandardCharsets.UTF_8));
    }

    /** Downloads one mod file (verifies SHA-256) into dest. */
    public void download(ModManifest.Entry entry, Path dest, LongConsumer progress) throws IOException {
        TunnelStream s = conn.openStream(Protocol.SERVICE_FILE, entry.file());
        s.close();
        // Writes beside the target first, for example mod.jar becomes mod.jar.part, so dest only
        // ever holds a verified file.
        Path tmp = dest.resolveSibling(dest.getFileName() + ".part");
        long total = 0;
        try (InputStream in = s.input(); OutputStream out = Files.newOutputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                total += n;
                // Progress receives the running total of bytes, not the size of each chunk.
                progress.accept(total);
            }
        }
        if (conn.isClosed()) throw new IOException(Lang.tr("tunnel.download_closed", conn.closeReason()));
        String hash = ModManifest.sha256(tmp);
        // The hash comparison ignores case, so an upper-case hex digest in the manifest still
        // matches.
        if (!hash.equalsIgnoreCase(entry.sha256())) {
            Files.deleteIfExists(tmp);
            throw new IOException(Lang.tr("tunnel.hash_mismatch", entry.file()));
        }
        // Replaces any existing file at dest only after the hash matched.
        Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Starts a loopback proxy and returns its port. Each accepted connection is piped through a new
     * proxy stream; when a piped connection ends, this tunnel is closed if it is still the active one.
     */
    public int startProxy() throws IOException {
        // Backlog of 4, bound to loopback only, on a port the OS picks; that port is returned to
        // the caller.
        proxy = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                // Runs until the listener closes. accept then throws, and the catch below ends the
                // thread.
                while (!proxy.isClosed()) {
                    Socket s = proxy.accept();
                    s.setTcpNoDelay(true);
                    TunnelStream stream;
                    try {
                        stream = conn.openStream(Protocol.SERVICE_GAME, "");
                    } catch (IOException e) {
                        s.close(); // the tunnel is gone: end the game connection too
                        throw e;
                    }
                    // When a piped connection ends, the whole tunnel is closed, but only if this
                    // tunnel is still the active one, so a callback from a replaced tunnel cannot
                    // close its successor.
                    stream.pipe(s, () -> { if (active == this) closeActive(); });
                }
            } catch (IOException ignored) {
                // proxy or tunnel closed
            }
        }, "selmevex-proxy");
        // A daemon thread, so the listener alone does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return proxy.getLocalPort();
    }

    private void closeProxy() {
        ServerSocket p = proxy;
        if (p == null) return;
        try {
            p.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The proxy is closed first, so no new game connection is accepted while the connection shuts
     * down.
     */
    public void close() {
        closeProxy();
        conn.close();
    }
}
