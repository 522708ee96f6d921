/*
 * Builds the report form: a target picker, an evidence toggle, a reason field and a CAPTCHA answer
 * field. A challenge image is fetched and decoded on a worker thread, then registered as a texture
 * on the client thread. Submitting checks the inputs locally, then sends the report on another
 * worker thread. On success the screen closes and a chat line shows the report id. On failure the
 * status line shows the error and a fresh challenge is loaded. The worker threads and the client
 * thread share `status`, `sending`, `captchaId` and `captchaLoading`, which are all volatile.
 */
package dev.selmevex.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.selmevex.Lang;
import dev.selmevex.SelmeVexClient;
import dev.selmevex.compat.BaseScreen;
import dev.selmevex.compat.Canvas;
import dev.selmevex.compat.Compat;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Reason and evidence for a report. The target can be cycled. */
public final class ReportScreen extends BaseScreen {
    /**
     * Raw screenshot bytes; null when there is none, which locks the evidence to chat.
     */
    private final byte[] screenshot;
    /**
     * Fixed at construction, so `targetIndex` stays a valid index for the screen's whole life
     * unless the list is empty.
     */
    private final List<AdminApi.Player> targets;
    private int targetIndex;
    /**
     * True means screenshot evidence, false means chat evidence; it can only be true while
     * `screenshot` is non-null.
     */
    private boolean useScreenshot;

    private EditBox reasonBox;
    private Button targetButton;
    private Button kindButton;
    private Button submitButton;
    /**
     * Written by the worker threads and read each frame by `draw`; an empty string hides the
     * status line.
     */
    private volatile String status = "";
    private volatile boolean sending;

    private EditBox captchaBox;
    /**
     * Id of the challenge whose image is shown; null while none is loaded, which blocks `submit`.
     */
    private volatile String captchaId;
    private String captchaTexture;
    /**
     * Counter that gives each loaded challenge texture its own identifier, e.g. the third load
     * uses "selmevex:captcha/3".
     */
    private int captchaSerial;
    private volatile boolean captchaLoading;

    public ReportScreen(byte[] screenshot) {
        super(Component.literal(Lang.tr("report.title")));
        this.screenshot = screenshot;
        this.targets = ReportFlow.targets(Minecraft.getInstance());
        // Evidence defaults to the screenshot when one was taken, otherwise to chat.
        this.useScreenshot = screenshot != null;
    }

    @Override
    protected void init() {
        // `init` can run again on the same screen, for example after a resize, and it rebuilds
        // every widget, so the typed reason and answer are carried over.
        String prevReason = reasonBox != null ? reasonBox.getValue() : "";
        String prevCaptcha = captchaBox != null ? captchaBox.getValue() : "";
        int x = width / 2 - 120;
        int y = top();

        targetButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
                    // Cycles with wrap-around, e.g. with 3 targets index 2 becomes 0; the
                    // emptiness check avoids a modulo by zero.
                    if (!targets.isEmpty()) targetIndex = (targetIndex + 1) % targets.size();
                    refresh();
                })
                .bounds(x, y, 240, 20)
                .build());

        kindButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
                    // Toggling only has an effect when a screenshot exists; `refresh` also
                    // disables this button otherwise.
                    if (screenshot != null) useScreenshot = !useScreenshot;
                    refresh();
                })
                .bounds(x, y + 24, 240, 20)
                .build());

        reasonBox = new EditBox(font, x, y + 60, 240, 20, Component.literal(Lang.tr("report.reason_label")));
        reasonBox.setMaxLength(200);
        reasonBox.setHint(Component.literal(Lang.tr("report.reason_hint")));
        reasonBox.setValue(prevReason);
        addRenderableWidget(reasonBox);

        captchaBox = new EditBox(font, x + 106, y + 95, 86, 20, Component.literal(Lang.tr("report.captcha")));
        captchaBox.setMaxLength(8);
        captchaBox.setHint(Component.literal(Lang.tr("report.captcha_hint")));
        captchaBox.setValue(prevCaptcha);
        addRenderableWidget(captchaBox);
        addRenderableWidget(Button.builder(Component.literal(Lang.tr("report.captcha_refresh")), b -> loadCaptcha())
                .bounds(x + 196, y + 95, 44, 20)
                .build());

        submitButton = addRenderableWidget(Button.builder(Component.literal(Lang.tr("report.submit"))
                                .withStyle(ChatFormatting.RED), b -> submit())
                .bounds(x, y + 130, 118, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(x + 122, y + 130, 118, 20)
                .build());

        // Sets the button labels and enabled states, which are created empty above.
        refresh();
        // Fetches a challenge only on the first `init`, or when none is loaded and none is in
        // flight, so a resize keeps the current image.
        if (captchaId == null && !captchaLoading) loadCaptcha();
    }

    private int top() {
        // Vertical anchor of the layout, which runs from the title at top-20 to the status line at
        // top+172.
        return height / 2 - 95;
    }

    /** Fetches a challenge and decodes the PNG on a worker thread, then registers it as a texture. */
    private void loadCaptcha() {
        // Only one fetch runs at a time, so pressing refresh during a load does nothing.
        if (captchaLoading) return;
        captchaLoading = true;
        // Clearing the id and the old answer makes `submit` refuse until the new challenge
        // arrives.
        captchaId = null;
        if (captchaBox != null) captchaBox.setValue("");

        Thread t = new Thread(() -> {
            try {
                AdminApi.Captcha c = AdminApi.captcha();
                NativeImage image = NativeImage.read(c.png());
                // Texture registration and the screen check run on the client thread; only the
                // network call and PNG decoding stay on the worker.
                minecraft.execute(() -> {
                    // A screen that was left meanwhile would never release the texture; it fetches
                    // again if it is shown again.
                    if (Compat.screen(minecraft) != this) {
                        image.close();
                        captchaLoading = false;
                        return;
                    }
                    // Frees the previous challenge's texture before the new one is registered
                    // under a new serial-based name.
                    releaseCaptcha();
                    captchaTexture = "selmevex:captcha/" + ++captchaSerial;
                    Compat.registerTexture(minecraft, captchaTexture, image);
                    captchaId = c.id();
                    captchaLoading = false;
                });
            } catch (Exception e) {
                SelmeVexClient.LOG.warn("Captcha load failed", e);
                // Shown on the status line, and the flag is reset so the refresh button can retry.
                status = Lang.tr("common.failed", e.getMessage());
                captchaLoading = false;
            }
        }, "selmevex-captcha");
        // A daemon thread does not keep the JVM alive if the game exits while the request is
        // pending.
        t.setDaemon(true);
        t.start();
    }

    private void releaseCaptcha() {
        if (captchaTexture != null) {
            Compat.releaseTexture(minecraft, captchaTexture);
            captchaTexture = null;
        }
    }

    @Override
    public void removed() {
        // Runs when the screen is replaced or closed, so the last challenge texture is freed.
        releaseCaptcha();
        super.removed();
    }

    private void refresh() {
        // With no targets a placeholder name is shown and submit stays disabled.
        String name = targets.isEmpty() ? Lang.tr("report.none") : targets.get(targetIndex).name();
        targetButton.setMessage(Component.literal(Lang.tr("report.target"))
                .append(Component.literal(name).withStyle(ChatFormatting.YELLOW)));

        String kind = useScreenshot
                ? Lang.tr("report.evidence.screenshot")
                : Lang.tr("report.evidence.chat", ChatLog.snapshot().size());
        kindButton.setMessage(Component.literal(Lang.tr("report.evidence", kind)));
        // Without a screenshot the evidence stays on chat, so the toggle is greyed out.
        kindButton.active = screenshot != null;
        // Blocks double submission while a report is in flight, and blocks submission when there
        // is nobody to report.
        submitButton.active = !sending && !targets.isEmpty();
    }

    private void submit() {
        // Checks run in order: reason, then CAPTCHA, then chat evidence. The first one that fails
        // sets the status and returns before any network call.
        if (sending || targets.isEmpty()) return;

        String reason = reasonBox.getValue().trim();
        if (reason.isEmpty()) {
            status = Lang.tr("report.need_reason");
            return;
        }

        String answer = captchaBox.getValue().trim();
        // Copied to a local because `loadCaptcha` can clear the volatile field while this report
        // is being built.
        String challenge = captchaId;
        if (challenge == null || answer.isEmpty()) {
            status = Lang.tr("report.captcha_needed");
            return;
        }

        if (!useScreenshot && ChatLog.snapshot().isEmpty()) {
            status = Lang.tr("report.no_chat");
            return;
        }

        // Set before `refresh` so the submit button is disabled right away.
        sending = true;
        status = Lang.tr("report.sending");
        refresh();

        // Target and evidence kind are captured now, so changes made on the form after pressing
        // submit do not affect the request.
        AdminApi.Player target = targets.get(targetIndex);
        boolean shot = useScreenshot;
        Thread t = new Thread(() -> {
            try {
                Minecraft mc = Minecraft.getInstance();
                AdminApi.Player me = new AdminApi.Player(mc.getUser().getName(),
                        mc.getUser().getProfileId());
                // Sends either the screenshot bytes or a chat snapshot, never both; the other
                // argument is null.
                int id = AdminApi.submitReport(me, target,
                        shot ? "screenshot" : "chat", reason,
                        shot ? screenshot : null,
                        shot ? null : ChatLog.snapshot(),
                        SelmeVexClient.modVersion(), challenge, answer);

                // Closing the screen and posting the chat line must happen on the client thread.
                mc.execute(() -> {
                    onClose();
                    if (mc.player != null) {
                        Compat.chat(mc.player, Component.literal("[P2P] ")
                                .withStyle(ChatFormatting.AQUA)
                                .append(Component.literal(Lang.tr("report.sent", target.name(), id))
                                        .withStyle(ChatFormatting.WHITE)));
                    }
                });
            } catch (AdminApi.CaptchaFailedException e) {
                // A rejected answer shows the exception's own message, re-enables submit and loads
                // a new challenge.
                status = e.getMessage();
                sending = false;
                // `refresh` re-enables the submit button, and `loadCaptcha` replaces the
                // challenge, because both touch widgets on the client thread.
                Minecraft.getInstance().execute(() -> {
                    refresh();
                    loadCaptcha();
                });
            } catch (Exception e) {
                SelmeVexClient.LOG.warn("Report failed", e);
                // Any other error also gets a new challenge, so the user must answer again before
                // retrying.
                status = Lang.tr("common.failed", e.getMessage());
                sending = false;
                Minecraft.getInstance().execute(() -> {
                    refresh();
                    loadCaptcha();
                });
            }
        }, "selmevex-report");
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void draw(Canvas g, int mouseX, int mouseY, float delta) {
        int y = top();
        int x = width / 2 - 120;

        g.centeredText(font, title, width / 2, y - 20, 0xFFFFFFFF);
        g.centeredText(font, Lang.tr("report.reason_label"), width / 2, y + 49, 0xFFC0C0C0);

        // CAPTCHA box on the left, answer field on the right.
        g.fill(x - 1, y + 87, x + 101, y + 123, 0xFF505050);
        if (captchaTexture != null) {
            g.blit(captchaTexture, x, y + 88, 0.0F, 0.0F, 100, 35, 100, 35);
        } else {
            // Placeholder while a challenge is loading or after a failed load.
            g.centeredText(font, "...", x + 50, y + 101, 0xFFC0C0C0);
        }
        g.text(font, Lang.tr("report.captcha_label"), x + 106, y + 84, 0xFFC0C0C0);

        g.centeredText(font, Lang.tr("report.notice"), width / 2, y + 158, 0xFF909090);
        if (!status.isEmpty()) {
            g.centeredText(font, status, width / 2, y + 172, 0xFFFFD060);
        }
    }

    @Override
    public void onClose() {
        // Closes to the game instead of a parent screen; `removed` then frees the challenge
        // texture.
        Compat.setScreen(minecraft, null);
    }
}
