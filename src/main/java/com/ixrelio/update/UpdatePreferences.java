/*
 * Stores the chosen UpdateMode in a properties file under the per-product directory and reads it
 * back. Reads fall back to NOTIFY_ONLY when the file is missing or unreadable, or names no valid
 * mode, and the result passes through effectiveMode. Writes accept only NOTIFY_ONLY. Both methods
 * are synchronized on the instance, so only one reader or writer runs at a time within it.
 */
package com.ixrelio.update;

import com.ixrelio.core.AppPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.springframework.stereotype.Service;

@Service
public class UpdatePreferences {

    private static final String FILE_NAME =
            "update-preferences.properties";

    private static final String KEY_UPDATE_MODE =
            "update.mode";

    private static final UpdateMode DEFAULT_MODE =
            UpdateMode.NOTIFY_ONLY;

    private static final boolean AUTOMATIC_INSTALL_ENABLED = false;

    /**
     * Resolved once, when the service is constructed.
     */
    private final Path preferencesFile =
            AppPaths.perProduct().resolve(FILE_NAME);

    public synchronized UpdateMode getUpdateMode() {
        if (!Files.isRegularFile(preferencesFile)) {
            return DEFAULT_MODE;
        }

        Properties properties = new Properties();

        try (InputStream input =
                     Files.newInputStream(preferencesFile)) {

            properties.load(input);

            // A missing key falls back to the default name. An unknown name makes valueOf throw
            // IllegalArgumentException, which is caught below.
            String value = properties.getProperty(
                    KEY_UPDATE_MODE,
                    DEFAULT_MODE.name()
            );

            // Trimming lets a value with surrounding spaces still parse, but the case must still
            // match exactly.
            UpdateMode mode = UpdateMode.valueOf(value.trim());

            return effectiveMode(mode);

        } catch (IOException | IllegalArgumentException ex) {
            return DEFAULT_MODE;
        }
    }

    public synchronized void setUpdateMode(UpdateMode mode)
            throws IOException {

        if (mode == null) {
            throw new IllegalArgumentException(
                    "Update mode cannot be null"
            );
        }

        if (mode != UpdateMode.NOTIFY_ONLY) {
            throw new IllegalArgumentException(
                    "Only notification-only updates are currently supported"
            );
        }

        Path directory = preferencesFile.getParent();
        Files.createDirectories(directory);

        Properties properties = new Properties();

        // Existing properties are loaded first so other keys in the file survive the rewrite. A
        // file that cannot be read makes the whole call fail.
        if (Files.isRegularFile(preferencesFile)) {
            try (InputStream input =
                         Files.newInputStream(preferencesFile)) {
                properties.load(input);
            }
        }

        properties.setProperty(
                KEY_UPDATE_MODE,
                mode.name()
        );

        // The temp file is created in the same directory as the target, so the move stays on one
        // file system.
        Path temporaryFile =
                Files.createTempFile(
                        directory,
                        "ebos-update-",
                        ".tmp"
                );

        try {
            try (OutputStream output =
                         Files.newOutputStream(temporaryFile)) {

                properties.store(
                        output,
                        "EBOS Software Update Preferences"
                );
            }

            // Atomic replace when supported, otherwise a plain replacing move.
            try {
                Files.move(
                        temporaryFile,
                        preferencesFile,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(
                        temporaryFile,
                        preferencesFile,
                        StandardCopyOption.REPLACE_EXISTING
                );
            }

        } finally {
            // Does nothing after a successful move, and removes the temp file when writing or
            // moving fails.
            Files.deleteIfExists(temporaryFile);
        }
    }

    /**
     * Fixed at false by a compile-time constant.
     */
    public boolean isAutomaticInstallEnabled() {
        return AUTOMATIC_INSTALL_ENABLED;
    }

    // Only notification-only updates are supported, whatever was stored.
    private UpdateMode effectiveMode(UpdateMode requested) {
        return DEFAULT_MODE;
    }
}
