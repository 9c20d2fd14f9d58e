/*
 * Static holder for the JavaFX HostServices, which must be set before get is called; isAvailable
 * lets callers check first instead of catching the exception.
 */
package com.ixrelio.core;

import javafx.application.HostServices;

public final class HostServicesHolder {
    private static HostServices hostServices;

    private HostServicesHolder() {
    }

    public static void set(HostServices services) {
        hostServices = services;
    }

    public static HostServices get() {
        if (hostServices == null) {
            throw new IllegalStateException("HostServices not initialized yet");
        }
        return hostServices;
    }

    public static boolean isAvailable() {
        return hostServices != null;
    }
}
