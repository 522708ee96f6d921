// Plain stand-in for a server address, "host:port".
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** "host" or "host:port"; the port defaults to 25565. */
    public static ServerAddress parseString(String text) {
        int colon = text.lastIndexOf(':');
        try {
            if (colon > 0) return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
        } catch (NumberFormatException ignored) {
            // not a port: the whole text is the host
        }
        return new ServerAddress(text, 25565);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
