// Plain stand-in for Fabric Loader: the game directory that the launcher sets, and the mods found
// through the fabric.mod.json files on the classpath, plus "minecraft" at the stand-in's version.
// The launcher applies the mixin configs the mods name (see stubs.MixinService).
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    /** The game version this stand-in plays. */
    public static final String GAME_VERSION = "1.21.11";
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private volatile Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {
        mods.put("minecraft", new ModContainer("minecraft", GAME_VERSION,
                List.of(origin(FabricLoader.class.getProtectionDomain().getCodeSource().getLocation())),
                new JsonObject()));
        try {
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                JsonObject json;
                try (InputStreamReader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(r).getAsJsonObject();
                }
                Path path = url.getProtocol().equals("jar")
                        ? origin(((JarURLConnection) url.openConnection()).getJarFileURL())
                        : origin(url).getParent();
                String id = json.get("id").getAsString();
                mods.put(id, new ModContainer(id, json.get("version").getAsString(), List.of(path), json));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path origin(URL url) {
        try {
            return Path.of(url.toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Set by the launcher from --gameDir before the mod starts; like the loader, makes its mods folder. */
    public void setGameDir(Path dir) throws IOException {
        gameDir = dir.toAbsolutePath();
        Files.createDirectories(gameDir.resolve("mods"));
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return mods.values();
    }

    /** The mixin configs named under "mixins" of each fabric.mod.json: a name, or an object's "config". */
    public List<String> getMixinConfigs() {
        List<String> out = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            if (!mod.json().has("mixins")) continue;
            for (JsonElement e : mod.json().getAsJsonArray("mixins")) {
                out.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            }
        }
        return out;
    }

    /** Creates the classes named under "entrypoints"/key of each fabric.mod.json. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            JsonObject entrypoints = mod.json().getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                try {
                    out.add(type.cast(Class.forName(e.getAsString(), true, FabricLoader.class.getClassLoader())
                            .getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Cannot create entrypoint " + e.getAsString(), ex);
                }
            }
        }
        return out;
    }
}
