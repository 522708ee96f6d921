// Plain stand-in for the game font: every character 6 pixels wide, lines 9 pixels high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Every code point is 6 pixels wide here, while the game's glyphs vary in width.
     */
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (chars >= text.codePointCount(0, text.length())) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Word-wraps the text to lines no wider than maxWidth; an over-long word is cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Styles are dropped here, while the game's split keeps them on each line.
        for (String word : text.getString().split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (width(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }
            if (line.length() > 0) lines.add(new FormattedCharSequence(line.toString()));
            line.setLength(0);
            while (width(word) > maxWidth && maxWidth >= CHAR_WIDTH) {
                String head = plainSubstrByWidth(word, maxWidth);
                lines.add(new FormattedCharSequence(head));
                word = word.substring(head.length());
            }
            line.append(word);
        }
        if (line.length() > 0 || lines.isEmpty()) lines.add(new FormattedCharSequence(line.toString()));
        return lines;
    }
}
