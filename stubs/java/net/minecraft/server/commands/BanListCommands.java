// Plain stand-in for the vanilla /banlist command.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;

public final class BanListCommands {
    private BanListCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("banlist")
                .requires(s -> s.hasPermission(3)).executes(c -> {
            String[] a = Commands.args(c);
            String which = a.length > 0 ? a[0] : "";
            PlayerList list = c.getSource().getServer().getPlayerList();
            List<PlayerList.Ban> shown = new ArrayList<>();
            if (!which.equals("ips")) shown.addAll(list.bans().values());
            if (!which.equals("players")) shown.addAll(list.ipBans().values());
            if (shown.isEmpty()) {
                c.getSource().sendSuccess("There are no bans");
                return 0;
            }
            c.getSource().sendSuccess("There are " + shown.size() + " ban(s):");
            // Vanilla's entry line also names who issued the ban ("X was banned by Y: reason"),
            // but this stub has no source to show.
            for (PlayerList.Ban b : shown) c.getSource().sendSuccess(b.target() + " was banned: " + b.reason());
            return shown.size();
        }));
    }
}
