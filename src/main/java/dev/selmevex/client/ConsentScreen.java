/*
 * Shows the privacy policy and then the terms in a scrollable box. Agree is enabled only once the
 * current document has been scrolled to the bottom. step indexes both DOCS and TITLES. Agreeing on
 * the first document advances and rebuilds the widgets; agreeing on the last records consent,
 * returns to the parent screen and runs the callback. Disagree or closing returns to the parent
 * without recording anything.
 */
package dev.selmevex.client;

import dev.selmevex.Lang;
import dev.selmevex.compat.BaseScreen;
import dev.selmevex.compat.Canvas;
import dev.selmevex.compat.Compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** First-use screen showing each document in turn; "Agree" unlocks once the current one is scrolled to the end. */
public final class ConsentScreen extends BaseScreen {

    /**
     * Parallel to TITLES: the entry at each step gives the resource file and its title key.
     */
    private static final String[] DOCS = {"privacy.txt", "terms.txt"};
    private static final String[] TITLES = {"consent.title_privacy", "consent.title_terms"};
    private static final int TOP = 30;

    private final Screen parent;
    private final Runnable onAccepted;

    /**
     * Index of the first visible wrapped line.
     */
    private int step;
    private List<FormattedCharSequence> lines = List.of();
    private int scroll;
    /**
     * Sticky within a step: scrolling back up does not clear it; only moving to the next document
     * resets it.
     */
    private boolean reachedEnd;
    private Button agreeButton;

    public ConsentScreen(Screen parent, Runnable onAccepted) {
        super(Component.literal(Lang.tr("consent.screen_title", Consent.SERVICE_NAME)));
        this.parent = parent;
        this.onAccepted = onAccepted;
    }

    @Override
    protected void init() {
        // init runs again on resize and after rebuildWidgets, so the text is rewrapped to the new
        // width and scroll is clamped to the new maximum. The 16 pixels leave room for the left
        // text inset and the 4-pixel scrollbar.
        lines = wrap(Consent.document(DOCS[step]), boxWidth() - 16);
        scroll = Math.min(scroll, maxScroll());
        // A document short enough to fit has maxScroll 0, so it counts as read straight away.
        updateReached();

        int y = height - 26;
        agreeButton = addRenderableWidget(Button.builder(
                Component.literal(Lang.tr("consent.agree")), b -> agree())
                .bounds(width / 2 - 102, y, 100, 20).build());
        addRenderableWidget(Button.builder(
                Component.literal(Lang.tr("consent.disagree")), b -> onClose())
                .bounds(width / 2 + 2, y, 100, 20).build());
        // updateReached above ran before this new button existed, so the button's state is set
        // here.
        agreeButton.active = reachedEnd;
    }

    private int boxWidth() {
        return Math.min(360, width - 20);
    }

    private int boxBottom() {
        return height - 46;
    }

    private int visibleLines() {
        // For example, a height of 240 gives boxBottom 194; with a 9-pixel line height, (194 - 30
        // - 8) / 9 = 17 lines. At least 1 line is always shown.
        return Math.max(1, (boxBottom() - TOP - 8) / font.lineHeight);
    }

    private int maxScroll() {
        // For example, 40 lines with 17 visible gives a maximum scroll of 23.
        return Math.max(0, lines.size() - visibleLines());
    }

    private List<FormattedCharSequence> wrap(String text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // A limit of -1 keeps trailing empty strings, so blank lines, including those at the end,
        // become empty rows.
        for (String paragraph : text.split("\n", -1)) {
            if (paragraph.isBlank()) {
                out.add(FormattedCharSequence.EMPTY);
                continue;
            }
            out.addAll(font.split(Component.literal(paragraph), maxWidth));
        }
        return out;
    }

    private void updateReached() {
        if (scroll >= maxScroll()) reachedEnd = true;
        if (agreeButton != null) agreeButton.active = reachedEnd;
    }

    @Override
    protected boolean onScroll(double mouseX, double mouseY, double amount) {
        // Each wheel notch moves 3 lines; a positive amount scrolls up. For example, scroll 5 with
        // amount -1 gives 8, clamped to the range 0 to maxScroll.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(amount) * 3));
        updateReached();
        return true;
    }

    private void agree() {
        if (!reachedEnd) return;
        if (step < DOCS.length - 1) {
            step++;
            scroll = 0;
            reachedEnd = false;
            // Rebuilding runs init, which loads the next document and builds a new Agree button,
            // inactive until that document is read.
            rebuildWidgets();
            return;
        }
        Consent.accept();
        // The parent screen is restored before the callback runs, so the callback starts with the
        // parent showing.
        Compat.setScreen(minecraft, parent);
        if (onAccepted != null) onAccepted.run();
    }

    @Override
    protected void draw(Canvas g, int mouseX, int mouseY, float delta) {
        int left = width / 2 - boxWidth() / 2;
        int right = left + boxWidth();
        g.centeredText(font,
                Consent.SERVICE_NAME + " " + Lang.tr(TITLES[step]) + " (" + (step + 1) + "/" + DOCS.length + ")",
                width / 2, 12, 0xFFFFFFFF);

        // A semi-transparent black panel behind the text.
        g.fill(left, TOP, right, boxBottom(), 0xC0000000);
        int y = TOP + 4;
        int end = Math.min(lines.size(), scroll + visibleLines());
        for (int i = scroll; i < end; i++) {
            g.text(font, lines.get(i), left + 6, y, 0xFFE0E0E0);
            y += font.lineHeight;
        }

        int max = maxScroll();
        if (max > 0) {
            int trackH = boxBottom() - TOP;
            // The thumb size is proportional to the visible share, at least 12 pixels. For
            // example, trackH 164 with 17 of 40 lines gives 164*17/40 = 69, and thumbY moves over
            // the remaining 95 pixels as scroll goes from 0 to 23.
            int thumbH = Math.max(12, trackH * visibleLines() / lines.size());
            int thumbY = TOP + (trackH - thumbH) * scroll / max;
            g.fill(right - 4, TOP, right, boxBottom(), 0xFF303030);
            g.fill(right - 4, thumbY, right, thumbY + thumbH, 0xFFA0A0A0);
        }

        // The hint and its colour switch from yellow to green once the end is reached.
        String hint = Lang.tr(reachedEnd ? "consent.hint_done" : "consent.hint_scroll");
        g.centeredText(font, hint, width / 2, boxBottom() + 6, reachedEnd ? 0xFF80FF80 : 0xFFFFD060);
    }

    @Override
    public void onClose() {
        Compat.setScreen(minecraft, parent);
    }
}
