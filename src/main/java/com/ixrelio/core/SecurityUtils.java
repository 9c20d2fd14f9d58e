/*
 * Supplies the username to stamp on audited records, read from the shared SessionContext, with
 * "system" when no one is logged in.
 */
package com.ixrelio.core;

import com.ixrelio.security.SessionContext;

import org.springframework.stereotype.Component;

/**
 * Centralises extraction of the current authenticated user identity
 * so that service-layer auditing can stamp records with the correct username.
 */
@Component
public class SecurityUtils {

    private final SessionContext sessionContext;

    public SecurityUtils(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    /**
     * Returns the username of the currently logged-in user,
     * or "system" when no session is active.
     */
    public String currentUsername() {
        // getCurrentUser() is dereferenced only after isLoggedIn() is true.
        if (sessionContext.isLoggedIn()) {
            return sessionContext.getCurrentUser().getUsername();
        }
        return "system";
    }
}
