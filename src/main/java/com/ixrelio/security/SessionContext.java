/*
 * Holds the user signed in at this computer's screen, from login until logout, and answers
 * permission questions for that user. On the Server a remote call runs on a request thread that
 * carries its own signed-in user in RequestUserHolder; while such a call is running, that user
 * takes the place of the desktop user, so services see and stamp the person who made the call.
 */
package com.ixrelio.security;

import org.springframework.stereotype.Component;

/**
 * The signed-in user of this session. One instance per application: a Spring bean on Standalone
 * and Server computers, and a plain object on a Client computer (ClientBeans).
 */
@Component
public class SessionContext {

    /** Written on the FX thread at login and logout, read from any thread. */
    private volatile User currentUser;

    public SessionContext() {
    }

    /** Starts the session for a user who has just been authenticated. */
    public void login(User user) {
        if (user == null) {
            throw new IllegalArgumentException("A user is required to sign in.");
        }
        this.currentUser = user;
    }

    /** Ends the session; afterwards no user is signed in. */
    public void logout() {
        this.currentUser = null;
    }

    /**
     * The user a service call acts for: the remote caller while a Server request is running on
     * this thread, otherwise the user signed in at this computer, or null when nobody is.
     */
    public User getCurrentUser() {
        User remote = RequestUserHolder.get();
        return remote != null ? remote : currentUser;
    }

    public boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    /** Whether the current user's role grants the permission; false when nobody is signed in. */
    public boolean has(Permission permission) {
        User user = getCurrentUser();
        return user != null && user.hasPermission(permission);
    }
}
