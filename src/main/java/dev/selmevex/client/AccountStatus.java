package dev.selmevex.client;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.exceptions.AuthenticationUnavailableException;

import dev.selmevex.SelmeVexClient;
import dev.selmevex.compat.Compat;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/**
 * Verifies whether the account in use is premium (online mode) by asking Mojang's session service to join
 * a throwaway server id. The result is cached; the actual work happens off the render thread and the
 * result can be read without blocking via {@link #isPremiumNow()}.
 */
public final class AccountStatus {
    /** Null = not checked yet; TRUE only after a successful join; FALSE after a clean "no" or failure. */
    private static volatile CompletableFuture<Boolean> premium;

    /** Set when the check could not reach Mojang (no network/DNS) rather than a real "not premium". */
    private static volatile Boolean unavailable;

    private AccountStatus() {}

    /**
     * Starts the check if none is cached, then returns the cached result. Setting premium to a
     * non-null future and reading it both happen under the class lock, so concurrent first calls
     * start only one check.
     */
    public static synchronized CompletableFuture<Boolean> premium() {
        if (premium == null) {
            CompletableFuture<Boolean> f = CompletableFuture.supplyAsync(AccountStatus::check);
            premium = f;
            // Only remember a real answer. When Mojang could not be reached or check() threw, the
            // "false" is not kept so that a later call checks again.
            f.whenComplete((ok, e) -> {
                // A null ok means check() threw. A clean "not premium" also reaches retryLater but
                // stays cached, because unavailable is then false.
                if (ok == null || !ok) {
                    retryLater(f);
                }
            });
            // f, not premium: when the check has already failed, retryLater has set premium to null.
            return f;
        }
        return premium;
    }

    /** {@code true} only after Mojang confirmed a premium join; {@code false} until then. Never blocks. */
    public static boolean isPremiumNow() {
        // While the check is still running, this reports false. The first call here is also what
        // starts the check.
        return premium().exceptionally(e -> false).getNow(false);
    }

    /** Drops a failed attempt (unreachable session server, or check() threw) so the next call re-verifies. */
    private static synchronized void retryLater(CompletableFuture<Boolean> f) {
        // The identity test keeps a newer attempt from being dropped if another call already
        // replaced the future. Offline developer mode never sets unavailable, so its false result
        // stays cached.
        if ((f.isCompletedExceptionally() || Boolean.TRUE.equals(unavailable)) && premium == f) {
            premium = null;
        }
    }

    /**
     * Attempts a session join. Success ⇒ a real Mojang account (premium). A network problem (no DNS/route)
     * throws {@link AuthenticationUnavailableException} — we treat that as "offline for now", NOT premium.
     */
    private static boolean check() {
        Minecraft mc = Minecraft.getInstance();
        if (Compat.isOfflineDeveloperMode(mc)) {
            return false;
        }
        User user = mc.getUser();
        try {
            Compat.joinServer(mc, user.getProfileId(), user.getAccessToken(),
                    UUID.randomUUID().toString().replace("-", ""));
            unavailable = false;
            SelmeVexClient.LOG.info("Account verified as premium");
            return true;
        } catch (AuthenticationUnavailableException e) {
            unavailable = true;
            SelmeVexClient.LOG.warn("Cannot reach Mojang session server: {}", e.toString());
            return false;
        } catch (AuthenticationException e) {
            unavailable = false;
            SelmeVexClient.LOG.info("Account is not premium (offline)");
            return false;
        }
    }
}
