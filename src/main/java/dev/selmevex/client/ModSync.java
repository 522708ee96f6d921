package dev.selmevex.client;

import dev.selmevex.Config;
import dev.selmevex.Lang;
import dev.selmevex.SelmeVexClient;
import dev.selmevex.mods.ModManifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** Plans and downloads the host ↔ client modpack synchronization. */
public final class ModSync {

    public static final Path STAGING = Config.DIR.resolve("staging");

    private ModSync() {
    }

    public record Plan(List<ModManifest.Entry> download, List<Path> disable) {
        public boolean isEmpty() {
            // Disable entries are only added alongside a download, so a plan with no downloads has
            // nothing to do.
            return download.isEmpty();
        }

        public long totalBytes() {
            long t = 0;
            for (ModManifest.Entry e : download) t += e.size();
            return t;
        }
    }

    /**
     * Diff the local state against the host manifest. A host mod is missing when its content hash is
     * not present among the client's jars. Every local jar whose modid or file name matches a missing
     * host mod is scheduled to be disabled (renamed *.disabled).
     */
    public static Plan plan(ModManifest host) throws IOException {
        ModManifest local = ModManifest.scan(Config.MODS_DIR);
        Set<String> localHashes = new HashSet<>();
        // Hashes are lower-cased on both sides, so the match ignores hex case.
        for (ModManifest.Entry e : local.mods()) localHashes.add(e.sha256().toLowerCase());

        List<ModManifest.Entry> download = new ArrayList<>();
        // A Set lists a local jar only once, even when several host mods match it.
        Set<Path> disable = new HashSet<>();

        for (ModManifest.Entry h : host.mods()) {
            // Skip the tunnel mod itself, and anything we already have by content hash.
            if (SelmeVexClient.MOD_ID.equals(h.modId()) || localHashes.contains(h.sha256().toLowerCase())) continue;

            download.add(h);

            // Disable any local jar sharing the host mod's modid or file name.
            for (ModManifest.Entry l : local.mods()) {
                // A host entry with no modid can only match a local jar by file name.
                boolean sameId = h.modId() != null && h.modId().equals(l.modId());
                boolean sameName = h.file().equals(l.file());
                if (sameId || sameName) disable.add(Config.MODS_DIR.resolve(l.file()));
            }
        }
        return new Plan(download, new ArrayList<>(disable));
    }

    /** Downloads all missing mods into the staging directory and returns the file operations to apply. */
    public static List<String> downloadAll(ClientTunnel tunnel, Plan plan, Consumer<String> status) throws IOException {
        Files.createDirectories(STAGING);
        List<String> ops = new ArrayList<>();
        for (Path p : plan.disable()) {
            // Op lines are "MOVE<TAB>source<TAB>target". Disabling appends ".disabled" to the
            // jar's own path.
            ops.add("MOVE\t" + p + "\t" + p + ".disabled");
        }
        int i = 0;
        for (ModManifest.Entry e : plan.download()) {
            i++;
            final int index = i;
            // Host-supplied names must stay inside the target directories and the op line format.
            if (!isPlainFileName(e.file())) {
                throw new IOException("Invalid mod file name: " + e.file());
            }
            Path staged = STAGING.resolve(e.file());
            // Files land only in STAGING here; nothing under MODS_DIR changes until the returned
            // ops are applied.
            tunnel.download(e, staged, done ->
                    status.accept(Lang.tr("mods.downloading", index, plan.download().size(), e.file(), percent(done, e.size()) + "%")));
            ops.add("MOVE\t" + staged + "\t" + Config.MODS_DIR.resolve(e.file()));
        }
        return ops;
    }

    private static boolean isPlainFileName(String name) {
        // This rejects path separators, drive colons, and control characters such as tab and
        // newline, which would break the op line format.
        return !name.equals(".") && !name.equals("..")
                && name.chars().noneMatch(c -> c == '/' || c == '\\' || c == ':' || c < 0x20);
    }

    private static long percent(long done, long total) {
        // For example, 512 of 2048 bytes gives 25. A size of zero or less reports 100, and the
        // result never goes above 100.
        return total <= 0 ? 100 : Math.min(100, done * 100 / total);
    }

    public static String formatSize(long bytes) {
        // For example, 1572864 bytes gives "1.5 MB" and 1536 bytes gives "2 KB". The default
        // locale decides the decimal separator.
        if (bytes >= 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.0f KB", bytes / 1024.0);
    }
}
