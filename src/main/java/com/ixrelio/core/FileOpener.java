/*
 * Opens a file with the platform's default application. It tries JavaFX HostServices first and
 * falls back to java.awt.Desktop when HostServices is unavailable or throws. The boolean result
 * tells the caller whether anything was shown to the user.
 */
package com.ixrelio.core;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a file in the user's OS default application.
 *
 * <p>Uses JavaFX {@code HostServices} (via {@link HostServicesHolder}) when
 * available and falls back to {@link java.awt.Desktop} otherwise or when that
 * fails.</p>
 */
public final class FileOpener {

    private static final Logger log = LoggerFactory.getLogger(FileOpener.class);

    private FileOpener() {
    }

    /**
     * Returns true as soon as showDocument, given the file as a URI string, returns without
     * throwing. Any exception is logged and the AWT path is tried next.
     */
    public static boolean open(File file) {
        if (HostServicesHolder.isAvailable()) {
            try {
                HostServicesHolder.get().showDocument(file.toURI().toString());
                return true;
            } catch (Exception e) {
                log.warn("HostServices.showDocument() failed for {}: {}", file, e.getMessage(), e);
            }
        } else {
            log.warn("HostServices not available - falling back to java.awt.Desktop for {}", file);
        }
        return openWithAwtDesktop(file);
    }

    /**
     * Returns false only when neither opening the file nor revealing its folder worked. A true
     * result may therefore mean that only the containing folder was shown.
     */
    private static boolean openWithAwtDesktop(File file) {
        if (!Desktop.isDesktopSupported()) {
            log.warn("Desktop API is not supported on this platform - cannot auto-open {}", file);
            return false;
        }
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.OPEN)) {
            try {
                desktop.open(file);
                return true;
            } catch (IOException e) {
                log.warn("Desktop.open() failed for {}: {}", file, e.getMessage(), e);
            }
        } else {
            log.warn("Desktop.Action.OPEN is not supported on this platform for {}", file);
        }
        // Last resort: only reveal the containing folder if the file itself
        // could not be opened directly, so the user at least lands next to it.
        if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
            try {
                desktop.browseFileDirectory(file);
                log.info("Opened containing folder for {} instead (direct open unavailable)", file);
                return true;
            } catch (Exception e) {
                log.warn("Desktop.browseFileDirectory() also failed for {}: {}", file, e.getMessage(), e);
            }
        }
        return false;
    }
}
