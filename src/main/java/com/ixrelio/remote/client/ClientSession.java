/*
 * Signs out by calling logout on the Server and then clearing the cached licence. The licence is
 * cleared even when logout throws.
 */
package com.ixrelio.remote.client;

/** Signs a Client computer out of its Server. */
public final class ClientSession {

    private ClientSession() {}

    public static void signOut() {
        try {
            RemoteConnection.get().logout();
        } catch (RuntimeException ignored) {
            // Already signed out, or the server is gone; sign-out goes on anyway.
        }
        ClientLicense.reset();
    }
}
