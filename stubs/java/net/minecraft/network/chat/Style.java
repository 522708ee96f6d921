// Plain stand-in for the game's text style: colour, click and hover actions.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Lacks the game's bold, italic, font and insertion settings.
 */
public record Style(ChatFormatting color, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null);

    public Style withColor(ChatFormatting c) {
        return new Style(c, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent e) {
        return new Style(color, e, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent e) {
        return new Style(color, clickEvent, e);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}
