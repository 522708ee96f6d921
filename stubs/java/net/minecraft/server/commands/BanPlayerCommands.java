// Plain stand-in for the vanilla /ban command: refuses the name at login and disconnects the player.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public final class BanPlayerCommands {
    private BanPlayerCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("ban")
                .requires(s -> s.hasPermission(3)).executes(c -> {
            String[] a = Commands.args(c);
            if (a.length < 1) throw new CommandSyntaxException("Usage: /ban <player> [<reason>]");
            String reason = a.length > 1 ? String.join(" ", Arrays.copyOfRange(a, 1, a.length)) : "Banned by an operator.";
            MinecraftServer server = c.getSource().getServer();
            String key = a[0].toLowerCase(Locale.ROOT);
            if (server.getPlayerList().bans().containsKey(key)) {
                c.getSource().sendFailure("Nothing changed. The player is already banned");
                return 0;
            }
            // Vanilla saves bans to banned-players.json, with the source, date and expiry. This
            // stub keeps only the name and reason in the PlayerList map.
            server.getPlayerList().bans().put(key, new PlayerList.Ban(a[0], reason));
            c.getSource().sendSuccess("Banned " + a[0] + ": " + reason);
            ServerPlayer online = server.getPlayerList().getPlayerByName(a[0]);
            if (online != null) server.kick(online, "You are banned from this server.\nReason: " + reason);
            return 1;
        }));
    }
}
