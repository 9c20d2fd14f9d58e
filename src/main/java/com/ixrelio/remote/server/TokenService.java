/*
 * Hands out the bearer tokens that signed-in Clients send with every authenticated call. A token is
 * 32 random bytes in URL-safe Base64 and is kept only in this Server's memory together with the
 * user it was issued to, so a Server restart ends every session. A token not used for IDLE_TIMEOUT
 * lapses; the next call with it gets 401 and the Client asks its user to sign in again.
 */
package com.ixrelio.remote.server;

import com.ixrelio.security.User;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/** Issues, looks up and revokes the Server's session tokens. */
@Service
@Profile("ebos-server")
public class TokenService {

    /** A session unused for this long has ended. */
    static final long IDLE_TIMEOUT_MILLIS = Duration.ofHours(12).toMillis();

    private static final int TOKEN_BYTES = 32;

    private final SecureRandom random = new SecureRandom();
    private final LongSupplier clock;

    private static final class Session {
        final User user;
        volatile long lastUsed;

        Session(User user, long lastUsed) {
            this.user = user;
            this.lastUsed = lastUsed;
        }
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    @Autowired
    public TokenService() {
        this(System::currentTimeMillis);
    }

    TokenService(LongSupplier clock) {
        this.clock = clock;
    }

    /** A new token for the user who has just signed in. */
    public String issue(User user) {
        if (user == null) {
            throw new IllegalArgumentException("A user is required");
        }
        purgeExpired();
        byte[] bytes = new byte[TOKEN_BYTES];
        String token;
        do {
            random.nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        } while (sessions.putIfAbsent(token, new Session(user, clock.getAsLong())) != null);
        return token;
    }

    /**
     * The user the token was issued to, while the token is known and has not lapsed. Each
     * successful lookup counts as use and restarts the idle time.
     */
    public Optional<User> lookup(String token) {
        if (token == null || token.isBlank()) {
            return Optional.empty();
        }
        Session session = sessions.get(token);
        if (session == null) {
            return Optional.empty();
        }
        long now = clock.getAsLong();
        if (now - session.lastUsed >= IDLE_TIMEOUT_MILLIS) {
            sessions.remove(token, session);
            return Optional.empty();
        }
        session.lastUsed = now;
        return Optional.of(session.user);
    }

    /** Ends the session of this token; an unknown token is ignored. */
    public void revoke(String token) {
        if (token != null) {
            sessions.remove(token);
        }
    }

    /** Drops lapsed sessions so tokens that are never used again do not pile up. */
    private void purgeExpired() {
        long now = clock.getAsLong();
        sessions.entrySet().removeIf(e -> now - e.getValue().lastUsed >= IDLE_TIMEOUT_MILLIS);
    }
}
