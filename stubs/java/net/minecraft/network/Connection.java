// Plain stand-in for the game's network connection: the stand-in's game server makes one for each
// accepted player and calls channelActive when the channel opens, as the game does; its address
// is the one the server prints, bans by IP and refuses on. ConnectionMixin changes it.
package net.minecraft.network;

import io.netty.channel.ChannelHandlerContext;

import java.net.SocketAddress;

public class Connection {
    private SocketAddress address;

    public void channelActive(ChannelHandlerContext ctx) {
        address = ctx.channel().remoteAddress();
    }

    public SocketAddress getRemoteAddress() {
        return address;
    }
}
