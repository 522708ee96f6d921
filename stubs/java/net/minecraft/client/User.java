// Plain stand-in for the signed-in user; the launcher makes an offline one from --username.
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final String name;
    private final UUID uuid;
    private final String accessToken;

    public User(String name, UUID uuid, String accessToken) {
        this.name = name;
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return uuid;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
