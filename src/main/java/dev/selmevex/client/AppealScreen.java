/*
 * Shows the player's ban status and an appeal form, and files appeals. reload() runs the ban check
 * on a daemon thread, writes the text to show into info and whether an appeal may be filed into
 * canAppeal, then hands updateButtons() to the client thread. send() checks the message length,
 * posts the appeal on another daemon thread and always ends by calling reload(). The volatile
 * fields are written by those worker threads and read by draw() and updateButtons() on the client
 * thread.
 */
package dev.selmevex.client;

import dev.selmevex.Lang;
import dev.selmevex.SelmeVexClient;
import dev.selmevex.compat.BaseScreen;
import dev.selmevex.compat.Canvas;
import dev.selmevex.compat.Compat;

import java.util.List;

import net.minecraft.client.User;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The "Appeal" page: shows your ban status and lets you file (or re-file after a
 * rejection) an appeal. The state comes from the regular ban check; the request goes to the admin
 * server's {@code POST /api/v1/appeals}.
 */
public final class AppealScreen extends BaseScreen {
    private final Screen parent;
    private EditBox messageBox;
    private Button sendButton;

    /**
     * info stays empty until the first reload() sets it, and init() relies on that emptiness to
     * start the check only once.
     */
    private volatile String info = "";
    private volatile String status = "";
    private volatile boolean busy;
    /**
     * Input is enabled only while canAppeal is true and busy is false, so the form stays locked
     * while an appeal is being sent.
     */
    private volatile boolean canAppeal;

    public AppealScreen(Screen parent) {
        super(Component.literal(Lang.tr("appeal.title")));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init() runs again when the window is resized and rebuilds every widget; the old box's
        // text is carried over so a half-written appeal is not lost.
        String prev = messageBox != null ? messageBox.getValue() : "";
        int x = width / 2 - 150;
        int y = height / 2 + 10;
        messageBox = new EditBox(font, x, y, 300, 20, Component.literal(Lang.tr("appeal.message")));
        messageBox.setMaxLength(500);
        messageBox.setHint(Component.literal(Lang.tr("appeal.hint")));
        messageBox.setValue(prev);
        addRenderableWidget(messageBox);
        sendButton = addRenderableWidget(Button.builder(Component.literal(Lang.tr("appeal.send")), b -> send())
                .bounds(x, y + 28, 148, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(x + 152, y + 28, 148, 20).build());
        updateButtons();
        // Skipped on re-init once info is set, so a resize does not start another ban check.
        if (info.isEmpty()) {
            reload();
        }
    }

    private void updateButtons() {
        if (sendButton != null) {
            sendButton.active = canAppeal && !busy;
        }
        if (messageBox != null) {
            messageBox.setEditable(canAppeal && !busy);
        }
    }

    private void reload() {
        info = Lang.tr("join.checking_account");
        // ensureAllowed() makes network calls, so it runs off the render thread; returning
        // normally means no refusal, while a BlockedException carries the text to show.
        Thread t = new Thread(() -> {
            try {
                BanStatus.ensureAllowed();
                info = Lang.tr("appeal.not_banned");
                canAppeal = false;
            } catch (BanStatus.BlockedException e) {
                info = e.getMessage();
                // Show the form whenever a real ban exists and no appeal is pending; a rejected
                // appeal may be re-filed too.
                AdminApi.BanResult ban = e.ban();
                // A refusal with no ban behind it, such as a mod ban or an unreachable admin
                // server, has a null ban and keeps the form disabled.
                canAppeal = ban != null && !"pending".equals(ban.appealStatus());
            }
            minecraft.execute(this::updateButtons);
        }, "selmevex-appeal");
        t.setDaemon(true);
        t.start();
    }

    private void send() {
        String message = messageBox.getValue().trim();
        // The limit applies after trimming, so "  ok  " becomes "ok" (2 characters) and is refused
        // without any request.
        if (message.length() < 5) {
            status = Lang.tr("appeal.too_short");
            return;
        }
        busy = true;
        status = Lang.tr("appeal.sending");
        updateButtons();
        Thread t = new Thread(() -> {
            try {
                User user = minecraft.getUser();
                AdminApi.submitAppeal(user.getName(), user.getProfileId(),
                        HardwareId.hashes(), message);
                status = Lang.tr("appeal.sent");
                // Clearing the box changes a widget, so it is queued on the client thread instead
                // of done here.
                minecraft.execute(() -> messageBox.setValue(""));
            } catch (Exception e) {
                SelmeVexClient.LOG.warn("Appeal failed: {}", e.toString());
                status = e.getMessage();
            } finally {
                // Cleared whether or not the send succeeded; reload() then fetches the ban state
                // again, so canAppeal follows whatever appeal status the server now reports.
                busy = false;
                reload();
            }
        }, "selmevex-appeal-send");
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void draw(Canvas g, int mouseX, int mouseY, float delta) {
        int y = height / 2 - 80;
        g.centeredText(font, title, width / 2, y, 0xFFFFFFFF);
        int lineY = y + 18;
        // info may hold several lines joined by '\n'; each is wrapped at 300 pixels and drawn 11
        // pixels below the previous line.
        for (String paragraph : info.split("\n")) {
            List<FormattedCharSequence> lines = font.split(
                    Component.literal(paragraph), 300);
            for (FormattedCharSequence line : lines) {
                g.centeredText(font, line, width / 2, lineY, 0xFFE0E0E0);
                lineY += 11;
            }
        }
        g.text(font, Lang.tr("appeal.message"), width / 2 - 150, height / 2 - 1, 0xFFC0C0C0);
        if (!status.isEmpty()) {
            g.centeredText(font, status, width / 2, height / 2 + 64, 0xFFFFD060);
        }
    }

    @Override
    public void onClose() {
        Compat.setScreen(minecraft, parent);
    }
}
