// Plain stand-in for the yes/no question screen.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message;
    private final Component yes;
    private final Component no;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        this(callback, title, message, Component.translatable("gui.yes"), Component.translatable("gui.no"));
    }

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yes,
            Component no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yes = yes;
        this.no = no;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(yes, b -> callback.accept(true))
                .bounds(width / 2 - 155, height - 30, 150, 20).build());
        addRenderableWidget(Button.builder(no, b -> callback.accept(false))
                .bounds(width / 2 + 5, height - 30, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        g.drawCenteredString(font, title, width / 2, 20, 0xFFFFFFFF);
        int y = 40;
        // Lines break only at newlines here, while the game also wraps the message to fit the
        // screen.
        for (String line : message.getString().split("\n")) {
            g.drawCenteredString(font, line, width / 2, y, 0xFFFFFFFF);
            y += font.lineHeight;
        }
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }
}
