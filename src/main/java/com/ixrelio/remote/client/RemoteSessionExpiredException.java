/*
 * Thrown by RemoteConnection when an authenticated call is attempted without a token, or when the
 * Server answers one with 401.
 */
package com.ixrelio.remote.client;

/**
 * A remote call needed a sign-in that no longer holds on the Server:
 * reported plainly, not as a generic network problem.
 */
public class RemoteSessionExpiredException extends RemoteException {
    public RemoteSessionExpiredException() {
        super("Your session on the Server has ended. Please sign out and sign in again.");
    }
}
