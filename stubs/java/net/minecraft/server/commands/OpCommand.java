// Plain stand-in for the vanilla /op command.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class OpCommand {
    private OpCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("op")
                .requires(s -> s.hasPermission(3)).executes(c -> {
            String[] a = Commands.args(c);
            if (a.length != 1) throw new CommandSyntaxException("Usage: /op <player>");
            // Vanilla takes several targets and saves a permission level to ops.json, but this
            // stub adds one lower-cased name.
            if (!c.getSource().getServer().getPlayerList().ops().add(a[0].toLowerCase(Locale.ROOT))) {
                c.getSource().sendFailure("Nothing changed. The player already is an operator");
                return 0;
            }
            c.getSource().sendSuccess("Made " + a[0] + " a server operator");
            return 1;
        }));
    }
}
