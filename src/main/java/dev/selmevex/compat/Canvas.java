/*
 * Wraps one GuiGraphics and forwards each call to it unchanged; BaseScreen makes a new Canvas
 * around the frame's GuiGraphics on each render, so an instance is only valid for that frame. Text
 * comes in three overloads, String, Component and FormattedCharSequence, for the three forms the
 * game draws.
 */
package dev.selmevex.compat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * The drawing calls the mod's screens make, in one place like {@link Compat}, so a change in the
 * game's drawing API touches only this class. Textures and sprites are given as id strings.
 */
public final class Canvas {
    /**
     * Not owned: it belongs to the frame being rendered and must not be kept past it.
     */
    private final GuiGraphics g;

    public Canvas(GuiGraphics g) {
        this.g = g;
    }

    public void text(Font font, String text, int x, int y, int color) {
        g.drawString(font, text, x, y, color);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        g.drawString(font, text, x, y, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        g.drawString(font, text, x, y, color);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        g.drawCenteredString(font, text, x, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        g.drawCenteredString(font, text, x, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        g.drawCenteredString(font, text, x, y, color);
    }

    /**
     * fill takes two corners, while outline below takes a corner plus width and height.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.fill(x1, y1, x2, y2, color);
    }

    public void outline(int x, int y, int width, int height, int color) {
        g.renderOutline(x, y, width, height, color);
    }

    /**
     * Enable and disable come in pairs; drawing in between is clipped to the rectangle given by
     * its corners.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        g.enableScissor(x1, y1, x2, y2);
    }

    public void disableScissor() {
        g.disableScissor();
    }

    /**
     * u and v are the pixel offset inside the texture; textureWidth and textureHeight are the
     * whole texture's size, used to scale those offsets.
     */
    public void blit(String texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        // Identifier.parse reads a "namespace:path" string; an id without a namespace falls into
        // the game's own.
        g.blit(Identifier.parse(texture), x, y, u, v, width, height, textureWidth, textureHeight);
    }

    public void blitSprite(String sprite, int x, int y, int width, int height) {
        g.blitSprite(Identifier.parse(sprite), x, y, width, height);
    }
}
