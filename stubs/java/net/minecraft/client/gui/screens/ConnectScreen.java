// Plain stand-in for joining a server: a line-based connection to the stand-in game server (see
// MinecraftServer). What the server says is printed; a refusal or a lost connection returns to the
// parent screen.
package net.minecraft.client.gui.screens;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ConnectScreen extends Screen {
    private final Screen parent;

    private ConnectScreen(Screen parent) {
        super(Component.literal("Connecting to the server..."));
        this.parent = parent;
    }

    /**
     * quickPlay and transferState are ignored here, while the game uses them.
     */
    public static void startConnecting(Screen parent, Minecraft mc, ServerAddress address, ServerData data,
            boolean quickPlay, Object transferState) {
        ConnectScreen screen = new ConnectScreen(parent);
        mc.gui.setScreen(screen);
        Thread t = new Thread(() -> screen.connect(mc, address, data), "Server Connector");
        t.setDaemon(true);
        t.start();
    }

    private void connect(Minecraft mc, ServerAddress address, ServerData data) {
        Socket socket = new Socket();
        ClientPacketListener listener = null;
        try {
            socket.connect(new InetSocketAddress(address.getHost(), address.getPort()), 10_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            User user = mc.getUser();
            MinecraftServer.writeLine(out, "HELLO " + user.getProfileId() + " " + user.getName());
            String first = in.readLine();
            // A refusal or failure returns straight to the parent here, while the game shows a
            // disconnection screen with the reason.
            if (!"WELCOME".equals(first)) {
                String reason = first != null && first.startsWith("DISCONNECT ") ? first.substring(11) : "Connection lost";
                socket.close();
                mc.execute(() -> {
                    mc.print("[game] Disconnected: " + reason);
                    mc.gui.setScreen(parent);
                });
                return;
            }
            ClientPacketListener joined = new ClientPacketListener(mc, line -> MinecraftServer.writeLine(out, line), () -> close(socket), parent);
            listener = joined;
            mc.execute(() -> {
                mc.joinWorld(null, joined);
                mc.print("[game] Joined " + data.name + " (" + address + ")");
            });
            String line;
            while ((line = in.readLine()) != null) {
                String l = line;
                mc.execute(() -> joined.handle(l));
            }
        } catch (IOException e) {
            close(socket);
            if (listener == null) {
                mc.execute(() -> {
                    mc.print("[game] Failed to connect to the server: " + e.getMessage());
                    mc.gui.setScreen(parent);
                });
                return;
            }
        }
        ClientPacketListener l = listener;
        mc.execute(() -> l.onDisconnect("Connection lost"));
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        g.drawCenteredString(font, title, width / 2, height / 2 - 10, 0xFFFFFFFF);
    }

    /**
     * No cancel button is added and closing does nothing, so an attempt cannot be aborted here,
     * unlike the game's Cancel button.
     */
    @Override
    public void onClose() {
    }
}
