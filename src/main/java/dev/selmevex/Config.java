/*
 * Loads, holds and saves the mod's settings as static fields backed by a properties file under the
 * config directory. load() seeds a Properties object with the current field values, overlays the
 * file if it exists (or writes those defaults if it does not), then parses the result back into
 * the fields. saveTags() writes the tag and visibility fields into the same Properties object that
 * load() created and rewrites the whole file, so load() must run first for the other keys to be
 * kept.
 */
package dev.selmevex;

import dev.selmevex.net.RoomTags;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;

/** Persisted settings stored in config/selmevex/selmevex.properties. */
public final class Config {
    /**
     * Config dir via Fabric when available; falls back to ./config.
     */
    public static final Path DIR = dir(() -> FabricLoader.getInstance().getConfigDir(), "config")
            .resolve("selmevex");

    /**
     * Game dir's mods folder via Fabric when available; ./mods otherwise.
     */
    public static final Path MODS_DIR = dir(() -> FabricLoader.getInstance().getGameDir(), ".")
            .resolve("mods");

    /**
     * The path comes through a Supplier so that FabricLoader.getInstance() is called inside the
     * try. A RuntimeException or a null result falls back to the relative path; only
     * RuntimeException is caught.
     */
    private static Path dir(Supplier<Path> fabricPath, String fallback) {
        try {
            Path p = fabricPath.get();
            if (p != null) return p;
        } catch (RuntimeException e) {
            // Fabric not available: use the fallback path instead.
        }
        return Path.of(fallback);
    }

    private Config() {
    }

    /** Default public STUN servers. */
    public static List<String> stunServers = List.of(
            "stun.l.google.com:19302",
            "stun1.l.google.com:19302",
            "stun2.l.google.com:19302"
    );

    /** Auto-accept mods setting. */
    public static boolean autoAcceptMods = false;

    /** Admin backend base URL. */
    public static String adminUrl = "http://admin.example:5007";

    /** DNS-over-HTTPS servers. */
    public static List<String> dohServers = List.of("1.1.1.1", "1.0.0.1");

    /** Saved room tags/visibility for the Host options screen. */
    public static List<String> hostTags = List.of();
    public static boolean hostPublic = false;

    /** Saved room-list filter tags. */
    public static List<String> filterTags = List.of();

    private static final Path FILE = DIR.resolve("selmevex.properties");
    /**
     * Replaced on every load(); saveTags() writes this instance back to disk.
     */
    private static Properties props = new Properties();

    public static void load() {
        Properties p = new Properties();
        // Stored before reading so that saveTags() later rewrites every key the file held,
        // including keys this method does not parse.
        props = p;
        // Current values act as defaults: a key missing from the file keeps the field's value, and
        // a new file gets exactly these three keys.
        p.setProperty("stunServers", String.join(",", stunServers));
        p.setProperty("autoAcceptMods", Boolean.toString(autoAcceptMods));
        p.setProperty("adminUrl", adminUrl);
        try {
            Files.createDirectories(DIR);
            if (Files.exists(FILE)) {
                try (Reader r = Files.newBufferedReader(FILE)) {
                    p.load(r);
                }
            } else {
                try (Writer w = Files.newBufferedWriter(FILE)) {
                    p.store(w, "P2P Connect settings. stunServers: comma separated host:port");
                }
            }
        } catch (IOException e) {
            // On I/O failure p still holds the seeded defaults, so the parsing below proceeds with
            // the current values.
            SelmeVexClient.LOG.warn("Failed to load config", e);
        }
        List<String> stun = new ArrayList<>();
        // Entries are trimmed and blanks dropped, so "a:1, ,b:2" gives [a:1, b:2]; if every entry
        // is blank the previous list stays.
        for (String s : p.getProperty("stunServers").split(",")) {
            if (!s.isBlank()) stun.add(s.trim());
        }
        if (!stun.isEmpty()) stunServers = stun;
        // parseBoolean returns true only for "true" in any case. The adminUrl assignment below
        // strips every trailing slash, so "x//" becomes "x".
        autoAcceptMods = Boolean.parseBoolean(p.getProperty("autoAcceptMods"));
        // -Dselmevex.adminUrl wins over the config file.
        adminUrl = System.getProperty("selmevex.adminUrl",
                p.getProperty("adminUrl", adminUrl)).replaceAll("/+$", "");
        // Each tag list is capped by its own RoomTags limit: one for a room's tags, another for
        // the filter.
        hostTags = RoomTags.parse(p.getProperty("hostTags"), RoomTags.MAX_PER_ROOM);
        filterTags = RoomTags.parse(p.getProperty("filterTags"), RoomTags.MAX_FILTER);
        hostPublic = Boolean.parseBoolean(p.getProperty("hostPublic"));
    }

    /** Persist the Host-options tag/visibility choice. */
    public static void saveTags() {
        // Only these three keys are updated; all others keep the values load() read.
        props.setProperty("hostTags", RoomTags.join(hostTags));
        props.setProperty("filterTags", RoomTags.join(filterTags));
        props.setProperty("hostPublic", Boolean.toString(hostPublic));
        try {
            Files.createDirectories(DIR);
            try (Writer w = Files.newBufferedWriter(FILE)) {
                props.store(w, "P2P Connect settings. stunServers: comma separated host:port");
            }
        } catch (IOException e) {
            SelmeVexClient.LOG.warn("Failed to save config", e);
        }
    }
}
