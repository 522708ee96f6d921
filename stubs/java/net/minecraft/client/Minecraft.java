// Plain stand-in for the game client. Not a renderer: screens draw into a recording GuiGraphics,
// chat and status lines are printed, and the launcher in stubs/ ticks it 20 times a second.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Services;

public class Minecraft {
    private static volatile Minecraft instance;

    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final Options options = new Options();
    public final Font font = new Font();
    public volatile LocalPlayer player;

    private final User user;
    private final PrintStream out;
    private final Runnable exit;
    private final Services services = new Services(new MinecraftSessionService());
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile IntegratedServer server;
    private volatile ClientPacketListener connection;
    private volatile boolean running = true;

    /** out receives everything the player is shown; exit ends the process once the game stops. */
    public Minecraft(User user, PrintStream out, Runnable exit) {
        this.user = user;
        this.out = out;
        this.exit = exit;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public IntegratedServer getSingleplayerServer() {
        return server;
    }

    public boolean hasSingleplayerServer() {
        return server != null;
    }

    /** Queues the task for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public boolean isOfflineDeveloperMode() {
        return false;
    }

    public Services services() {
        return services;
    }

    /** Stops a running world's server (SERVER_STOPPING first), leaves any server, then ends the game. */
    public void stop() {
        IntegratedServer s = server;
        if (s != null) {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(s);
            s.halt();
        }
        ClientPacketListener c = connection;
        if (c != null) c.close();
        running = false;
        print("[game] stopped");
        exit.run();
    }

    public boolean isRunning() {
        return running;
    }

    /** One client tick: the queued tasks, then END_CLIENT_TICK. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                print("[game] task failed: " + e);
                e.printStackTrace();
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /** Prints a chat line, with the action behind each clickable part. */
    public void showChat(Component message) {
        print("[chat] " + describe(message));
    }

    private static String describe(Component c) {
        StringBuilder sb = new StringBuilder(c.contents());
        if (c.getStyle().getClickEvent() instanceof ClickEvent.RunCommand run) {
            sb.append(" <click: ").append(run.command()).append('>');
        } else if (c.getStyle().getClickEvent() instanceof ClickEvent.CopyToClipboard copy) {
            sb.append(" <copy: ").append(copy.value()).append('>');
        }
        for (Component s : c.getSiblings()) sb.append(describe(s));
        return sb.toString();
    }

    /** Enters a world: the player exists from here on and the screen closes. */
    public void joinWorld(IntegratedServer server, ClientPacketListener connection) {
        this.server = server;
        this.connection = connection;
        this.player = new LocalPlayer(this, new GameProfile(user.getProfileId(), user.getName()));
        gui.setScreen(null);
    }

    public void leaveWorld() {
        server = null;
        connection = null;
        player = null;
    }
}
