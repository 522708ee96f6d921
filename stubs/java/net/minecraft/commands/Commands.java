// Plain stand-in for the game's command registry types.
package net.minecraft.commands;

import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;

public final class Commands {
    private Commands() {
    }

    /** The words after the command name. */
    public static String[] args(CommandContext<?> context) {
        String[] words = context.getInput().trim().split("\\s+");
        return Arrays.copyOfRange(words, 1, words.length);
    }

    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}
