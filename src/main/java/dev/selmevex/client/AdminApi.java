package dev.selmevex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.selmevex.Config;
import dev.selmevex.Lang;
import dev.selmevex.mods.ModManifest;
import dev.selmevex.net.AdminHttp;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/** Talks to the admin server's {@code /api/v1} endpoints, resolving it through the configured DoH servers. */
public final class AdminApi {
    /** Ban-check result. The appeal fields are only filled when {@code banned} is true. */
    public record BanResult(boolean banned, String reason, Instant expiresAt,
                            String appealStatus, String appealNote) {
        static BanResult notBanned() {
            return new BanResult(false, null, null, null, null);
        }
    }

    private AdminApi() {}

    /** Checks the admin server for a ban on the player's name/UUID/HWIDs. Throws on network problems. */
    public static BanResult checkBan(String name, UUID uuid) throws IOException {
        return checkBan(name, uuid, List.of());
    }

    public static BanResult checkBan(String name, UUID uuid, List<String> hwids)
            throws IOException {
        // Only the first two hardware ids are sent; later ones are ignored. hwids must not be
        // null. The UUID's hex digits and dashes need no URL encoding, unlike the name.
        String q = "/api/v1/bans/check?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
                + (uuid != null ? "&uuid=" + uuid : "")
                // Up to two hardware ids are sent along.
                + (hwids.size() > 0 ? "&hwid=" + URLEncoder.encode(hwids.get(0), StandardCharsets.UTF_8) : "")
                + (hwids.size() > 1 ? "&hwid2=" + URLEncoder.encode(hwids.get(1), StandardCharsets.UTF_8) : "");
        AdminHttp.Response res = AdminHttp.request(Config.adminUrl, Config.dohServers, "GET", q, null);
        if (res.status() != 200) {
            throw new IOException(Lang.tr("error.admin_http", res.status()));
        }
        JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
        // A missing "banned" field counts as not banned.
        if (o.has("banned") && o.get("banned").getAsBoolean()) {
            String reason = o.has("reason") ? o.get("reason").getAsString() : null;
            // A missing or JSON-null expiresAt means permanent. A malformed value throws
            // DateTimeParseException, which is not an IOException.
            Instant expires = o.has("expiresAt") && !o.get("expiresAt").isJsonNull()
                    ? Instant.parse(o.get("expiresAt").getAsString()) : null;
            String appealStatus = null;
            String appealNote = null;
            if (o.has("appeal") && o.get("appeal").isJsonObject()) {
                JsonObject a = o.getAsJsonObject("appeal");
                appealStatus = a.get("status").getAsString(); // pending | rejected
                // A missing note becomes "" rather than null, so a rejection can be shown without
                // a null check.
                appealNote = a.has("note") ? a.get("note").getAsString() : "";
            }
            return new BanResult(true, reason, expires, appealStatus, appealNote);
        }
        return BanResult.notBanned();
    }

    /**
     * Files an appeal. Completes silently on success; throws with a localized message on a known
     * rejection (too short, not banned, already pending, rate limited) — callers show the exception message.
     */
    public static void submitAppeal(String name, UUID uuid, List<String> hwids,
                                    String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        if (uuid != null) {
            body.addProperty("uuid", uuid.toString());
        }
        if (hwids.size() > 0) {
            body.addProperty("hwid", hwids.get(0));
        }
        if (hwids.size() > 1) {
            body.addProperty("hwid2", hwids.get(1));
        }
        body.addProperty("message", message);
        AdminHttp.Response res = AdminHttp.request(Config.adminUrl, Config.dohServers, "POST", "/api/v1/appeals",
                body.toString().getBytes(StandardCharsets.UTF_8));
        // Each known rejection maps to its own localized message. Any other status, including
        // other 2xx codes, is reported as a generic admin HTTP error.
        switch (res.status()) {
            case 201:
                return;
            case 400:
                throw new IOException(Lang.tr("appeal.too_short"));
            case 404:
                throw new IOException(Lang.tr("appeal.not_banned"));
            case 409:
                throw new IOException(Lang.tr("appeal.already_pending"));
            case 429:
                throw new IOException(Lang.tr("appeal.rate_limited"));
            default:
                throw new IOException(Lang.tr("error.admin_http", res.status()));
        }
    }

    /** A local mod present on disk that is on the global ban list. */
    public record BannedMod(String file, String reason) {}

    /**
     * Checks the scanned mods against the global mod ban. A 404 answer yields an empty list;
     * other failures throw and the caller decides whether to let the player through.
     */
    public static List<BannedMod> checkMods(List<ModManifest.Entry> mods)
            throws IOException {
        JsonArray arr = new JsonArray();
        for (ModManifest.Entry e : mods) {
            JsonObject o = new JsonObject();
            o.addProperty("file", e.file());
            o.addProperty("sha256", e.sha256());
            // modId is left out of the entry entirely when unknown rather than sent as null.
            if (e.modId() != null) {
                o.addProperty("modId", e.modId());
            }
            arr.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("mods", arr);
        AdminHttp.Response res = AdminHttp.request(Config.adminUrl, Config.dohServers, "POST",
                "/api/v1/mods/check", body.toString().getBytes(StandardCharsets.UTF_8));
        // A server without this endpoint therefore lets every mod through.
        if (res.status() == 404) {
            return List.of(); // endpoint not available
        }
        if (res.status() != 200) {
            throw new IOException(Lang.tr("error.admin_http", res.status()));
        }
        List<BannedMod> out = new ArrayList<>();
        // A 200 answer must carry a "banned" array; a missing array fails here.
        for (JsonElement e : JsonParser.parseString(res.body()).getAsJsonObject()
                .getAsJsonArray("banned")) {
            JsonObject o = e.getAsJsonObject();
            out.add(new BannedMod(o.get("file").getAsString(),
                    o.has("reason") ? o.get("reason").getAsString() : ""));
        }
        return out;
    }

    /** Human list for the join refusal: "cheatmod.jar (x-ray), flyhack.jar". */
    public static String describe(List<BannedMod> mods) {
        StringBuilder sb = new StringBuilder();
        for (BannedMod m : mods) {
            // The separator is written before every entry except the first, so there is no
            // trailing comma.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(m.file());
            if (!m.reason().isBlank()) {
                sb.append(" (").append(m.reason()).append(')');
            }
        }
        return sb.toString();
    }

    /** A player as sent to the admin server (name + optional UUID). */
    public record Player(String name, UUID uuid) {}

    /** A fresh challenge: the server id plus its rendered PNG. */
    public record Captcha(String id, byte[] png) {}

    /**
     * The wrong captcha answer was submitted. Lets the report screen fetch a new challenge
     * instead of leaving a stale one on screen.
     */
    public static final class CaptchaFailedException extends IOException {
        public CaptchaFailedException() {
            // The message is localized when the exception is created, so callers can show
            // getMessage() directly.
            super(Lang.tr("report.captcha_wrong"));
        }
    }

    /** Fetches a captcha challenge (PNG bytes + server id) from the admin server. */
    public static Captcha captcha() throws IOException {
        AdminHttp.Response res = AdminHttp.request(Config.adminUrl, Config.dohServers, "GET", "/api/v1/captcha", null);
        if (res.status() != 200) {
            throw new IOException(Lang.tr("error.admin_http", res.status()));
        }
        JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
        return new Captcha(o.get("id").getAsString(),
                Base64.getDecoder().decode(o.get("image").getAsString()));
    }

    /**
     * Submits a report together with the captcha answer. Returns the new report's id.
     * Throws {@link CaptchaFailedException} when the answer was wrong, a plain
     * {@link IOException} otherwise (e.g. rate limited).
     */
    public static int submitReport(Player reporter, Player target, String kind, String reason,
                                   byte[] screenshotPng, List<ChatLog.Entry> chat,
                                   String modVersion, String captchaId, String captchaAnswer)
            throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("captchaId", captchaId);
        body.addProperty("captchaAnswer", captchaAnswer);
        body.add("reporter", player(reporter));
        body.add("target", player(target));
        body.addProperty("kind", kind);
        body.addProperty("reason", reason);
        body.addProperty("modVersion", modVersion);
        if (screenshotPng != null) {
            body.addProperty("screenshot", Base64.getEncoder().encodeToString(screenshotPng));
        }
        JsonArray arr = new JsonArray();
        // A null chat list still sends an empty "chat" array, so the field is always present.
        if (chat != null) {
            for (ChatLog.Entry e : chat) {
                JsonObject c = new JsonObject();
                c.addProperty("time", e.time().toString());
                c.addProperty("sender", e.sender());
                c.addProperty("text", e.text());
                arr.add(c);
            }
        }
        body.add("chat", arr);
        AdminHttp.Response res = AdminHttp.request(Config.adminUrl, Config.dohServers, "POST", "/api/v1/reports",
                body.toString().getBytes(StandardCharsets.UTF_8));
        // Rate limiting is checked first. Among 400 answers, only those whose body mentions
        // captcha_failed become CaptchaFailedException; other 400s fall through to the generic
        // report error.
        if (res.status() == 429) {
            throw new IOException(Lang.tr("error.report_rate"));
        }
        if (res.status() == 400 && res.body().contains("captcha_failed")) {
            throw new CaptchaFailedException();
        }
        if (res.status() != 201) {
            throw new IOException(Lang.tr("error.report_failed", res.status()));
        }
        // The new report id is read from the 201 body, which must contain a numeric "id".
        return JsonParser.parseString(res.body()).getAsJsonObject().get("id").getAsInt();
    }

    private static JsonObject player(Player p) {
        JsonObject o = new JsonObject();
        o.addProperty("name", p.name());
        // A null UUID leaves the field out, so the server gets the name only.
        if (p.uuid() != null) {
            o.addProperty("uuid", p.uuid().toString());
        }
        return o;
    }
}
