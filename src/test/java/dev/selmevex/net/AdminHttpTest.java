/*
 * Runs AdminHttp and SecureDns against JDK HTTP servers on the loopback address, each on a free
 * port. The first test echoes what the server saw, to check the request target, Host header and
 * UTF-8 body, and a chunked non-2xx reply. The second serves DNS-over-HTTPS from two local TLS
 * servers with a freshly generated self-signed key. The first of those servers answers with HTML,
 * and resolution must fall through to the second. The last test checks that a port nobody listens
 * on gives an IOException.
 */
package dev.selmevex.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class AdminHttpTest {
    @Test
    void sendsTheRequestAndReturnsStatusAndBody() throws IOException {
        // Port 0 lets the system pick a free port, read back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Echoing everything into the body lets one assertion cover method, target, Host and
            // body.
            String seen = ex.getRequestMethod() + " " + ex.getRequestURI() + " host=" + ex.getRequestHeaders().getFirst("Host")
                    + " body=" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A length of 0 makes the JDK server send the body chunked, and 418 checks that a
            // non-2xx status still comes back as a Response.
            ex.sendResponseHeaders(418, 0); // no length: a chunked body
            try (OutputStream out = ex.getResponseBody()) {
                out.write(seen.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            // The base path "/base" must prefix the request path, and "ü" checks multi-byte UTF-8
            // on the way out and back.
            AdminHttp.Response res = AdminHttp.request("http://127.0.0.1:" + port + "/base", List.of(), "POST",
                    "/api/v1/x?y=1", "{\"a\":\"ü\"}".getBytes(StandardCharsets.UTF_8));
            assertEquals(418, res.status());
            assertEquals("POST /base/api/v1/x?y=1 host=127.0.0.1:" + port + " body={\"a\":\"ü\"}", res.body());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aResolverThatAnswersWithNoDohJsonIsPassedOverForTheNext() throws Exception {
        Path keys = Files.createTempDirectory("doh").resolve("keys.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keys.toString(), "-storepass", "secret", "-keyalg", "EC", "-alias", "doh",
                "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // One key store serves as both key and trust material, so the client trusts the server's
        // self-signed certificate.
        KeyStore store = KeyStore.getInstance(keys.toFile(), "secret".toCharArray());
        KeyManagerFactory km = KeyManagerFactory.getInstance("PKIX");
        km.init(store, "secret".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
        tm.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        List<HttpsServer> servers = new ArrayList<>();
        List<String> resolvers = new ArrayList<>();
        // The first server's HTML must be passed over; the second's JSON holds a single type 1
        // answer with the expected address.
        for (String answer : List.of("<html>busy</html>", "{\"Answer\":[{\"type\":1,\"data\":\"192.0.2.7\",\"TTL\":300}]}")) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/dns-query", ex -> {
                byte[] b = answer.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            server.start();
            servers.add(server);
            resolvers.add("127.0.0.1:" + server.getAddress().getPort());
        }
        // The process-wide default is restored in finally, so other tests keep the normal TLS
        // context.
        SSLContext before = SSLContext.getDefault();
        SSLContext.setDefault(tls);
        // SecureDns's client takes the default TLS context when its class loads, so it is loaded anew.
        URL classes = SecureDns.class.getProtectionDomain().getCodeSource().getLocation();
        URL gson = JsonParser.class.getProtectionDomain().getCodeSource().getLocation();
        // The platform loader as parent means SecureDns and Gson load fresh from this loader, with
        // new static state built under the test's TLS context; the method is therefore called by
        // reflection.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes, gson}, ClassLoader.getPlatformClassLoader())) {
            assertEquals(InetAddress.getByName("192.0.2.7"), loader.loadClass(SecureDns.class.getName())
                    .getMethod("resolve", String.class, List.class).invoke(null, "admin.example", resolvers));
        } finally {
            SSLContext.setDefault(before);
            servers.forEach(s -> s.stop(0));
        }
    }

    @Test
    void aRefusedConnectionThrowsIOException() throws IOException {
        int port;
        // The socket is bound to get a free port and then closed, so nothing listens there when
        // the request connects.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // A GET with a null body sends no Content-Type or Content-Length.
        assertThrows(IOException.class, () -> AdminHttp.request("http://127.0.0.1:" + port, List.of(), "GET", "/", null));
    }
}
