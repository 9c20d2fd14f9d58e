/*
 * Keeps the one random identifier of this installation in ~/.ebos/EBOS/installation.id, the file
 * ModeConfig treats as a sign of an existing install. The first call creates it; later calls read
 * it back, so the licence server, enrollment, password reset and the vendor relay always see the
 * same id. A file holding something other than a UUID is replaced with a new one.
 */
package com.ixrelio.sync;

import com.ixrelio.core.AppPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.UUID;

/**
 * The stable installation id (a UUID string).
 */
public final class InstallationIdManager {

    static final String FILE_NAME = "installation.id";

    /** Kept after the first read; the file is not expected to change while the app runs. */
    private static volatile String cached;

    private InstallationIdManager() {
    }

    /**
     * The installation id, created and saved on first use.
     *
     * @throws IllegalStateException when the id file cannot be read or written
     */
    public static String getInstallationId() {
        String id = cached;
        if (id != null) {
            return id;
        }
        synchronized (InstallationIdManager.class) {
            if (cached == null) {
                cached = loadOrCreate(AppPaths.perProduct().resolve(FILE_NAME));
            }
            return cached;
        }
    }

    static String loadOrCreate(Path file) {
        Optional<String> existing = read(file);
        if (existing.isPresent()) {
            return existing.get();
        }
        String created = UUID.randomUUID().toString();
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            if (Files.exists(file)) {
                // Present but unreadable as a UUID: replace it.
                Files.writeString(file, created + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                return created;
            }
            Files.writeString(file, created + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            return created;
        } catch (FileAlreadyExistsException race) {
            // Another process created it first: use its id.
            return read(file).orElseThrow(() ->
                    new IllegalStateException("Could not read the installation id at " + file));
        } catch (IOException e) {
            throw new IllegalStateException("Could not save the installation id at " + file, e);
        }
    }

    private static Optional<String> read(Path file) {
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8).trim();
            return Optional.of(UUID.fromString(text).toString());
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the installation id at " + file, e);
        } catch (IllegalArgumentException notAUuid) {
            return Optional.empty();
        }
    }
}
