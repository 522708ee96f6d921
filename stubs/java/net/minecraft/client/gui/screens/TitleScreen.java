// Plain stand-in for the title screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    /**
     * Only these two buttons exist here; the game also offers singleplayer and options.
     */
    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"),
                b -> minecraft.gui.setScreen(new JoinMultiplayerScreen(this)))
                .bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), b -> minecraft.stop())
                .bounds(width / 2 - 100, height / 4 + 96, 200, 20).build());
    }

    @Override
    public void onClose() {
    }
}
