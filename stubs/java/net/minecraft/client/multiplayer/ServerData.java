// Plain stand-in for a server list entry.
package net.minecraft.client.multiplayer;

/**
 * Holds only name, address and type.
 */
public class ServerData {
    public final String name;
    public final String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public enum Type {
        LAN, REALM, OTHER
    }
}
