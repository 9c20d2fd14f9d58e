/*
 * Computes the fixed locations under ~/.ebos: the root, a folder named after the product code, and
 * a logs folder. Nothing here touches the disk, so callers create directories themselves.
 */
package com.ixrelio.core;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Central registry of on-disk locations EBOS uses, rooted at {@code ~/.ebos/}.
 *
 * <p>Pure static helper — no Spring injection required.</p>
 */
public final class AppPaths {

    /** Dotfile root directory under the user's home. */
    private static final String NEW_ROOT = ".ebos";

    private AppPaths() { /* utility class */ }

    /**
     * Resolves the root data directory ({@code ~/.ebos/}) without creating
     * product-scoped subdirectories.
     *
     * @return the root path
     */
    public static Path root() {
        // Every public path method goes through root, so this hook runs before any path is handed
        // out.
        ensureMigrated();
        return Paths.get(System.getProperty("user.home")).resolve(NEW_ROOT);
    }

    /** Root data directory for the active product: {@code ~/.ebos/<code>/}. */
    public static Path perProduct() {
        // With the fixed code this resolves to ~/.ebos/EBOS/.
        return root().resolve(safeProductCode());
    }

    /** Logs directory: {@code ~/.ebos/logs/}. */
    public static Path logsDir() {
        // Logs sit beside the product folder, directly under the root, not inside it.
        return root().resolve("logs");
    }

    private static String safeProductCode() {
        // Fixed product code; falls back to "_unknown" if it were ever blank.
        String code = "EBOS";
        // A code other than blank is trimmed, so surrounding spaces never reach the folder name.
        return (code == null || code.isBlank()) ? "_unknown" : code.trim();
    }

    private static void ensureMigrated() {
        // Currently a no-op.
    }
}
