// Plain stand-in for who runs a server command: the server, and where its answers go.
package net.minecraft.commands;

import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Consumer<String> feedback;

    public CommandSourceStack(MinecraftServer server, Consumer<String> feedback) {
        this.server = server;
        this.feedback = feedback;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void sendSuccess(String message) {
        feedback.accept(message);
    }

    public void sendFailure(String message) {
        feedback.accept(message);
    }
}
