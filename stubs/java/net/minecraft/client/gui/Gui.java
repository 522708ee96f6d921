// Plain stand-in for the game's screen holder. Setting a screen initialises it at the fixed window
// size (427 x 240, the 854 x 480 window at GUI scale 2) and fires ScreenEvents.AFTER_INIT; with no
// world, "no screen" is the title screen.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private final Minecraft minecraft;
    private volatile Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        if (next == null && minecraft.player == null) next = new TitleScreen();
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next == null) {
            minecraft.print("[screen] none (playing)");
            return;
        }
        next.init(minecraft, WIDTH, HEIGHT);
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, next, WIDTH, HEIGHT);
        minecraft.print("[screen] " + next.getTitle().getString());
    }
}
