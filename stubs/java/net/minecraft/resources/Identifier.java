// Plain stand-in for the game's resource id, "namespace:path".
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        // A leading colon throws here; the game uses minecraft then.
        Identifier r = colon < 0 ? new Identifier("minecraft", id)
                : new Identifier(id.substring(0, colon), id.substring(colon + 1));
        if (!r.namespace.matches("[a-z0-9_.-]+") || !r.path.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in identifier: " + id);
        }
        return r;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
