package dev.selmevex.compat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base of the mod's screens, in the spirit of {@link Compat}: the version-dependent render, scroll
 * and click signatures are overridden here once, and handed on as {@link #draw}, {@link #onScroll}
 * and {@link #onClick}. Where those return false, the screen's own handling runs.
 */
public abstract class BaseScreen extends Screen {
    protected BaseScreen(Component title) {
        super(title);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        draw(new Canvas(graphics), mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return onScroll(mouseX, mouseY, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return onClick(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
    }

    /** Draws the screen's own content over its widgets. */
    protected abstract void draw(Canvas g, int mouseX, int mouseY, float delta);

    /** A wheel turn; a positive amount scrolls up. True when handled. */
    protected boolean onScroll(double mouseX, double mouseY, double amount) {
        return false;
    }

    /** A mouse click; true when handled. */
    protected boolean onClick(double mouseX, double mouseY, int button) {
        return false;
    }
}
