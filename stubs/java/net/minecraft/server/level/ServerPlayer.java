// Plain stand-in for a player on the server: profile, address, and the line connection to it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.function.Consumer;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;

public class ServerPlayer {
    private final GameProfile profile;
    private final String ip;
    private final Consumer<String> out;
    private final Runnable close;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(GameProfile profile, String ip, Consumer<String> out, Runnable close) {
        this.profile = profile;
        this.ip = ip;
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
        return ip;
    }

    public void send(String line) {
        out.accept(line);
    }

    public void closeConnection() {
        close.run();
    }
}
