/*
 * Lets the host choose private or public visibility and room tags before hosting starts. The
 * screen starts from the saved Config values and keeps a working copy of the visibility. The tag
 * box can be edited only while the room is public. Confirm parses the tags, capped at
 * RoomTags.MAX_PER_ROOM, saves them to Config, closes the GUI and starts hosting. Cancel returns
 * to the parent screen without saving.
 */
package dev.selmevex.client;

import dev.selmevex.Config;
import dev.selmevex.Lang;
import dev.selmevex.SelmeVexClient;
import dev.selmevex.compat.BaseScreen;
import dev.selmevex.compat.Canvas;
import dev.selmevex.compat.Compat;
import dev.selmevex.net.RoomTags;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Pre-open screen for hosting a party: choose Private vs Public visibility and the room's tags. */
public final class HostOptionsScreen extends BaseScreen {

    private final Screen parent;
    /**
     * A working copy; Config.hostPublic is written only when the user confirms.
     */
    private boolean isPublic;
    private EditBox tagBox;
    private Button visibilityButton;

    public HostOptionsScreen(Screen parent) {
        super(Component.literal(Lang.tr("host.title")));
        this.parent = parent;
        this.isPublic = Config.hostPublic;
    }

    @Override
    protected void init() {
        // On re-init, for example after a resize, the text already typed is kept instead of being
        // reset to the saved tags.
        String prev = tagBox != null ? tagBox.getValue() : RoomTags.display(Config.hostTags);

        int x = width / 2 - 100;
        int y = height / 2 - 40;

        visibilityButton = addRenderableWidget(Button.builder(visibilityLabel(), b -> {
            isPublic = !isPublic;
            updateVisibility();
        }).bounds(x, y, 200, 20).build());

        tagBox = new EditBox(font, x, y + 38, 200, 20, Component.literal(Lang.tr("host.tags")));
        // Limits raw input to 60 characters; the tag count is capped separately when parsing.
        tagBox.setMaxLength(60);
        tagBox.setHint(Component.literal(Lang.tr("host.tags_hint")));
        tagBox.setValue(prev);
        addRenderableWidget(tagBox);

        addRenderableWidget(Button.builder(Component.literal(Lang.tr("host.confirm")), b -> confirm())
                .bounds(x, y + 76, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(x + 102, y + 76, 98, 20).build());

        // Runs after both widgets exist, because updateVisibility uses the button and the tag box.
        updateVisibility();
    }

    private Component visibilityLabel() {
        return Component.literal(Lang.tr("host.visibility"))
                .append(isPublic
                        ? Component.literal(Lang.tr("visibility.public")).withStyle(ChatFormatting.GREEN)
                        : Component.literal(Lang.tr("visibility.private")).withStyle(ChatFormatting.YELLOW));
    }

    private void updateVisibility() {
        visibilityButton.setMessage(visibilityLabel());
        visibilityButton.setTooltip(Tooltip.create(Component.literal(
                isPublic ? Lang.tr("host.public_tooltip") : Lang.tr("host.private_tooltip"))));
        // While private, the tag box is both read-only and inactive, so it cannot be edited or
        // focused.
        tagBox.setEditable(isPublic);
        tagBox.active = isPublic;
    }

    private void confirm() {
        Config.hostPublic = isPublic;
        // The tags are parsed and saved even when the room is private, so they are still there the
        // next time the user hosts publicly.
        Config.hostTags = RoomTags.parse(tagBox.getValue(), RoomTags.MAX_PER_ROOM);
        Config.saveTags();
        // Closes the GUI before hosting starts.
        Compat.setScreen(minecraft, null);
        SelmeVexClient.host(isPublic);
    }

    @Override
    protected void draw(Canvas g, int mouseX, int mouseY, float delta) {
        int y = height / 2 - 40;
        g.centeredText(font, title, width / 2, y - 20, 0xFFFFFFFF);

        // The label is dimmed while the room is private, to match the disabled tag box.
        int labelColor = isPublic ? 0xFFC0C0C0 : 0xFF707070;
        g.centeredText(font, Lang.tr("host.tags_label", RoomTags.MAX_PER_ROOM),
                width / 2, y + 26, labelColor);

        // The tag preview is shown only for public rooms.
        if (isPublic) g.centeredText(font, preview(), width / 2, y + 62, 0xFF80E0FF);
    }

    private String preview() {
        StringBuilder sb = new StringBuilder();
        // Uses the same parse and limit as confirm, so the preview matches what will be saved. For
        // example, if parse yields pvp and modded, the preview reads "#pvp #modded"; trim removes
        // the trailing space.
        for (String t : RoomTags.parse(tagBox.getValue(), RoomTags.MAX_PER_ROOM)) {
            sb.append('#').append(t).append(' ');
        }
        return sb.toString().trim();
    }

    @Override
    public void onClose() {
        // Returns to the parent without touching Config, so the changes are discarded.
        Compat.setScreen(minecraft, parent);
    }
}
