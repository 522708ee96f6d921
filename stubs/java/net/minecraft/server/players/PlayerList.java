// Plain stand-in for the server's player list, operators, and player and IP bans (kept in memory).
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    /** A ban on a player name or an IP address. */
    public record Ban(String target, String reason) {
    }

    private final MinecraftServer server;
    private final int maxPlayers;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Ban> bans = new LinkedHashMap<>();
    private final Map<String, Ban> ipBans = new LinkedHashMap<>();
    private volatile boolean allowCommandsForAllPlayers;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    /**
     * As the game decides: a name in the ops list, the world's owner when the world allows
     * commands, or everyone when the server was published with commands on.
     */
    public boolean isOp(NameAndId player) {
        return ops.contains(player.name().toLowerCase(Locale.ROOT))
                || server.isSingleplayerOwner(player) && server.getWorldData().isAllowCommands()
                || allowCommandsForAllPlayers;
    }

    public void setAllowCommandsForAllPlayers(boolean allow) {
        allowCommandsForAllPlayers = allow;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** Operator names, lower case. */
    public Set<String> ops() {
        return ops;
    }

    /** Banned players by lower-case name; changed on the server thread only. */
    public Map<String, Ban> bans() {
        return bans;
    }

    /** Banned IP addresses; changed on the server thread only. */
    public Map<String, Ban> ipBans() {
        return ipBans;
    }
}
