// Plain stand-in for the sign-in (session) service. It is not rebuilt: every premium join is
// refused, since no account is signed in here.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;

import java.util.UUID;

public class MinecraftSessionService {
    public void joinServer(UUID profileId, String authenticationToken, String serverId)
            throws AuthenticationException {
        throw new AuthenticationException("Invalid session (the stand-in signs in no account)");
    }
}
