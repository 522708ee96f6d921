package dev.selmevex.mixin;

import dev.selmevex.host.RealAddresses;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Translates the loopback address of a tunneled connection into the real peer it
 * represents, as recorded in {@link RealAddresses}.
 */
@Mixin(Connection.class)
public abstract class ConnectionMixin {
    @Shadow private SocketAddress address;

    /**
     * At TAIL, after vanilla has stored the channel's remote address, so this overwrite stays in
     * place.
     */
    @Inject(method = "channelActive", at = @At("TAIL"))
    private void selmevex$useRealAddress(ChannelHandlerContext ctx, CallbackInfo ci) {
        if (!(address instanceof InetSocketAddress isa)) {
            return;
        }
        // Only loopback connections can be tunnel connections.
        if (isa.getAddress() == null || !isa.getAddress().isLoopbackAddress()) {
            return;
        }
        // The remote port the game server sees is the local port of the host's outgoing socket,
        // the key used by RealAddresses.
        InetSocketAddress real = RealAddresses.lookup(isa.getPort());
        if (real != null) {
            this.address = real;
        }
    }
}
