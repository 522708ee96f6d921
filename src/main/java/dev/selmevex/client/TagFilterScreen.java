/*
 * Lets the user edit the tag filter for the room list. The field starts from the saved filter tags
 * and is saved only when the screen closes. The Done button and the Escape key both go through
 * `onClose`, which parses the text, stores it in `Config`, saves it and returns to the parent
 * screen.
 */
package dev.selmevex.client;

import dev.selmevex.Config;
import dev.selmevex.Lang;
import dev.selmevex.compat.BaseScreen;
import dev.selmevex.compat.Canvas;
import dev.selmevex.compat.Compat;
import dev.selmevex.net.RoomTags;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Tag filter for the room list. */
public final class TagFilterScreen extends BaseScreen {
    private final Screen parent;
    private EditBox tagBox;

    public TagFilterScreen(Screen parent) {
        super(Component.literal(Lang.tr("rooms.settings")));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // On a re-init, such as after a resize, the typed text is kept; otherwise the saved tags
        // are shown in their display form.
        String prev = tagBox != null ? tagBox.getValue() : RoomTags.display(Config.filterTags);
        int x = width / 2 - 100;
        int y = height / 2 - 20;

        tagBox = new EditBox(font, x, y, 200, 20, Component.literal(Lang.tr("filter.field")));
        tagBox.setMaxLength(100);
        tagBox.setHint(Component.literal(Lang.tr("filter.hint")));
        tagBox.setValue(prev);
        addRenderableWidget(tagBox);
        setInitialFocus(tagBox);

        // Clearing only empties the field; the empty filter is saved when the screen is closed.
        addRenderableWidget(Button.builder(Component.literal(Lang.tr("filter.clear")),
                        b -> tagBox.setValue(""))
                .bounds(x, y + 28, 98, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(x + 102, y + 28, 98, 20)
                .build());
    }

    @Override
    protected void draw(Canvas g, int mouseX, int mouseY, float delta) {
        g.centeredText(font, title, width / 2, height / 2 - 52, 0xFFFFFFFF);
        // The hint line switches as the user types, depending on whether the field is blank.
        String hint = Lang.tr(tagBox.getValue().isBlank() ? "filter.hint_empty" : "filter.hint_tags");
        g.centeredText(font, hint, width / 2, height / 2 - 34, 0xFFC0C0C0);
    }

    @Override
    public void onClose() {
        // Parses the free text and caps the number of tags at `RoomTags.MAX_FILTER`; the result
        // replaces the filter in `Config` before it is saved.
        Config.filterTags = RoomTags.parse(tagBox.getValue(), RoomTags.MAX_FILTER);
        Config.saveTags();
        Compat.setScreen(minecraft, parent);
    }
}
