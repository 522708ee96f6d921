// Plain stand-in for a player on the server: profile, address (null for the world's owner, who
// plays in-process), and the line connection to it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.Consumer;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;

public class ServerPlayer {
    private final GameProfile profile;
    private final SocketAddress address;
    private final Consumer<String> out;
    private final Runnable close;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(GameProfile profile, SocketAddress address, Consumer<String> out, Runnable close) {
        this.profile = profile;
        this.address = address;
        this.out = out;
        this.close = close;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public NameAndId nameAndId() {
        return new NameAndId(profile.id(), profile.name());
    }

    public String getIpAddress() {
        return address instanceof InetSocketAddress a ? a.getAddress().getHostAddress() : "local";
    }

    /** Where the player plays from, as the server prints it: IP:port, or local. */
    public String address() {
        return address instanceof InetSocketAddress a ? getIpAddress() + ":" + a.getPort() : "local";
    }

    public void send(String line) {
        out.accept(line);
    }

    public void closeConnection() {
        close.run();
    }
}
