/*
 * The typed lines of the stand-in launcher, each run on the client thread: the person's keyboard,
 * mouse and eyes, since the stand-in game draws no window.
 */
package stubs;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.server.IntegratedServer;

/**
 * Turns one typed line into an action on the current screen or game: a leading slash goes to
 * command, and otherwise the first word picks the action and the rest is its argument. Widgets are
 * addressed by their index in the screen's widget list, as the screen line numbers them. Bad
 * numbers, a missing screen or a missing widget raise exceptions that run turns into a printed
 * message with HELP. A server command waits up to ten seconds for a task queued on the integrated
 * server after it.
 */
final class Lines {
    static final String HELP = """
            [game] lines: /COMMAND | screen | click N | type N TEXT | mouse X Y | scroll AMOUNT | esc | key NAME
            [game]        world NAME | pause | multiplayer | say TEXT | quit""";

    private final Minecraft mc;
    private final CommandDispatcher<FabricClientCommandSource> commands;
    private final Path gameDir;
    private final FabricClientCommandSource source = new FabricClientCommandSource() { };

    Lines(Minecraft mc, CommandDispatcher<FabricClientCommandSource> commands, Path gameDir) {
        this.mc = mc;
        this.commands = commands;
        this.gameDir = gameDir;
    }

    void run(String line) {
        String trimmed = line.trim();
        if (trimmed.startsWith("/")) {
            command(trimmed.substring(1));
            return;
        }
        String[] w = trimmed.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        Screen screen = mc.gui.screen();
        try {
            switch (w[0]) {
                case "" -> { }
                case "screen" -> print(screen);
                case "click" -> click(widget(screen, arg));
                case "type" -> type(widget(screen, arg.split(" ", 2)[0]), arg.contains(" ") ? arg.split(" ", 2)[1] : "");
                case "mouse" -> {
                    String[] xy = arg.split("\\s+");
                    need(screen).mouseClicked(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), 0);
                }
                case "scroll" -> {
                    double amount = Double.parseDouble(arg);
                    // Each whole or partial unit of amount gives one notch of sign(amount) at the
                    // screen's centre: 2.5 gives three notches of +1, -1 gives one of -1, and 0
                    // gives none.
                    for (int i = 0; i < Math.abs(amount); i++) {
                        need(screen).mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, Math.signum(amount));
                    }
                }
                case "esc" -> need(screen).onClose();
                case "key" -> key(arg);
                case "world" -> {
                    if (mc.player != null) mc.print("[game] already in a world");
                    else new IntegratedServer(mc, arg.isEmpty() ? "New World" : arg).start();
                }
                case "pause" -> {
                    if (mc.player == null) mc.print("[game] not in a world");
                    else mc.gui.setScreen(new PauseScreen(true));
                }
                case "multiplayer" -> mc.gui.setScreen(new JoinMultiplayerScreen(new TitleScreen()));
                case "say" -> {
                    if (mc.getConnection() == null) mc.print("[game] not in a world");
                    else mc.getConnection().send("CHAT " + arg);
                }
                case "quit" -> mc.stop();
                default -> mc.print("[game] unknown line: " + trimmed + "\n" + HELP);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            mc.print("[game] cannot do \"" + trimmed + "\": " + e.getMessage() + "\n" + HELP);
        }
    }

    /**
     * A client command; failing that, in a world, a command of the server played on, run there
     * with the player's rights.
     */
    private void command(String input) {
        if (commands.hasCommand(input)) {
            try {
                commands.execute(input, source);
            } catch (CommandSyntaxException e) {
                mc.print("[game] " + e.getMessage());
            }
            return;
        }
        if (mc.getConnection() == null) {
            mc.print("[game] Unknown command: /" + input);
            return;
        }
        mc.getConnection().send("COMMAND " + input);
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) return;
        // The world's own server has run it before the next line, as when a person types.
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.execute(() -> done.complete(null));
        try {
            done.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            mc.print("[game] the server did not answer: " + e);
        }
    }

    private static Screen need(Screen screen) {
        if (screen == null) throw new IllegalArgumentException("no screen is open");
        return screen;
    }

    private static AbstractWidget widget(Screen screen, String index) {
        List<AbstractWidget> widgets = need(screen).widgets();
        int i = Integer.parseInt(index.trim());
        if (i < 0 || i >= widgets.size()) throw new IllegalArgumentException("no widget " + i);
        return widgets.get(i);
    }

    private void click(AbstractWidget w) {
        if (!w.active || !w.visible) {
            mc.print("[game] \"" + w.getMessage().getString() + "\" is inactive");
            return;
        }
        w.onClick();
    }

    private void type(AbstractWidget w, String text) {
        if (!(w instanceof EditBox box)) throw new IllegalArgumentException("not a text field");
        if (!box.active || !box.isEditable()) {
            mc.print("[game] \"" + w.getMessage().getString() + "\" takes no typing now");
            return;
        }
        box.setValue(text);
    }

    private void key(String name) {
        for (KeyMapping k : KeyMappingHelper.registered()) {
            if (k.getName().equals(name) || I18n.get(k.getName()).equalsIgnoreCase(name)) {
                k.click();
                return;
            }
        }
        StringBuilder known = new StringBuilder();
        for (KeyMapping k : KeyMappingHelper.registered()) known.append(' ').append(k.getName());
        mc.print("[game] no key " + name + "; keys:" + known);
    }

    /** The screen as a person reads it: title, numbered widgets, then what its draw puts on screen. */
    private void print(Screen screen) {
        if (screen == null) {
            mc.print("== no screen: " + (mc.player != null ? "playing" : "none") + " ==");
            return;
        }
        StringBuilder sb = new StringBuilder("== " + screen.getTitle().getString() + " ("
                + screen.getClass().getSimpleName() + ", " + screen.width + "x" + screen.height + ") ==");
        List<AbstractWidget> widgets = screen.widgets();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget w = widgets.get(i);
            sb.append("\n  [").append(i).append("] ");
            if (w instanceof EditBox box) {
                sb.append("field \"").append(w.getMessage().getString()).append("\" = \"").append(box.getValue()).append('"');
                if (box.getHint() != null && box.getValue().isEmpty()) sb.append(" (hint: ").append(box.getHint().getString()).append(')');
                if (!box.isEditable()) sb.append(" (read-only)");
            } else {
                sb.append("button \"").append(w.getMessage().getString()).append('"');
            }
            if (!w.active) sb.append(" (inactive)");
        }
        GuiGraphics g = new GuiGraphics();
        screen.render(g, -1, -1, 0);
        for (GuiGraphics.Drawn d : g.drawn()) {
            if (d.image() == null) {
                sb.append("\n  text @").append(d.x()).append(',').append(d.y()).append(": ").append(d.text());
            } else {
                sb.append("\n  image @").append(d.x()).append(',').append(d.y()).append(' ').append(d.w()).append('x')
                        .append(d.h()).append(": ").append(d.image()).append(saved(d));
            }
        }
        mc.print(sb.append("\n== end ==").toString());
    }

    /** A texture made in memory (the captcha) is saved as a PNG, so a person can look at it. */
    private String saved(GuiGraphics.Drawn d) {
        DynamicTexture texture = mc.getTextureManager().getTexture(d.image());
        if (texture == null) return "";
        Path file = gameDir.resolve("screens").resolve(d.image().toString().replaceAll("[:/]", "_") + ".png");
        try {
            Files.createDirectories(file.getParent());
            NativeImage image = texture.getPixels();
            image.writeToFile(file);
            return " (saved as " + file + ")";
        } catch (IOException e) {
            return " (cannot save: " + e.getMessage() + ")";
        }
    }
}
