/*
 * Builds paths under the user's home directory. getDataRoot only computes the path, while
 * getSubDirectory also creates the whole directory chain on disk before returning it.
 */
package com.ixrelio.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Cross-platform, use-case-agnostic data directory resolver.
 *
 * <p>Every path is resolved as {@code ~/ixrelio/data/<subdir>}.</p>
 */
public final class AppDataDirectory {

    private static final String BASE_DIR_NAME = "ixrelio";
    private static final String DATA_DIR_NAME = "data";

    /**
     * Returns the root data directory: {@code ~/ixrelio/data/}.
     */
    public static Path getDataRoot() {
        // user.home is read on every call, so a later change to that property changes the paths
        // returned afterwards.
        String userHome = System.getProperty("user.home");
        return Paths.get(userHome, BASE_DIR_NAME, DATA_DIR_NAME);
    }

    /**
     * Ensures and returns the subdirectory {@code ~/ixrelio/data/<subDirName>}.
     */
    public static Path getSubDirectory(String subDirName) {
        Path dir = getDataRoot().resolve(subDirName);
        try {
            // Missing parents are created as well, and an existing directory is accepted silently;
            // an IOException is rethrown unchecked with the path in its message.
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create data directory: " + dir, e);
        }
        return dir;
    }
}
