// Plain stand-in for a key binding: the launcher's "key NAME" presses it once.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int key;
    private final Category category;
    private int clicks;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    /**
     * Only this adds clicks; no key press is ever read here.
     */
    public synchronized void click() {
        clicks++;
    }

    public synchronized boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public enum Category {
        MULTIPLAYER
    }
}
