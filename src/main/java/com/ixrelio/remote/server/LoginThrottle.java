/*
 * Tracks failed sign-ins per normalised user name for RemoteController. recordFailure counts them
 * and sets a lock time on reaching MAX_FAILURES, isLocked reports and clears expired locks, and
 * recordSuccess forgets the name. Each name's counter is guarded by synchronising on its own
 * Attempts object.
 */
package com.ixrelio.remote.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Rate-limits the login endpoint per user name: after {@link #MAX_FAILURES}
 * failed attempts the name is locked out for {@link #LOCK_MILLIS}.
 *
 * <p>The budget is kept per user name, so one name's lockout does not affect
 * any other name.
 */
final class LoginThrottle {

    /** Failures that trigger the lockout. */
    static final int MAX_FAILURES = 5;

    /** How long the lockout lasts. */
    static final long LOCK_MILLIS = 5 * 60 * 1000L;

    /**
     * Mutable per-name record; its fields are read and written only inside synchronized blocks on
     * the instance.
     */
    private static final class Attempts {
        int failures;
        long lockedUntil;
    }

    private final Map<String, Attempts> attempts = new ConcurrentHashMap<>();
    private final LongSupplier clock;

    LoginThrottle() {
        this(System::currentTimeMillis);
    }

    LoginThrottle(LongSupplier clock) {
        this.clock = clock;
    }

    /** True while the name is locked out; expired lockouts clear themselves. */
    boolean isLocked(String username) {
        Attempts attempt = attempts.get(key(username));
        if (attempt == null) {
            return false;
        }
        synchronized (attempt) {
            if (attempt.lockedUntil > clock.getAsLong()) {
                return true;
            }
            if (attempt.lockedUntil != 0) {
                attempt.failures = 0;
                attempt.lockedUntil = 0;
            }
            return false;
        }
    }

    /**
     * Example: the fifth failure at time t locks until t + 300000. Any later failure before the
     * counter is cleared re-arms the lock from its own time.
     */
    void recordFailure(String username) {
        Attempts attempt = attempts.computeIfAbsent(key(username), key -> new Attempts());
        synchronized (attempt) {
            attempt.failures++;
            if (attempt.failures >= MAX_FAILURES) {
                attempt.lockedUntil = clock.getAsLong() + LOCK_MILLIS;
            }
        }
    }

    /** A successful sign-in clears the record of earlier failures. */
    void recordSuccess(String username) {
        attempts.remove(key(username));
    }

    private static String key(String username) {
        // Trimmed and lower-cased with the root locale, so " Alice" and "alice" share one budget;
        // a null name maps to the same key as a blank one.
        return username == null ? "" : username.trim().toLowerCase(java.util.Locale.ROOT);
    }
}
