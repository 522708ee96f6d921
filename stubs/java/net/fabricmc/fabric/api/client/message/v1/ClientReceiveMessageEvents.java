// Plain stand-in for Fabric API's client chat events, fired by the stand-in's game connection.
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    public static final Event<Chat> CHAT = new Event<>(listeners -> (message, signed, sender, params, time) -> {
        for (Chat l : listeners) l.onReceiveChatMessage(message, signed, sender, params, time);
    });
    public static final Event<Game> GAME = new Event<>(listeners -> (message, overlay) -> {
        for (Game l : listeners) l.onReceiveGameMessage(message, overlay);
    });

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface Chat {
        /**
         * Fabric types signedMessage and params as the game's signed message and chat type; here
         * they are Objects.
         */
        void onReceiveChatMessage(Component message, Object signedMessage, GameProfile sender, Object params,
                Instant receptionTimestamp);
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}
