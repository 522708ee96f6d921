/*
 * Sends one HTTP/1.1 request per call over a fresh socket. The host comes from the base URL, its
 * address comes from SecureDns, and the socket connects with a timeout. For https the connected
 * socket is wrapped in TLS before the request head and optional body are written. The response is
 * read as a status line, headers, then a body framed by chunking, by Content-Length, or by the
 * server closing the connection. Connection: close in every request makes that last case end, and
 * the finally block closes the socket on both success and failure.
 */
package dev.selmevex.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP/1.1 requests to the admin backend. The base URL's host is resolved with
 * {@link SecureDns} (a literal IPv4 passes straight through) and the request goes to that
 * address with the original Host header; https is layered over the same socket with the host
 * name, for SNI and the certificate check.
 */
public final class AdminHttp {

	/**
	 * The body is decoded as UTF-8 whatever charset the server names.
	 */
	public record Response(int status, String body) { }

	private static final int DEFAULT_TIMEOUT_MS = 10_000;

	private AdminHttp() { }

	public static Response request(String baseUrl, List<String> dohServers, String method, String path,
			byte[] body) throws IOException {
		// The ten-second default bounds the connect and each single read.
		return request(baseUrl, dohServers, method, path, body, DEFAULT_TIMEOUT_MS);
	}

	/** Sends the body (if any) as UTF-8 JSON. Network failures and timeouts throw IOException. */
	public static Response request(String baseUrl, List<String> dohServers, String method, String path,
			byte[] body, int timeoutMs) throws IOException {
		URI uri;
		try {
			uri = URI.create(baseUrl);
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad admin URL: " + baseUrl, e);
		}
		String host = uri.getHost();
		if (host == null) throw new IOException("Bad admin URL: " + baseUrl);
		boolean https = "https".equalsIgnoreCase(uri.getScheme());
		int port = uri.getPort() > 0 ? uri.getPort() : https ? 443 : 80;
		InetAddress address = SecureDns.resolve(host, dohServers);

		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address, port), timeoutMs);
			// The read timeout applies to each blocking read, not to the whole response.
			socket.setSoTimeout(timeoutMs);
			// The TLS socket is created with autoClose, and it replaces the plain one in the
			// variable, so the finally block closes both layers.
			if (https) socket = tls(socket, host, port);
			// The request target is the base URL's raw path followed by path: base ".../base" with
			// "/api/v1/x?y=1" gives "/base/api/v1/x?y=1". Host carries ":port" only when the URL
			// named a port.
			StringBuilder head = new StringBuilder()
					.append(method).append(' ').append(uri.getRawPath() == null ? "" : uri.getRawPath()).append(path)
					.append(" HTTP/1.1\r\nHost: ").append(host)
					.append(uri.getPort() > 0 ? ":" + port : "")
					.append("\r\nUser-Agent: selmevex\r\nAccept: application/json\r\nConnection: close\r\n");
			if (body != null) {
				head.append("Content-Type: application/json; charset=utf-8\r\nContent-Length: ")
						.append(body.length).append("\r\n");
			}
			head.append("\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			// The body is written as given; the caller has already encoded it.
			if (body != null) out.write(body);
			out.flush();
			return readResponse(new BufferedInputStream(socket.getInputStream()), method);
		} finally {
			socket.close();
		}
	}

	private static Socket tls(Socket plain, String host, int port) throws IOException {
		SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
				.createSocket(plain, host, port, true);
		SSLParameters params = ssl.getSSLParameters();
		// HTTPS endpoint identification makes the handshake check that the certificate names the
		// host.
		params.setEndpointIdentificationAlgorithm("HTTPS");
		// An IP literal carries no SNI name.
		if (!host.matches("[\\d.]+") && !host.contains(":")) params.setServerNames(List.of(new SNIHostName(host)));
		ssl.setSSLParameters(params);
		ssl.startHandshake();
		return ssl;
	}

	private static Response readResponse(InputStream in, String method) throws IOException {
		String statusLine = line(in);
		// At most three parts, so a reason phrase with spaces stays whole: "HTTP/1.1 404 Not
		// Found" gives code 404.
		String[] parts = statusLine.split(" ", 3);
		if (parts.length < 2 || !parts[0].startsWith("HTTP/")) throw new IOException("Bad HTTP status line: " + statusLine);
		int status;
		try {
			status = Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			throw new IOException("Bad HTTP status line: " + statusLine, e);
		}
		long length = -1;
		boolean chunked = false;
		// Header lines are read until the blank line; lines without a colon are skipped, and a
		// later Content-Length overrides an earlier one.
		for (String h = line(in); !h.isEmpty(); h = line(in)) {
			int colon = h.indexOf(':');
			if (colon < 0) continue;
			String name = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String value = h.substring(colon + 1).trim();
			if (name.equals("content-length")) length = Long.parseLong(value);
			if (name.equals("transfer-encoding") && value.toLowerCase(Locale.ROOT).contains("chunked")) chunked = true;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// HEAD, 204 and 304 carry no body even when they send length headers, so nothing more is
		// read.
		if (method.equals("HEAD") || status == 204 || status == 304) {
			// no body
		} else if (chunked) {
			// Each chunk is a hex size line, the data, then a CRLF that line() consumes; a size of
			// 0 ends the loop.
			for (long size = chunkSize(line(in)); size > 0; size = chunkSize(line(in))) {
				copy(in, body, size);
				line(in);
			}
		} else if (length >= 0) {
			copy(in, body, length);
		} else {
			// With neither chunking nor a length, everything up to the server's close is the body.
			in.transferTo(body);
		}
		return new Response(status, body.toString(StandardCharsets.UTF_8));
	}

	private static long chunkSize(String line) throws IOException {
		try {
			// Chunk extensions after ';' are dropped: "1a;x=y" gives 26.
			return Long.parseLong(line.split(";", 2)[0].trim(), 16);
		} catch (NumberFormatException e) {
			throw new IOException("Bad chunk size: " + line, e);
		}
	}

	private static void copy(InputStream in, ByteArrayOutputStream out, long n) throws IOException {
		byte[] buf = new byte[8192];
		while (n > 0) {
			// Reads at most one buffer at a time and no more than remains; a stream that ends
			// first throws rather than returning a short body.
			int r = in.read(buf, 0, (int) Math.min(buf.length, n));
			if (r < 0) throw new EOFException("HTTP body ended early");
			out.write(buf, 0, r);
			n -= r;
		}
	}

	/** One header line without its CRLF. */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		// A LF ends the line and a CR anywhere is dropped; ISO-8859-1 turns each byte into one
		// char.
		while ((c = in.read()) != '\n') {
			if (c < 0) throw new EOFException("Connection closed in the HTTP header");
			if (c != '\r') buf.write(c);
		}
		return buf.toString(StandardCharsets.ISO_8859_1);
	}
}
