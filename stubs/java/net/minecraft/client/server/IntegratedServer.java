// Plain stand-in for the singleplayer world's server: the owner joins in-process, and
// publishServer opens the stand-in game port on loopback.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;
    private final WorldData worldData;
    private final ServerPlayer owner;

    public IntegratedServer(Minecraft minecraft, String levelName) {
        this.minecraft = minecraft;
        // As the game's default for a new world: no commands.
        this.worldData = new WorldData(levelName, false);
        User user = minecraft.getUser();
        this.owner = new ServerPlayer(new GameProfile(user.getProfileId(), user.getName()), null,
                line -> minecraft.execute(() -> {
                    ClientPacketListener c = minecraft.getConnection();
                    if (c != null) c.handle(line);
                }), () -> { });
        CommandRegistrationCallback.EVENT.invoker().register(getCommands(), null, Commands.CommandSelection.INTEGRATED);
    }

    /** Enters the world: the owner's client joins at once; call on the client thread. */
    public void start() {
        minecraft.joinWorld(this, new ClientPacketListener(minecraft, line -> execute(() -> handle(owner, line)),
                () -> { }, null));
        execute(() -> add(owner));
        log("Started world \"" + worldData.getLevelName() + "\"");
    }

    public boolean isPublished() {
        return listenPort() >= 0;
    }

    public int getPort() {
        return listenPort();
    }

    public boolean publishServer(MultiplayerScope scope, boolean allowCommands, int port) {
        try {
            // Always binds loopback and ignores the scope argument, so only this machine can join,
            // while the game opens a published world to players on the local network.
            listen(port);
            getPlayerList().setAllowCommandsForAllPlayers(allowCommands);
            log("Local game hosted on port " + port);
            return true;
        } catch (IOException e) {
            log("Cannot open the game port " + port + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public WorldData getWorldData() {
        return worldData;
    }

    @Override
    public boolean isSingleplayerOwner(NameAndId player) {
        return owner.getGameProfile().name().equals(player.name());
    }

    @Override
    protected void log(String line) {
        minecraft.print("[server] " + line);
    }
}
