/*
 * Signs out by calling logout on the Server and then clearing the cached licence. The licence is
 * cleared even when logout throws. returnToLoginOnExpiry hands an uncaught
 * RemoteSessionExpiredException (the Server answered 401) to the start class, which shows the
 * login screen again, and shows the user any other uncaught remote failure.
 */
package com.ixrelio.remote.client;

import com.ixrelio.security.SessionContext;
import javafx.application.Platform;
import javafx.scene.control.Alert;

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

    /**
     * Installs the default uncaught-exception handler of a Client: an ended Server session clears
     * the local session and runs toLogin; any other failure is reported as before, and a remote
     * one is also shown to the user.
     */
    public static void returnToLoginOnExpiry(Runnable toLogin) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            if (!isSessionExpiry(error)) {
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                } else {
                    System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                    error.printStackTrace(System.err);
                }
                for (Throwable t = error; t != null; t = t.getCause()) {
                    if (t instanceof RemoteException remote) {
                        Platform.runLater(() -> new Alert(Alert.AlertType.ERROR, remote.getMessage()).show());
                        break;
                    }
                }
                return;
            }
            ClientBeans.get(SessionContext.class).logout();
            toLogin.run();
        });
    }

    static boolean isSessionExpiry(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof RemoteSessionExpiredException) {
                return true;
            }
        }
        return false;
    }
}
