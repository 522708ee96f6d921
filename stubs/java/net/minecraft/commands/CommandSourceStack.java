// Plain stand-in for who runs a server command: the server, and the player whose rights it runs
// with and to whose chat its answers go.
package net.minecraft.commands;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** An operator (PlayerList.isOp) has every permission level, up to 4; any other player 0. */
    public boolean hasPermission(int level) {
        return level <= (server.getPlayerList().isOp(player.nameAndId()) ? 4 : 0);
    }

    public void sendSuccess(String message) {
        player.send("SYSTEM " + message);
    }

    public void sendFailure(String message) {
        player.send("SYSTEM " + message);
    }
}
