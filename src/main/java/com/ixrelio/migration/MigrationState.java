/*
 * Records whether this product's data migration is none, pending or done, in a properties file
 * under the per-product directory. Every public method resolves that path through file() and then
 * delegates to read or write. Read turns a missing, unreadable or unrecognized file into NONE, so
 * status queries never throw. Writes replace the whole file through ModeConfig.atomicWrite.
 */
package com.ixrelio.migration;

import com.ixrelio.core.AppPaths;
import com.ixrelio.mode.ModeConfig;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * Remembers whether this product still has to copy its old embedded-H2 data
 * over to its own database, and whether that copy has been done.
 *
 * <p>The state is kept in a plain Java properties file in the per-product
 * data directory.
 */
public final class MigrationState {

    /** File name inside the per-product data directory. */
    private static final String FILE_NAME = "migration.properties";

    public enum Status {
        /** No data migration is recorded. */
        NONE,
        /** A data migration is owed and has not run yet. */
        PENDING,
        /** The copy is done. */
        DONE
    }

    private MigrationState() {
    }

    /** The flag file for the calling product. */
    public static Path file() {
        return AppPaths.perProduct().resolve(FILE_NAME);
    }

    /** The migration status recorded for this product. */
    public static Status status() {
        return read(file());
    }

    /** Whether a data migration is owed and has not run yet. */
    public static boolean isPending() {
        return status() == Status.PENDING;
    }

    /** Records that the next launch of this product must copy its data. */
    public static void markPending() throws IOException {
        // Stores an empty summary, overwriting any summary an earlier DONE record held.
        write(file(), Status.PENDING, "");
    }

    /** Records that the copy succeeded, together with its summary. */
    public static void markDone(String summary) throws IOException {
        write(file(), Status.DONE, summary);
    }

    /**
     * Forgets a pending migration without copying anything; any other
     * recorded state is left alone.
     */
    public static void clear() throws IOException {
        // Only a PENDING record is deleted, so a DONE record and its summary survive; after
        // deletion status() reports NONE.
        if (status() == Status.PENDING) {
            Files.deleteIfExists(file());
        }
    }

    /**
     * Matches the stored text case-insensitively, so the lower-case "done" that write stores maps
     * back to DONE; read and parse failures are printed to standard error rather than thrown.
     */
    static Status read(Path file) {
        try {
            if (!Files.isRegularFile(file)) {
                return Status.NONE;
            }
            Properties p = new Properties();
            p.load(new StringReader(Files.readString(file, StandardCharsets.UTF_8)));
            // A missing status key gives a value that matches no constant, so the loop falls
            // through to NONE.
            String value = p.getProperty("status", "").trim();
            for (Status s : Status.values()) {
                if (s.name().equalsIgnoreCase(value)) {
                    return s;
                }
            }
            return Status.NONE;
        } catch (IOException | RuntimeException e) {
            System.err.println("EBOS: could not read " + file + ": " + e.getMessage());
            return Status.NONE;
        }
    }

    /**
     * Formats the properties in memory first, so that atomicWrite receives the complete text in
     * one call; a null summary is stored as an empty value.
     */
    static void write(Path file, Status status, String summary) throws IOException {
        Properties p = new Properties();
        p.setProperty("status", status.name().toLowerCase(Locale.ROOT));
        p.setProperty("summary", summary == null ? "" : summary);
        StringWriter out = new StringWriter();
        p.store(out, null);
        ModeConfig.atomicWrite(file, out.toString());
    }
}
