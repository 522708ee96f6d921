// Plain stand-in for the vanilla /ban-ip command: an address, or the address of an online player.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public final class BanIpCommands {
    private BanIpCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("ban-ip")
                .requires(s -> s.hasPermission(3)).executes(c -> {
            String[] a = Commands.args(c);
            if (a.length < 1) throw new CommandSyntaxException("Usage: /ban-ip <target> [<reason>]");
            MinecraftServer server = c.getSource().getServer();
            ServerPlayer named = server.getPlayerList().getPlayerByName(a[0]);
            String ip = a[0].matches("\\d{1,3}(\\.\\d{1,3}){3}") ? a[0] : named != null ? named.getIpAddress() : null;
            if (ip == null) throw new CommandSyntaxException("Invalid IP address or unknown player");
            String reason = a.length > 1 ? String.join(" ", Arrays.copyOfRange(a, 1, a.length)) : "Banned by an operator.";
            if (server.getPlayerList().ipBans().containsKey(ip)) {
                c.getSource().sendFailure("Nothing changed. That IP is already banned");
                return 0;
            }
            server.getPlayerList().ipBans().put(ip, new PlayerList.Ban(ip, reason));
            c.getSource().sendSuccess("Banned IP " + ip + ": " + reason);
            for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
                if (p.getIpAddress().equals(ip)) server.kick(p, "Your IP address is banned from this server.\nReason: " + reason);
            }
            return 1;
        }));
    }
}
