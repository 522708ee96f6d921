// Plain stand-in for the player in a world: system messages go to the printed chat.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final Minecraft minecraft;
    private final GameProfile profile;

    public LocalPlayer(Minecraft minecraft, GameProfile profile) {
        this.minecraft = minecraft;
        this.profile = profile;
    }

    public void sendSystemMessage(Component message) {
        minecraft.showChat(message);
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
