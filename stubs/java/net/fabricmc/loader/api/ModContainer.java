// Plain stand-in for Fabric Loader's mod container: id, version and the paths the mod was loaded from.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

public record ModContainer(String id, String version, List<Path> paths, JsonObject json) {
    public Metadata getMetadata() {
        return new Metadata(version);
    }

    public Origin getOrigin() {
        return new Origin(paths);
    }

    public record Metadata(String version) {
        public Version getVersion() {
            return new Version(version);
        }
    }

    public record Version(String version) {
        public String getFriendlyString() {
            return version;
        }
    }

    public record Origin(List<Path> paths) {
        public List<Path> getPaths() {
            return paths;
        }
    }
}
