/*
 * Records whether the user accepted the privacy policy and terms, stored in a properties file in
 * the config directory and checked against VERSION. accepted reads the file once and caches the
 * answer. accept and revoke write or delete the file and set the cache directly. All three hold
 * the class lock, so reads and writes of the cache do not interleave. The class also loads the
 * bundled document text in the game's language.
 */
package dev.selmevex.client;

import dev.selmevex.Config;
import dev.selmevex.Lang;
import dev.selmevex.SelmeVexClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Properties;

import net.minecraft.client.Minecraft;

/** Tracks whether the user accepted the current Privacy Policy and Terms of Service. */
public final class Consent {

    public static final String SERVICE_NAME = "p2pshel";
    /** Consent version; a stored record with any other version counts as not accepted. */
    public static final int VERSION = 9;

    private static final Path FILE = Config.DIR.resolve("consent.properties");
    /**
     * Null means the file has not been read yet; after that it holds the answer for the rest of
     * the session.
     */
    private static Boolean cached;

    private Consent() {
    }

    public static synchronized boolean accepted() {
        if (cached == null) {
            // Set to false before the read, so a missing, unreadable or outdated file counts as
            // not accepted and is not read again.
            cached = false;
            if (Files.exists(FILE)) {
                Properties p = new Properties();
                try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                    p.load(r);
                    // Only an exact match counts; for example, a stored version of 8 against
                    // VERSION 9 gives false.
                    cached = Integer.toString(VERSION).equals(p.getProperty("version"));
                } catch (IOException e) {
                    SelmeVexClient.LOG.warn("Cannot read consent", e);
                }
            }
        }
        return cached;
    }

    public static synchronized void accept() {
        Properties p = new Properties();
        p.setProperty("version", Integer.toString(VERSION));
        p.setProperty("privacy", "agreed");
        p.setProperty("terms", "agreed");
        // An ISO-8601 timestamp with the local offset.
        p.setProperty("agreedAt", OffsetDateTime.now().toString());
        try {
            Files.createDirectories(Config.DIR);
            try (Writer w = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                p.store(w, SERVICE_NAME + " consent record");
            }
        } catch (IOException e) {
            SelmeVexClient.LOG.warn("Cannot save consent", e);
        }
        // Set even if saving failed, so acceptance holds for this session but is not remembered
        // after a restart.
        cached = true;
        BanStatus.checkAsync();
    }

    public static synchronized void revoke() {
        try {
            Files.deleteIfExists(FILE);
        } catch (IOException e) {
            SelmeVexClient.LOG.warn("Cannot delete consent", e);
        }
        // Cleared even if the delete failed, so the current session treats consent as withdrawn.
        cached = false;
    }

    /**
     * The documented legal text follows the player's language (ko → Korean, ja → Japanese, zh →
     * Chinese, otherwise English).
     */
    static String documentLanguage() {
        // Matches by prefix; for example, "ko_kr" gives "ko" and "zh_tw" gives "zh". Any other
        // code, or null, falls back to English.
        String code = Minecraft.getInstance().options.languageCode;
        if (code == null) return "en";
        if (code.startsWith("ko")) return "ko";
        if (code.startsWith("ja")) return "ja";
        if (code.startsWith("zh")) return "zh";
        return "en";
    }

    /** Returns the localized policy/terms text shown to users. */
    public static String document(String name) {
        try (InputStream in = Consent.class.getResourceAsStream(
                "/assets/selmevex/consent/" + documentLanguage() + "/" + name)) {
            // A missing resource returns a bracketed message in place of the text, so the screen
            // still has something to show.
            if (in == null) return "(" + Lang.tr("consent.doc_missing", name) + ")";
            // Normalize Windows CRLF line endings to LF.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r", "");
        } catch (IOException e) {
            return "(" + Lang.tr("consent.doc_error", e.getMessage()) + ")";
        }
    }
}
