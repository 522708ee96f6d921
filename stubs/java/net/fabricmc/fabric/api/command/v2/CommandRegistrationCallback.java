// Plain stand-in for Fabric API's server command registration event.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, access, selection) -> {
        for (CommandRegistrationCallback l : listeners) l.register(dispatcher, access, selection);
    });

    /**
     * registryAccess is an Object here, where Fabric passes a CommandBuildContext.
     */
    void register(CommandDispatcher<CommandSourceStack> dispatcher, Object registryAccess,
            Commands.CommandSelection environment);
}
