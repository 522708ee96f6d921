// Plain stand-in for the keyboard handler: the clipboard, printed when set.
package net.minecraft.client;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private volatile String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setClipboard(String text) {
        clipboard = text;
        minecraft.print("[clipboard] " + text);
    }

    public String getClipboard() {
        return clipboard;
    }
}
