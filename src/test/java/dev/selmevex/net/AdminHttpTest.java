package dev.selmevex.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class AdminHttpTest {
    @Test
    void sendsTheRequestAndReturnsStatusAndBody() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String seen = ex.getRequestMethod() + " " + ex.getRequestURI() + " host=" + ex.getRequestHeaders().getFirst("Host")
                    + " body=" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ex.sendResponseHeaders(418, 0); // no length: a chunked body
            try (OutputStream out = ex.getResponseBody()) {
                out.write(seen.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            AdminHttp.Response res = AdminHttp.request("http://127.0.0.1:" + port + "/base", List.of(), "POST",
                    "/api/v1/x?y=1", "{\"a\":\"ü\"}".getBytes(StandardCharsets.UTF_8));
            assertEquals(418, res.status());
            assertEquals("POST /base/api/v1/x?y=1 host=127.0.0.1:" + port + " body={\"a\":\"ü\"}", res.body());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aRefusedConnectionThrowsIOException() throws IOException {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        assertThrows(IOException.class, () -> AdminHttp.request("http://127.0.0.1:" + port, List.of(), "GET", "/", null));
    }
}
