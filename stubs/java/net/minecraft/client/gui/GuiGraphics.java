// Plain stand-in for the game's 2D drawing context. Nothing is rendered: text and images are
// recorded with their positions (clipped by the scissor), so the launcher can print what a screen
// shows. Filled rectangles and outlines carry nothing readable and are dropped.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** One drawn thing: text (image null) or an image of size w x h. */
    public record Drawn(String text, Identifier image, int x, int y, int w, int h) {
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public List<Drawn> drawn() {
        return drawn;
    }

    private void add(Drawn d) {
        int[] s = scissors.peek();
        if (s != null && (d.x() >= s[2] || d.y() >= s[3] || d.x() + Math.max(1, d.w()) <= s[0]
                || d.y() + Math.max(1, d.h()) <= s[1])) {
            return;
        }
        if (d.image() != null || !d.text().isEmpty()) drawn.add(d);
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        add(new Drawn(text, null, x, y, font.width(text), font.lineHeight));
    }

    public void drawString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x, y, color);
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text.text(), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, text.text(), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void disableScissor() {
        scissors.poll();
    }

    public void blit(Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        add(new Drawn("", texture, x, y, width, height));
    }

    public void blitSprite(Identifier sprite, int x, int y, int width, int height) {
        add(new Drawn("", sprite, x, y, width, height));
    }
}
