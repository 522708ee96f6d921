// Plain stand-in for the texture manager: registered images by id.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    public void release(Identifier id) {
        // Only forgets the texture; the game also closes it.
        textures.remove(id);
    }

    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
