/*
 * Carries the user of the Server request being handled on the current thread. The Server's token
 * filter sets it once the bearer token has been matched to an active user and clears it when the
 * request ends, so a pooled thread never carries one caller's user into the next request.
 */
package com.ixrelio.security;

/**
 * Thread-local holder for the signed-in user of a remote request.
 */
public final class RequestUserHolder {

    private static final ThreadLocal<User> CURRENT = new ThreadLocal<>();

    private RequestUserHolder() {
    }

    /** The user of the request on this thread, or null outside a signed-in request. */
    public static User get() {
        return CURRENT.get();
    }

    /** Binds the request's user to this thread; null is the same as {@link #clear()}. */
    public static void set(User user) {
        if (user == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(user);
        }
    }

    /** Forgets the user bound to this thread. */
    public static void clear() {
        CURRENT.remove();
    }
}
