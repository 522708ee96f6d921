// Plain stand-in for the game server. Not a game engine: a line-based TCP server keeps the player
// list, passes chat on, runs the command dispatcher and the ban/op lists. A client says
// "HELLO <uuid> <name>"; the server answers WELCOME or "DISCONNECT <reason>", then sends PLAYERS,
// CHAT, SYSTEM and DISCONNECT lines; the client sends "CHAT <text>" and "COMMAND <input>" (run
// with the player's rights, answered in SYSTEM lines).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

public abstract class MinecraftServer {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        return t;
    });
    private final PlayerList playerList = new PlayerList(this, 8);
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private volatile ServerSocket listener;

    public void execute(Runnable task) {
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    log("task failed: " + e);
                    e.printStackTrace();
                }
            });
        } catch (RejectedExecutionException e) {
            // the server has stopped
        }
    }

    public abstract boolean isSingleplayerOwner(NameAndId player);

    public abstract WorldData getWorldData();

    protected abstract void log(String line);

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    /** Runs a command on the server thread; errors go to the source. */
    public void runCommand(CommandSourceStack source, String input) {
        try {
            commands.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(e.getMessage());
        }
    }

    protected int listenPort() {
        ServerSocket s = listener;
        return s == null ? -1 : s.getLocalPort();
    }

    /** Opens the game port on loopback. */
    protected void listen(int port) throws IOException {
        // Binds loopback only, so players on other machines cannot connect, unlike the game's
        // server, which accepts players over the network.
        ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        listener = s;
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    serve(s.accept());
                } catch (IOException e) {
                    return;
                }
            }
        }, "Server listener");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket socket) {
        Thread t = new Thread(() -> {
            ServerPlayer player = null;
            try (socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                String[] hello = String.valueOf(in.readLine()).split(" ", 3);
                if (hello.length != 3 || !hello[0].equals("HELLO")) return;
                // As the game does when a player's channel opens.
                Connection connection = new Connection();
                connection.channelActive(context(socket));
                ServerPlayer p = new ServerPlayer(new GameProfile(UUID.fromString(hello[1]), hello[2]),
                        connection.getRemoteAddress(), line -> writeLine(out, line), () -> {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        });
                CompletableFuture<Boolean> admitted = new CompletableFuture<>();
                execute(() -> admitted.complete(login(p)));
                if (!admitted.get()) return;
                player = p;
                String line;
                while ((line = in.readLine()) != null) {
                    String l = line;
                    execute(() -> handle(p, l));
                }
            } catch (Exception e) {
                // a broken connection ends like a closed one
            } finally {
                ServerPlayer p = player;
                if (p != null) execute(() -> remove(p));
            }
        }, "Server connection");
        t.setDaemon(true);
        t.start();
    }

    /** The smallest channel context that Connection reads: a channel with the socket's remote address. */
    private static ChannelHandlerContext context(Socket socket) {
        Channel channel = answering(Channel.class, "remoteAddress", socket.getRemoteSocketAddress());
        return answering(ChannelHandlerContext.class, "channel", channel);
    }

    private static <T> T answering(Class<T> type, String method, Object value) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getName().equals(method)) return value;
            throw new UnsupportedOperationException(m.getName());
        }));
    }

    /** Sends one protocol line (a line break inside becomes a space); both ends use it. */
    public static void writeLine(Writer out, String line) {
        try {
            synchronized (out) {
                out.write(line.replace('\n', ' ') + "\n");
                out.flush();
            }
        } catch (IOException e) {
            // the reader thread sees the closed connection
        }
    }

    private boolean login(ServerPlayer p) {
        String name = p.getGameProfile().name();
        // Name bans here are keyed by the lower-case name, while the game keys them by the
        // player's profile.
        PlayerList.Ban ban = playerList.bans().get(name.toLowerCase(Locale.ROOT));
        PlayerList.Ban ipBan = playerList.ipBans().get(p.getIpAddress());
        // A newcomer whose name is already online is refused here, whereas the game disconnects
        // the player already online; this stub also has no whitelist check.
        String refusal = ban != null ? "You are banned from this server.\nReason: " + ban.reason()
                : ipBan != null ? "Your IP address is banned from this server.\nReason: " + ipBan.reason()
                : playerList.getPlayerByName(name) != null ? "A player named " + name + " is already online"
                : getPlayerCount() >= playerList.getMaxPlayers() ? "The server is full!" : null;
        if (refusal != null) {
            log(name + " was refused: " + refusal.replace('\n', ' '));
            p.send("DISCONNECT " + refusal);
            p.closeConnection();
            return false;
        }
        p.send("WELCOME");
        add(p);
        return true;
    }

    protected void add(ServerPlayer p) {
        p.connection = new ServerGamePacketListenerImpl(this, p);
        playerList.getPlayers().add(p);
        sendPlayerList();
        broadcast("SYSTEM " + p.getGameProfile().name() + " joined the game");
        log(p.getGameProfile().name() + " joined from " + p.address());
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection, null, this);
    }

    protected void handle(ServerPlayer p, String line) {
        if (line.startsWith("CHAT ")) {
            GameProfile g = p.getGameProfile();
            broadcast("CHAT " + g.id() + " " + g.name() + " " + line.substring(5));
        } else if (line.startsWith("COMMAND ")) {
            runCommand(new CommandSourceStack(this, p), line.substring(8));
        }
    }

    /** Tells the player why, closes its connection and drops it from the list. */
    public void kick(ServerPlayer p, String reason) {
        log(p.getGameProfile().name() + " was disconnected: " + reason.replace('\n', ' '));
        p.send("DISCONNECT " + reason);
        p.closeConnection();
        remove(p);
    }

    private void remove(ServerPlayer p) {
        if (playerList.getPlayers().remove(p)) {
            sendPlayerList();
            broadcast("SYSTEM " + p.getGameProfile().name() + " left the game");
        }
    }

    private void broadcast(String line) {
        for (ServerPlayer p : playerList.getPlayers()) p.send(line);
    }

    private void sendPlayerList() {
        StringBuilder sb = new StringBuilder("PLAYERS");
        for (ServerPlayer p : playerList.getPlayers()) {
            sb.append(' ').append(p.getGameProfile().id()).append(',').append(p.getGameProfile().name());
        }
        broadcast(sb.toString());
    }

    /** Stops the server: the game port closes and every player is disconnected. */
    public void halt() {
        // Saves nothing, unlike the game's shutdown, which writes players and the world before
        // stopping.
        ServerSocket s = listener;
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
        execute(() -> {
            for (ServerPlayer p : List.copyOf(playerList.getPlayers())) kick(p, "Server closed");
        });
        executor.shutdown();
    }

    public enum MultiplayerScope {
        LAN
    }

    public record WorldData(String levelName, boolean allowCommands) {
        public String getLevelName() {
            return levelName;
        }

        public boolean isAllowCommands() {
            return allowCommands;
        }
    }
}
