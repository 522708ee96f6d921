// Plain stand-in for the game's translations: the lang files of every loaded mod (and the game) on
// the classpath, English first, then the chosen language over it. An unknown key stays the key.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;

public final class I18n {
    private static Map<String, String> table;
    private static String loaded;

    private I18n() {
    }

    public static String get(String key, Object... args) {
        String format = table().getOrDefault(key, key);
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    public static boolean exists(String key) {
        return table().containsKey(key);
    }

    /**
     * The game builds this table from resource packs when resources reload, while this stub reads
     * lang files straight off the classpath and rebuilds whenever the language code differs from
     * the last load.
     */
    private static synchronized Map<String, String> table() {
        Minecraft mc = Minecraft.getInstance();
        String lang = mc == null ? "en_us" : mc.options.languageCode;
        if (table != null && lang.equals(loaded)) return table;
        Map<String, String> t = new HashMap<>();
        for (String name : new String[] {"en_us", lang}) {
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                try {
                    Enumeration<URL> files = I18n.class.getClassLoader()
                            .getResources("assets/" + mod.id() + "/lang/" + name + ".json");
                    while (files.hasMoreElements()) {
                        try (InputStreamReader r = new InputStreamReader(files.nextElement().openStream(),
                                StandardCharsets.UTF_8)) {
                            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                                t.put(e.getKey(), e.getValue().getAsString());
                            }
                        }
                    }
                } catch (IOException e) {
                    // a missing or unreadable lang file leaves its keys untranslated
                }
            }
        }
        table = t;
        loaded = lang;
        return t;
    }
}
