// Plain stand-in for the vanilla /pardon command.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class PardonCommand {
    private PardonCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("pardon")
                .requires(s -> s.hasPermission(3)).executes(c -> {
            String[] a = Commands.args(c);
            if (a.length != 1) throw new CommandSyntaxException("Usage: /pardon <player>");
            // Vanilla takes several profiles and saves banned-players.json, but this stub removes
            // one lower-cased name from memory.
            if (c.getSource().getServer().getPlayerList().bans().remove(a[0].toLowerCase(Locale.ROOT)) == null) {
                c.getSource().sendFailure("Nothing changed. The player isn't banned");
                return 0;
            }
            c.getSource().sendSuccess("Unbanned " + a[0]);
            return 1;
        }));
    }
}
