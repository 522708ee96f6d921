// Plain stand-in for brigadier's dispatcher: literal words lead down the tree; the deepest node
// reached runs its command. Words left over are arguments, read from the input by a node without
// children (the stand-in's vanilla commands); a node with children refuses them. A node whose
// requirement the source does not meet refuses to run.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new ConcurrentHashMap<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
        return command;
    }

    /** True if the input's first word names a registered command. */
    public boolean hasCommand(String input) {
        return roots.containsKey(input.trim().split("\\s+")[0]);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split("\\s+");
        LiteralArgumentBuilder<S> node = roots.get(words[0]);
        if (node == null) throw new CommandSyntaxException("Unknown command: " + words[0]);
        if (!node.getRequirement().test(source)) {
            throw new CommandSyntaxException("You do not have permission to use /" + words[0]);
        }
        int i = 1;
        while (i < words.length && node.child(words[i]) != null) node = node.child(words[i++]);
        if (node.getCommand() == null || (i < words.length && node.hasChildren())) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input.trim());
        }
        return node.getCommand().run(new CommandContext<>(source, input.trim()));
    }
}
