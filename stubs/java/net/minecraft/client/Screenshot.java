// Plain stand-in for the screenshot: an image of the window's size (nothing is rendered, so it is
// one plain sky colour).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Consumer;

public final class Screenshot {
    private Screenshot() {
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        NativeImage image = new NativeImage(target.width, target.height);
        for (int y = 0; y < target.height; y++) {
            for (int x = 0; x < target.width; x++) image.setPixel(x, y, 0xFF78A7FF);
        }
        callback.accept(image);
    }
}
