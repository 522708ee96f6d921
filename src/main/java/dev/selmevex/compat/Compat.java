/*
 * Collects the game and Fabric API calls the mod needs into static one-line wrappers: screens,
 * chat messages, key bindings, client commands, click events on text, screenshots, dynamic
 * textures, LAN publishing, connecting and session joins. Each method delegates directly to the
 * underlying API and passes its return value or exception through unchanged. None of them hold
 * state, so they can be called in any order.
 */
package dev.selmevex.compat;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Wraps the Minecraft and Fabric API calls whose signatures differ between game versions, so the
 * rest of the mod goes through one place.
 */
public final class Compat {
    /**
     * Static helpers only; no instances.
     */
    private Compat() {
    }

    public static boolean publishLan(IntegratedServer server, int port) {
        // Opens the integrated server to LAN on the given port and returns the game's own success
        // flag.
        return server.publishServer(MinecraftServer.MultiplayerScope.LAN, false, port);
    }

    public static void setScreen(Minecraft mc, Screen screen) {
        // Passing null closes the current screen and returns to the game.
        mc.gui.setScreen(screen);
    }

    public static Screen screen(Minecraft mc) {
        // Used by `ReportScreen` to check whether it is still the screen being shown.
        return mc.gui.screen();
    }

    public static void chat(LocalPlayer player, Component message) {
        player.sendSystemMessage(message);
    }

    public static RenderTarget mainRenderTarget(Minecraft mc) {
        return mc.gameRenderer.mainRenderTarget();
    }

    public static KeyMapping registerKey(KeyMapping key) {
        return KeyMappingHelper.registerKeyMapping(key);
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return ClientCommands.literal(name);
    }

    public static List<AbstractWidget> widgets(Screen screen) {
        return Screens.getWidgets(screen);
    }

    public static KeyMapping newKeyMapping(String name, int key) {
        // Key bindings made here always appear under the multiplayer category.
        return new KeyMapping(name, key, KeyMapping.Category.MULTIPLAYER);
    }

    public static String profileName(GameProfile profile) {
        return profile.name();
    }

    public static UUID profileId(GameProfile profile) {
        return profile.id();
    }

    public static boolean isOwner(MinecraftServer server, ServerPlayer player) {
        return server.isSingleplayerOwner(player.nameAndId());
    }

    public static MutableComponent runCommandOnClick(MutableComponent text, String command,
            Component hover) {
        // The click and hover events are merged into the existing style.
        return text.withStyle(s -> s
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(hover)));
    }

    /**
     * Replaces any click event on the text's style with one that copies `value` to the clipboard.
     */
    public static MutableComponent copyOnClick(MutableComponent text, String value) {
        return text.withStyle(s -> s
                .withClickEvent(new ClickEvent.CopyToClipboard(value)));
    }

    public static void takeScreenshot(Minecraft mc, Consumer<NativeImage> callback) {
        // The callback receives the captured image of the main render target.
        Screenshot.takeScreenshot(mainRenderTarget(mc), callback);
    }

    public static void registerTexture(Minecraft mc, String id, NativeImage image) {
        // The id must parse as an identifier such as "selmevex:captcha/1"; the same string is used
        // as the texture's label.
        mc.getTextureManager().register(Identifier.parse(id), new DynamicTexture(() -> id, image));
    }

    public static void releaseTexture(Minecraft mc, String id) {
        // Frees the texture registered under the same id string by `registerTexture`.
        mc.getTextureManager().release(Identifier.parse(id));
    }

    public static void connect(Screen parent, Minecraft mc, String host, int port, String name) {
        // The address string stored in the server entry is built from the host and port.
        ServerAddress address = new ServerAddress(host, port);
        ServerData data = new ServerData(name, address.toString(), ServerData.Type.OTHER);
        // Starts the connection from the given parent screen; `ServerData.Type.OTHER` keeps the
        // entry out of the LAN and real-server types.
        ConnectScreen.startConnecting(parent, mc, address, data, false, null);
    }

    public static boolean isOfflineDeveloperMode(Minecraft mc) {
        return mc.isOfflineDeveloperMode();
    }

    public static void joinServer(Minecraft mc, UUID profileId, String accessToken, String serverId)
            throws AuthenticationException {
        // Authentication failures propagate to the caller as `AuthenticationException`.
        mc.services().sessionService().joinServer(profileId, accessToken, serverId);
    }
}
