// Plain stand-in for the game's network connection, for ConnectionMixin to compile against; the
// stand-in's game server keeps plain sockets and applies no mixin.
package net.minecraft.network;

import io.netty.channel.ChannelHandlerContext;

import java.net.SocketAddress;

public class Connection {
    private SocketAddress address;

    public void channelActive(ChannelHandlerContext ctx) {
        address = ctx.channel().remoteAddress();
    }
}
