/*
 * Looks up translations under a fixed key prefix, returning the bare key when the lookup throws.
 */
package dev.selmevex;

import net.minecraft.client.resources.language.I18n;

public final class Lang {
    private Lang() {
    }

    public static String tr(String key, Object... args) {
        try {
            return I18n.get("p2pshel." + key, args);
        } catch (RuntimeException | LinkageError e) {
            return key;
        }
    }
}
