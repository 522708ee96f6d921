/*
 * Stand-in for the p2pshel admin backend, written from the mod's own calls (AdminApi, Lobby,
 * Signaling): the /api/v1 endpoints on 127.0.0.1, on the JDK's HTTP server.
 *
 *   java -cp ... stubs.AdminServer [PORT] [DATA_FILE]      (defaults: 5007, run/admin-data.json)
 *
 * DATA_FILE is JSON that an operator edits by hand; it is read again whenever it changes:
 *   "bans":    [{"name", "uuid", "hwid" (a hash the mod sends), "reason", "expiresAt" (ISO instant)}]
 *              a ban matches by name (any case), UUID or hardware id hash, and ends when it expires
 *   "modBans": [{"sha256" or "modId", "reason"}]
 *   "appeals": [{"name", "uuid", "message", "status", "note", "at"}], added by the server as
 *              "pending"; set "status" to "rejected" and a "note" to reject one
 * Reports are printed here and stored beside the data file in reports/: N.json, and N.png for a
 * screenshot. Rooms and signaling messages live in memory.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public final class AdminServer implements AutoCloseable {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final long ROOM_TTL_MS = 90_000;
    private static final int TOPIC_KEEP = 100;

    private final HttpServer http;
    private final Path dataFile;
    private final Path reportDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> rooms = new HashMap<>();
    private final Map<String, Topic> topics = new ConcurrentHashMap<>();
    private final Map<String, Deque<Long>> recent = new HashMap<>();
    private final AtomicInteger lastReport;
    private JsonObject data = new JsonObject();
    private String dataStamp = "";

    private record Reply(int status, JsonObject json) {
    }

    private static final class Topic {
        final List<String> messages = new ArrayList<>();
        long last;
    }

    private AdminServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile.toAbsolutePath();
        this.reportDir = this.dataFile.resolveSibling("reports");
        Files.createDirectories(reportDir);
        try (Stream<Path> files = Files.list(reportDir)) {
            lastReport = new AtomicInteger(files.map(p -> p.getFileName().toString())
                    .filter(n -> n.matches("\\d+\\.json"))
                    .mapToInt(n -> Integer.parseInt(n.substring(0, n.length() - 5))).max().orElse(0));
        }
        if (!Files.exists(this.dataFile)) {
            Files.writeString(this.dataFile, "{\n  \"bans\": [],\n  \"modBans\": [],\n  \"appeals\": []\n}\n");
        }
        data();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "admin-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public static void main(String[] args) throws Exception {
        AdminServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 5007,
                Path.of(args.length > 1 ? args[1] : "run/admin-data.json"));
        System.out.println("admin stand-in listening on http://127.0.0.1:" + s.port() + ", data file " + s.dataFile);
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        Thread.currentThread().join();
    }

    public static AdminServer start(int port, Path dataFile) throws IOException {
        return new AdminServer(port, dataFile);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The captchas not yet answered: id to code. */
    public Map<String, String> openCaptchas() {
        return Map.copyOf(captchas);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            JsonObject body = raw.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), body);
        } catch (RuntimeException e) {
            reply = error(400, "bad_request: " + e.getMessage());
        } catch (InterruptedException e) {
            reply = error(503, "stopping");
        } catch (IOException e) {
            reply = error(500, "io: " + e.getMessage());
        }
        byte[] out = reply.json().toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(String method, String path, Map<String, String> q, JsonObject body)
            throws IOException, InterruptedException {
        String[] p = path.replaceAll("/+$", "").split("/");
        if (p.length < 4 || !p[1].equals("api") || !p[2].equals("v1")) return error(404, "not_found");
        String route = method + " " + p[3] + (p.length > 4 ? "/*" : "");
        return switch (route) {
            case "GET bans/*" -> banCheck(q);
            case "POST appeals" -> appeal(body);
            case "POST mods/*" -> modsCheck(body);
            case "GET captcha" -> captcha();
            case "POST reports" -> report(body);
            case "POST rooms" -> announce(body);
            case "GET rooms" -> listRooms();
            case "DELETE rooms/*" -> removeRoom(p[4], body);
            case "POST signal/*" -> publish(p[4], body);
            case "GET signal/*" -> poll(p[4], q);
            default -> error(404, "not_found");
        };
    }

    // ------------------------------------------------------------ bans and appeals

    private Reply banCheck(Map<String, String> q) {
        JsonObject ban = findBan(q.get("name"), q.get("uuid"), List.of(q.getOrDefault("hwid", ""), q.getOrDefault("hwid2", "")));
        JsonObject out = new JsonObject();
        out.addProperty("banned", ban != null);
        if (ban != null) {
            if (str(ban, "reason") != null) out.addProperty("reason", str(ban, "reason"));
            if (str(ban, "expiresAt") != null) out.addProperty("expiresAt", Instant.parse(str(ban, "expiresAt")).toString());
            JsonObject appeal = latestAppeal(q.get("name"), q.get("uuid"));
            if (appeal != null) {
                JsonObject a = new JsonObject();
                a.addProperty("status", str(appeal, "status") != null ? str(appeal, "status") : "pending");
                if (str(appeal, "note") != null) a.addProperty("note", str(appeal, "note"));
                out.add("appeal", a);
            }
        }
        return new Reply(200, out);
    }

    private synchronized JsonObject findBan(String name, String uuid, List<String> hwids) {
        for (JsonElement e : array(data(), "bans")) {
            JsonObject b = e.getAsJsonObject();
            boolean match = name != null && name.equalsIgnoreCase(str(b, "name"))
                    || uuid != null && uuid.equalsIgnoreCase(str(b, "uuid"))
                    || str(b, "hwid") != null && hwids.stream().anyMatch(h -> h.equalsIgnoreCase(str(b, "hwid")));
            String expires = str(b, "expiresAt");
            if (match && (expires == null || Instant.parse(expires).isAfter(Instant.now()))) return b;
        }
        return null;
    }

    private synchronized JsonObject latestAppeal(String name, String uuid) {
        JsonObject found = null;
        for (JsonElement e : array(data(), "appeals")) {
            JsonObject a = e.getAsJsonObject();
            if (uuid != null && uuid.equalsIgnoreCase(str(a, "uuid")) || name != null && name.equalsIgnoreCase(str(a, "name"))) {
                found = a;
            }
        }
        return found;
    }

    private synchronized Reply appeal(JsonObject body) throws IOException {
        String name = str(body, "name");
        String uuid = str(body, "uuid");
        String message = str(body, "message");
        if (message == null || message.trim().length() < 5) return error(400, "message_too_short");
        if (findBan(name, uuid, List.of(String.valueOf(str(body, "hwid")), String.valueOf(str(body, "hwid2")))) == null) {
            return error(404, "not_banned");
        }
        JsonObject last = latestAppeal(name, uuid);
        if (last != null && "pending".equals(str(last, "status"))) return error(409, "appeal_pending");
        if (!allow("appeal " + (uuid != null ? uuid : name), 3, 3_600_000)) return error(429, "rate_limited");
        JsonObject a = new JsonObject();
        a.addProperty("name", name);
        a.addProperty("uuid", uuid);
        a.addProperty("message", message.trim());
        a.addProperty("status", "pending");
        a.addProperty("note", "");
        a.addProperty("at", Instant.now().toString());
        array(data, "appeals").add(a);
        Files.writeString(dataFile, GSON.toJson(data));
        dataStamp = stamp();
        System.out.println("[admin] appeal from " + name + ": " + message.trim());
        return new Reply(201, new JsonObject());
    }

    private synchronized Reply modsCheck(JsonObject body) {
        JsonArray banned = new JsonArray();
        for (JsonElement e : array(body, "mods")) {
            JsonObject m = e.getAsJsonObject();
            for (JsonElement be : array(data(), "modBans")) {
                JsonObject b = be.getAsJsonObject();
                boolean hash = str(b, "sha256") != null && str(b, "sha256").equalsIgnoreCase(str(m, "sha256"));
                boolean id = str(b, "modId") != null && str(b, "modId").equals(str(m, "modId"));
                if (hash || id) {
                    JsonObject o = new JsonObject();
                    o.addProperty("file", str(m, "file"));
                    if (str(b, "reason") != null) o.addProperty("reason", str(b, "reason"));
                    banned.add(o);
                    break;
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("banned", banned);
        return new Reply(200, out);
    }

    // ------------------------------------------------------------ captcha and reports

    private Reply captcha() {
        String code = Captcha.code(random);
        String id = UUID.randomUUID().toString();
        captchas.put(id, code);
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("image", Base64.getEncoder().encodeToString(Captcha.png(code, random)));
        return new Reply(200, out);
    }

    private Reply report(JsonObject body) throws IOException {
        String id = str(body, "captchaId");
        String answer = str(body, "captchaAnswer");
        String expected = id == null ? null : captchas.remove(id);
        if (expected == null || answer == null || !expected.equalsIgnoreCase(answer.trim())) {
            return error(400, "captcha_failed");
        }
        JsonObject reporter = body.getAsJsonObject("reporter");
        JsonObject target = body.getAsJsonObject("target");
        String who = str(reporter, "uuid") != null ? str(reporter, "uuid") : str(reporter, "name");
        synchronized (this) {
            if (!allow("report " + who, 5, 600_000)) return error(429, "rate_limited");
        }
        int n = lastReport.incrementAndGet();
        body.remove("captchaId");
        body.remove("captchaAnswer");
        String shot = str(body, "screenshot");
        body.remove("screenshot");
        String evidence;
        if (shot != null) {
            Path png = reportDir.resolve(n + ".png");
            Files.write(png, Base64.getDecoder().decode(shot));
            body.addProperty("screenshotFile", png.getFileName().toString());
            evidence = "screenshot " + png;
        } else {
            evidence = "chat log of " + array(body, "chat").size() + " line(s)";
        }
        body.addProperty("id", n);
        body.addProperty("receivedAt", Instant.now().toString());
        Files.writeString(reportDir.resolve(n + ".json"), GSON.toJson(body));
        System.out.println("[admin] report #" + n + " from " + str(reporter, "name") + " about " + str(target, "name")
                + " (" + str(body, "kind") + "): " + str(body, "reason") + "; " + evidence);
        JsonObject out = new JsonObject();
        out.addProperty("id", n);
        return new Reply(201, out);
    }

    // ------------------------------------------------------------ rooms

    private Reply announce(JsonObject body) {
        String code = str(body, "code");
        String secret = str(body, "secret");
        if (code == null || secret == null) return error(400, "code_and_secret_required");
        synchronized (rooms) {
            JsonObject old = rooms.get(code.toUpperCase(Locale.ROOT));
            if (old != null && fresh(old) && !secret.equals(str(old, "secret"))) return error(403, "code_taken");
            JsonObject room = body.deepCopy();
            room.addProperty("lastSeen", System.currentTimeMillis());
            rooms.put(code.toUpperCase(Locale.ROOT), room);
        }
        return new Reply(200, new JsonObject());
    }

    private Reply listRooms() {
        JsonArray list = new JsonArray();
        synchronized (rooms) {
            rooms.values().removeIf(r -> !fresh(r));
            for (JsonObject r : rooms.values()) {
                JsonObject shown = r.deepCopy();
                shown.remove("secret");
                shown.remove("uuid");
                shown.remove("lastSeen");
                list.add(shown);
            }
        }
        JsonObject out = new JsonObject();
        out.add("rooms", list);
        return new Reply(200, out);
    }

    private Reply removeRoom(String code, JsonObject body) {
        synchronized (rooms) {
            JsonObject old = rooms.get(code.toUpperCase(Locale.ROOT));
            if (old == null) return error(404, "no_such_room");
            if (!String.valueOf(str(old, "secret")).equals(str(body, "secret"))) return error(403, "wrong_secret");
            rooms.remove(code.toUpperCase(Locale.ROOT));
        }
        return new Reply(200, new JsonObject());
    }

    private static boolean fresh(JsonObject room) {
        return System.currentTimeMillis() - room.get("lastSeen").getAsLong() <= ROOM_TTL_MS;
    }

    // ------------------------------------------------------------ signaling

    private Reply publish(String topicName, JsonObject body) {
        String message = str(body, "message");
        if (message == null) return error(400, "message_required");
        Topic t = topics.computeIfAbsent(topicName, k -> new Topic());
        JsonObject out = new JsonObject();
        synchronized (t) {
            t.messages.add(message);
            if (t.messages.size() > TOPIC_KEEP) t.messages.remove(0);
            t.last++;
            t.notifyAll();
            out.addProperty("last", t.last);
        }
        return new Reply(200, out);
    }

    /** At once without "after"; else waits up to "wait" seconds for a message newer than "after". */
    private Reply poll(String topicName, Map<String, String> q) throws InterruptedException {
        Topic t = topics.computeIfAbsent(topicName, k -> new Topic());
        JsonArray messages = new JsonArray();
        JsonObject out = new JsonObject();
        synchronized (t) {
            if (q.containsKey("after")) {
                long after = Long.parseLong(q.get("after"));
                long deadline = System.currentTimeMillis() + Math.min(60, Long.parseLong(q.getOrDefault("wait", "0"))) * 1000;
                // Only a caller that is up to date waits; one past the newest position (this server
                // restarted) gets the newest position back at once.
                while (t.last == after && System.currentTimeMillis() < deadline) {
                    t.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
                long first = t.last - t.messages.size() + 1;
                for (int i = 0; i < t.messages.size(); i++) {
                    if (first + i <= after) continue;
                    JsonObject m = new JsonObject();
                    m.addProperty("message", t.messages.get(i));
                    messages.add(m);
                }
            }
            out.addProperty("last", t.last);
        }
        out.add("messages", messages);
        return new Reply(200, out);
    }

    // ------------------------------------------------------------ helpers

    /** The data file, read again when its time or size changed; a broken edit keeps the last good data. */
    private synchronized JsonObject data() {
        String stamp = stamp();
        if (!stamp.equals(dataStamp)) {
            dataStamp = stamp;
            try {
                data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                System.out.println("[admin] cannot read " + dataFile + ", keeping the last data: " + e.getMessage());
            }
        }
        return data;
    }

    private String stamp() {
        try {
            return Files.getLastModifiedTime(dataFile) + "/" + Files.size(dataFile);
        } catch (IOException e) {
            return "";
        }
    }

    /** Counts an action against at most max per window for the key; false past it. */
    private boolean allow(String key, int max, long windowMs) {
        long now = System.currentTimeMillis();
        Deque<Long> times = recent.computeIfAbsent(key, k -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() > windowMs) times.pollFirst();
        if (times.size() >= max) return false;
        times.addLast(now);
        return true;
    }

    private static JsonArray array(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Reply error(int status, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return new Reply(status, o);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }
}
