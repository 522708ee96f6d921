// Plain stand-in for the game renderer: the main frame buffer at the window's pixel size.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {
    private final RenderTarget target = new RenderTarget(854, 480);

    public RenderTarget mainRenderTarget() {
        return target;
    }
}
