// Plain stand-in for the client's game connection: the line protocol of the stand-in game server
// (PLAYERS, CHAT, SYSTEM, DISCONNECT), handled on the client thread.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Unlike the game's listener, which handles decoded packets from its network connection, this stub
 * reads plain text lines.
 */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Consumer<String> toServer;
    private final Runnable close;
    private final Screen parent;
    private volatile List<PlayerInfo> players = List.of();

    /** parent: where a disconnect returns to. */
    public ClientPacketListener(Minecraft minecraft, Consumer<String> toServer, Runnable close, Screen parent) {
        this.minecraft = minecraft;
        this.toServer = toServer;
        this.close = close;
        this.parent = parent;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players;
    }

    public void send(String line) {
        toServer.accept(line);
    }

    public void close() {
        close.run();
    }

    /** One line from the server. */
    public void handle(String line) {
        String[] p = line.split(" ", 2);
        String rest = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "PLAYERS" -> {
                List<PlayerInfo> list = new ArrayList<>();
                for (String entry : rest.split(" ")) {
                    String[] e = entry.split(",", 2);
                    if (e.length == 2) list.add(new PlayerInfo(new GameProfile(UUID.fromString(e[0]), e[1])));
                }
                // Each PLAYERS line replaces the whole list, while the game adds and removes
                // entries with separate update packets.
                players = List.copyOf(list);
            }
            case "CHAT" -> {
                String[] c = rest.split(" ", 3);
                GameProfile sender = new GameProfile(UUID.fromString(c[0]), c[1]);
                String text = c.length > 2 ? c[2] : "";
                ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(Component.literal(text), null, sender,
                        null, Instant.now());
                minecraft.showChat(Component.literal("<" + c[1] + "> " + text));
            }
            case "SYSTEM" -> {
                ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(Component.literal(rest), false);
                minecraft.showChat(Component.literal(rest));
            }
            case "DISCONNECT" -> onDisconnect(rest);
            default -> minecraft.print("[game] unknown server line: " + line);
        }
    }

    /** Leaves the server (once) and returns to the parent screen. */
    public void onDisconnect(String reason) {
        if (minecraft.getConnection() != this) return;
        minecraft.leaveWorld();
        close.run();
        minecraft.print("[game] Disconnected: " + reason);
        minecraft.gui.setScreen(parent);
    }
}
