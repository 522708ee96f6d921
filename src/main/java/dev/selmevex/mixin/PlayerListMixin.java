/*
 * Hooks the start of PlayerList.isOp: while a HostService session exists, the singleplayer owner
 * is answered true, and every other player falls through to the game's own check.
 */
package dev.selmevex.mixin;

import dev.selmevex.host.HostService;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While hosting, the singleplayer owner is always reported as an operator.
 */
@Mixin(PlayerList.class)
public abstract class PlayerListMixin {
    @Shadow @Final private MinecraftServer server;

    /**
     * Setting a return value on this cancellable head injection skips the game's operator lookup.
     */
    @Inject(method = "isOp", at = @At("HEAD"), cancellable = true)
    private void selmevex$hostIsOp(NameAndId player, CallbackInfoReturnable<Boolean> cir) {
        // active() is read on every call, so once stop() clears the session the owner gets the
        // game's normal answer again.
        if (HostService.active() != null && server.isSingleplayerOwner(player)) {
            cir.setReturnValue(true);
        }
    }
}
