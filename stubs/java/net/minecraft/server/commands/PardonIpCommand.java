// Plain stand-in for the vanilla /pardon-ip command.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class PardonIpCommand {
    private PardonIpCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("pardon-ip")
                .requires(s -> s.hasPermission(3)).executes(c -> {
            String[] a = Commands.args(c);
            if (a.length != 1 || !a[0].matches("\\d{1,3}(\\.\\d{1,3}){3}")) throw new CommandSyntaxException("Invalid IP address");
            // Vanilla saves the change to banned-ips.json, but this stub only removes the key from
            // the in-memory map.
            if (c.getSource().getServer().getPlayerList().ipBans().remove(a[0]) == null) {
                c.getSource().sendFailure("Nothing changed. That IP isn't banned");
                return 0;
            }
            c.getSource().sendSuccess("Unbanned IP " + a[0]);
            return 1;
        }));
    }
}
