/*
 * Lists public rooms in a hand-drawn scrolling panel and opens a join with one click. A daemon
 * thread fetches rooms for the running game version and drops those the viewer may not see by
 * premium status; init then filters them by the configured tags into visible and reclamps the
 * scroll. The worker writes rooms, status and loading, and ends by posting rebuildWidgets, which
 * reruns init to refresh the filter, status text and buttons. Clicking a row opens P2PJoinScreen
 * with auto-start, and the tag filter, appeal and join-by-code screens all return here as their
 * parent.
 */
package dev.selmevex.client;

import static dev.selmevex.Lang.tr;

import dev.selmevex.Config;
import dev.selmevex.SelmeVexClient;
import dev.selmevex.compat.BaseScreen;
import dev.selmevex.compat.Canvas;
import dev.selmevex.compat.Compat;
import dev.selmevex.net.Lobby;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Browses public P2P rooms and joins them with one click. */
public final class P2PRoomListScreen extends BaseScreen {

    private static final String ICON = "selmevex:icon.png";
    private static final String JOIN = "minecraft:server_list/join";
    private static final String JOIN_HIGHLIGHTED = "minecraft:server_list/join_highlighted";
    /**
     * A row slot is 40 pixels; each row is drawn 36 tall, which leaves a 4-pixel gap between rows.
     */
    private static final int ROW_HEIGHT = 40;
    private static final int ROW_WIDTH = 310;
    private static final int TOP = 36;

    private final Screen parent;
    /**
     * Replaced as a whole list by the worker and never changed in place, so the render thread
     * always sees a complete list.
     */
    private volatile List<Lobby.Room> rooms = List.of();
    private volatile String status = "";
    private volatile boolean loading;
    /** {@link #rooms} after filtering — rebuilt whenever the list or the filter changes. */
    private List<Lobby.Room> visible = List.of();
    /**
     * Pixel offset into the list, kept within 0..maxScroll().
     */
    private double scroll;
    /**
     * init runs on every rebuild and resize; this limits the automatic fetch to the first one.
     */
    private boolean loadedOnce;

    public P2PRoomListScreen(Screen parent) {
        super(Component.literal(tr("rooms.title")));
        this.parent = parent;
    }

    @Override
    protected void init() {
        visible = rooms.stream().filter(r -> r.matches(Config.filterTags)).toList();
        clampScroll();
        String filterLabel = Config.filterTags.isEmpty()
                ? tr("rooms.settings") : tr("rooms.settings_count", Config.filterTags.size());
        int filterWidth = Math.max(100, font.width(filterLabel) + 20);
        addRenderableWidget(Button.builder(Component.literal(filterLabel),
                        b -> Compat.setScreen(minecraft, new TagFilterScreen(this)))
                .bounds(width - filterWidth - 5, 6, filterWidth, 20).build());
        // Rooms exist but the tag filter hid them all, so the message says which case applies;
        // when rows are visible the status is cleared, and in any other case the loading, empty or
        // error text stays.
        if (!loading && !rooms.isEmpty() && visible.isEmpty()) {
            status = tr(Config.filterTags.isEmpty() ? "rooms.no_untagged" : "rooms.no_tagged");
        } else if (!loading && !visible.isEmpty()) {
            status = "";
        }
        int bottom = height - 28;
        addRenderableWidget(Button.builder(Component.literal(tr("rooms.refresh")), b -> refresh())
                .bounds(width / 2 - 154, bottom, 100, 20).build()).active = !loading;
        // A banned player gets the appeal button in the middle slot instead of join-by-code.
        if (!loading && BanStatus.lastBan().banned()) {
            addRenderableWidget(Button.builder(Component.literal(tr("appeal.title")),
                    b -> Compat.setScreen(minecraft, new AppealScreen(this)))
                    .bounds(width / 2 - 50, bottom, 100, 20).build());
        } else {
            addRenderableWidget(Button.builder(Component.literal(tr("rooms.join_code")),
                    b -> Compat.setScreen(minecraft, new P2PJoinScreen(this, null, false)))
                    .bounds(width / 2 - 50, bottom, 100, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(width / 2 + 54, bottom, 100, 20).build());

        if (!loadedOnce) {
            loadedOnce = true;
            refresh();
        }
    }

    private int listLeft() {
        return width / 2 - ROW_WIDTH / 2;
    }

    private int listBottom() {
        return height - 36;
    }

    private int maxScroll() {
        // With a height of 240 the viewport is 204 - 36 = 168 pixels, so 10 rows (400 pixels) give
        // 232; lists that fit give 0.
        return Math.max(0, visible.size() * ROW_HEIGHT - (listBottom() - TOP));
    }

    private void clampScroll() {
        // Needed after the list shrinks or the window resizes, either of which can leave scroll
        // past the new maximum.
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    private int rowAt(double mx, double my) {
        // The right edge is inclusive and the bottom exclusive, matching the row loop in draw.
        if (mx < listLeft() || mx > listLeft() + ROW_WIDTH || my < TOP || my >= listBottom()) {
            return -1;
        }
        // For my = 100 and scroll = 40, (100 - 36 + 40) / 40 = 2.6, which truncates to row 2; the
        // 4-pixel gap counts toward the row above it.
        int index = (int) ((my - TOP + scroll) / ROW_HEIGHT);
        return index < visible.size() ? index : -1;
    }

    @Override
    protected boolean onScroll(double mouseX, double mouseY, double amount) {
        // Each wheel notch moves half a row (20 pixels), and a positive amount moves toward the
        // top.
        scroll -= amount * ROW_HEIGHT / 2;
        clampScroll();
        return true;
    }

    @Override
    protected boolean onClick(double mouseX, double mouseY, int button) {
        int index = rowAt(mouseX, mouseY);
        // Only the left button joins; other clicks fall through so other handlers can take them.
        if (button == 0 && index >= 0) {
            join(visible.get(index).code());
            return true;
        }
        return false;
    }

    private void join(String code) {
        Compat.setScreen(minecraft, new P2PJoinScreen(this, code, true));
    }

    private void refresh() {
        if (loading) {
            return;
        }
        loading = true;
        status = tr("rooms.loading");
        // An immediate rebuild disables the refresh button and shows the loading text before the
        // fetch starts.
        rebuildWidgets();
        Thread t = new Thread(() -> {
            try {
                BanStatus.ensureAllowed();
                // Rooms are filtered by whether the viewer has a premium account.
                boolean viewerPremium = AccountStatus.premium().join();
                List<Lobby.Room> list = Lobby.fetch(SelmeVexClient.minecraftVersion()).stream()
                        .filter(r -> r.visibleTo(viewerPremium)).toList();
                rooms = list;
                status = list.isEmpty() ? tr("rooms.empty") : "";
            } catch (BanStatus.BlockedException e) {
                rooms = List.of();
                status = e.getMessage();
            } catch (Exception e) {
                SelmeVexClient.LOG.warn("Room list fetch failed", e);
                // If older rooms are still visible after the rebuild, init clears this message
                // again.
                status = tr("rooms.load_failed", e.getMessage());
            } finally {
                // loading is reset before the rebuild is posted, so the rerun init sees the fetch
                // as finished.
                loading = false;
                minecraft.execute(this::rebuildWidgets);
            }
        }, "selmevex-roomlist");
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void draw(Canvas g, int mouseX, int mouseY, float delta) {
        g.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        if (!visible.isEmpty()) {
            g.centeredText(font, tr("rooms.count", visible.size()), width / 2, 23, 0xFF8A8A8A);
        }

        int left = listLeft();
        int bottom = listBottom();
        g.fill(left - 2, TOP - 2, left + ROW_WIDTH + 2, bottom + 2, 0x66000000);
        // The scissor clips rows that are partly scrolled above or below the panel.
        g.enableScissor(left - 2, TOP - 2, left + ROW_WIDTH + 2, bottom + 2);

        int hovered = rowAt(mouseX, mouseY);
        for (int i = 0; i < visible.size(); i++) {
            int y = TOP + i * ROW_HEIGHT - (int) scroll;
            // Rows fully outside the panel are skipped rather than drawn and clipped.
            if (y + ROW_HEIGHT < TOP || y > bottom) {
                continue;
            }
            drawRow(g, visible.get(i), left, y, i == hovered, mouseX);
        }
        g.disableScissor();

        int max = maxScroll();
        if (max > 0) {
            int trackH = bottom - TOP;
            // Thumb length is proportional to the visible fraction: trackH 168 and max 232 give
            // 168 * 168 / 400 = 70, never below 16.
            int thumbH = Math.max(16, trackH * trackH / (trackH + max));
            int thumbY = TOP + (int) ((trackH - thumbH) * scroll / max);
            int x = left + ROW_WIDTH + 4;
            g.fill(x, TOP, x + 4, bottom, 0x80000000);
            g.fill(x, thumbY, x + 4, thumbY + thumbH, 0xFFA0A0A0);
        }

        if (!status.isEmpty()) {
            String[] lines = status.split("\n");
            // Each line is 12 pixels tall, so starting 6 pixels per line above the centre centres
            // the block vertically.
            int y = (TOP + bottom) / 2 - lines.length * 6;
            for (String line : lines) {
                g.centeredText(font, line, width / 2, y, 0xFFC0C0C0);
                y += 12;
            }
        }
    }

    private void drawRow(Canvas g, Lobby.Room room, int x, int y, boolean hovered, int mouseX) {
        int h = ROW_HEIGHT - 4;
        g.fill(x, y, x + ROW_WIDTH, y + h, hovered ? 0x40FFFFFF : 0x20FFFFFF);
        // Pinned rooms stand out: gold outline and a gold bar on the left edge.
        if (room.pinned()) {
            g.outline(x, y, ROW_WIDTH, h, 0xFFE0B040);
            g.fill(x, y, x + 2, y + h, 0xFFE0B040);
        } else if (hovered) {
            g.outline(x, y, ROW_WIDTH, h, 0xFFFFFFFF);
        }

        // Server icon square, with the "join" arrow overlaid on hover like the real server list.
        int iconX = x + 2;
        int iconY = y + 2;
        g.blit(ICON, iconX, iconY, 0, 0, 32, 32, 32, 32);
        if (hovered) {
            g.fill(iconX, iconY, iconX + 32, iconY + 32, 0xA0808080);
            // Only hovered rows get the arrow; it is highlighted while the pointer is over the
            // 32-pixel icon itself.
            g.blitSprite(mouseX < iconX + 32 ? JOIN_HIGHLIGHTED : JOIN, iconX, iconY,
                    32, 32);
        }

        int textX = x + 38;
        int right = x + ROW_WIDTH - 6;

        String players = tr("rooms.players", room.players());
        // The player count is measured first and right-aligned, so its width sets how much room
        // the name gets.
        int playersW = font.width(players);
        g.text(font, players, right - playersW, y + 4, 0xFF7FE07F);

        MutableComponent line1 = Component.empty();
        if (room.pinned()) {
            line1.append(Component.literal("★ ").withStyle(ChatFormatting.GOLD));
        }
        // The name gets the space between the text column and the player count, minus an 8-pixel
        // gap and the star's width for pinned rooms; plainSubstrByWidth cuts it to fit.
        int nameMax = right - playersW - 8 - textX - (room.pinned() ? font.width("★ ") : 0);
        line1.append(Component.literal(font.plainSubstrByWidth(room.world(), nameMax))
                .withStyle(ChatFormatting.WHITE));
        g.text(font, line1, textX, y + 4, 0xFFFFFFFF);

        MutableComponent line2 = Component.literal(room.host())
                .withStyle(room.pinned() ? ChatFormatting.GOLD : ChatFormatting.GRAY);
        if (room.premium()) {
            line2.append(Component.literal("  ✔ " + tr("rooms.premium")).withStyle(ChatFormatting.DARK_GREEN));
        }
        g.text(font, line2, textX, y + 15, 0xFFFFFFFF);

        if (!room.tags().isEmpty()) {
            StringBuilder tags = new StringBuilder();
            for (String t : room.tags()) {
                tags.append('#').append(t).append("  ");
            }
            // Tags are joined as "#tag" with two spaces between, the trailing spaces trimmed, then
            // cut to the row's text width.
            g.text(font, font.plainSubstrByWidth(tags.toString().trim(), right - textX),
                    textX, y + 26, 0xFF6FC8E8);
        }
    }

    @Override
    public void onClose() {
        Compat.setScreen(minecraft, parent);
    }
}
