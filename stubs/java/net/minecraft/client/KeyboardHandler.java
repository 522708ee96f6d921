// Plain stand-in for the keyboard handler: text put on the clipboard is printed.
package net.minecraft.client;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setClipboard(String text) {
        minecraft.print("[clipboard] " + text);
    }
}
