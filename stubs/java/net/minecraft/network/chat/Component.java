// Plain stand-in for the game's chat text: a piece of text, its style and the parts appended to it.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.client.resources.language.I18n;

public interface Component {
    String contents();

    Style getStyle();

    List<Component> getSiblings();

    /** The whole text: this part, then each appended part. */
    default String getString() {
        StringBuilder sb = new StringBuilder(contents());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return literal(I18n.get(key, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return literal(I18n.exists(key) ? I18n.get(key, args) : String.format(fallback, args));
    }

    static MutableComponent empty() {
        return literal("");
    }
}
