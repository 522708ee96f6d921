package dev.selmevex.mods;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.selmevex.SelmeVexClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Mods currently installed in the game's {@code mods} folder together with
 * their SHA-256 hash and the Fabric mod id. Computed on the host and exchanged
 * over the tunnel.
 */
public record ModManifest(List<ModManifest.Entry> mods) {
    private static final Gson GSON = new Gson();

    /** One mod exactly as it sits in the game's {@code mods} folder. */
    public record Entry(String file, String sha256, long size, String modId) {
    }

    /** Fingerprint of a jar as of the given size and modification time. */
    private record Cached(long size, long modified, Entry entry) {
    }

    /** Jar path → fingerprint, invalidated by size/timestamp change. */
    private static final Map<Path, Cached> CACHE = new ConcurrentHashMap<>();

    /** Reads and fingerprints the mods directory (only jars). */
    public static ModManifest scan(Path modsDir) throws IOException {
        List<Entry> list = new ArrayList<>();
        if (!Files.isDirectory(modsDir)) {
            return new ModManifest(list);
        }
        // Non-recursive; only the glob "*.jar" in the top level.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path p : ds) {
                // Skips directories that happen to end in ".jar".
                if (!Files.isRegularFile(p)) {
                    continue;
                }
                long size = Files.size(p);
                long modified = Files.getLastModifiedTime(p).toMillis();
                Cached c = CACHE.get(p);
                // A rewrite that keeps both size and modification time reuses the stale hash and
                // mod id.
                if (c == null || c.size() != size || c.modified() != modified) {
                    c = new Cached(size, modified, new Entry(p.getFileName().toString(),
                            sha256(p), size, readModId(p)));
                    CACHE.put(p, c);
                }
                list.add(c.entry());
            }
        }
        return new ModManifest(list);
    }

    public Entry find(String fileName) {
        for (Entry e : mods) {
            if (e.file().equals(fileName)) {
                return e;
            }
        }
        return null;
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    /** Parses a manifest received from a peer, dropping entries with unsafe file names or no hash. */
    public static ModManifest fromJson(String json) {
        ModManifest m = GSON.fromJson(json, ModManifest.class);
        List<Entry> safe = new ArrayList<>();
        // A null parse result or a missing list yields an empty manifest, not an error.
        if (m != null && m.mods() != null) {
            for (Entry e : m.mods()) {
                if (e != null && isSafeFileName(e.file()) && e.sha256() != null) {
                    safe.add(e);
                }
            }
        }
        return new ModManifest(safe);
    }

    /** True for a plain {@code *.jar} file name with no path segments, no traversal, no control chars. */
    public static boolean isSafeFileName(String name) {
        // Names of 200 or more characters are rejected. So is any name containing "..", such as
        // "a..b.jar", even though it has no path separator.
        return name != null
                && name.endsWith(".jar")
                && name.length() < 200
                && !name.contains("/") && !name.contains("\\")
                && !name.contains("..")
                && !name.startsWith(".")
                && name.chars().noneMatch(c -> c < 0x20 || c == 0x3A /* ':' */);
    }

    public static String sha256(Path p) throws IOException {
        try (InputStream in = Files.newInputStream(p)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            // read returns -1 only at end of stream, so a zero-length read keeps looping.
            while ((n = in.read(buf)) >= 0) {
                md.update(buf, 0, n);
            }
            // 32 digest bytes become 64 lowercase hex characters.
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the mod id from {@code fabric.mod.json} inside the jar; null if unavailable. */
    static String readModId(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry e = zip.getEntry("fabric.mod.json");
            if (e == null) {
                return null;
            }
            try (InputStreamReader r = new InputStreamReader(zip.getInputStream(e), StandardCharsets.UTF_8)) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                // A non-string id makes getAsString throw, which the catch below turns into null.
                return o.has("id") ? o.get("id").getAsString() : null;
            }
        } catch (Exception ex) {
            SelmeVexClient.LOG.debug("Cannot read mod id from {}: {}", jar, ex.toString());
            return null;
        }
    }
}
