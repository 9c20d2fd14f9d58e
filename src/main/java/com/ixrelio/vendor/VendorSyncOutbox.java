/*
 * Keeps a directory-backed queue of events that lasts until each one is acknowledged, with one
 * file per event named after its UUID plus .event. enqueue writes to a temporary file and then
 * moves it into place, so a reader never sees a partly written event. A repeat of the same ID with
 * the same payload is a no-op. pending reads every event file in modification-time order, and
 * acknowledge deletes one file. All three methods synchronize on the instance, which orders calls
 * only through the same object.
 */
package com.ixrelio.vendor;

import com.ixrelio.core.AppPaths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Durable relay queue. Each event is stored as one file named after its ID.
 */
public final class VendorSyncOutbox {
    private final Path directory;

    public VendorSyncOutbox() {
        // The default queue sits under the per-product application directory in vendor/outbox.
        this(AppPaths.perProduct().resolve("vendor/outbox"));
    }

    public VendorSyncOutbox(Path directory) { this.directory = Objects.requireNonNull(directory); }

    public synchronized void enqueue(UUID eventId, String payload) throws IOException {
        Objects.requireNonNull(eventId, "eventId");
        Objects.requireNonNull(payload, "payload");
        // Whitespace-only payloads are rejected just like empty ones.
        if (payload.isBlank()) throw new IllegalArgumentException("Empty payload");
        Files.createDirectories(directory);
        Path target = path(eventId);
        // Re-enqueueing an existing ID succeeds silently only when the stored text matches
        // exactly, and a different payload is an error.
        if (Files.exists(target)) {
            if (!Files.readString(target, StandardCharsets.UTF_8).equals(payload)) {
                throw new IllegalStateException("Event ID reused with different payload");
            }
            return;
        }
        // Temporary files end in .tmp, so pending() never picks them up.
        Path tmp = Files.createTempFile(directory, "pending-", ".tmp");
        // After a successful move the temp file no longer exists and the finally delete does
        // nothing, while on any failure it removes the leftover.
        try {
            Files.writeString(tmp, payload, StandardCharsets.UTF_8);
            try {
                // Where the file system cannot move atomically, a plain move is used instead.
                Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(tmp, target);
            } catch (FileAlreadyExistsException ex) {
                // Another writer created the target first; this retry is
                // idempotent only if the stored payload is identical.
                if (!Files.readString(target, StandardCharsets.UTF_8).equals(payload)) {
                    throw new IllegalStateException("Concurrent event ID collision", ex);
                }
            }
        } finally { Files.deleteIfExists(tmp); }
    }

    public synchronized List<Event> pending() throws IOException {
        if (!Files.exists(directory)) return List.of();
        List<Event> events = new ArrayList<>();
        try (Stream<Path> paths = Files.list(directory)) {
            for (Path file : paths.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".event")).toList()) {
                String name = file.getFileName().toString();
                UUID id;
                // Dropping the last 6 characters strips .event, leaving the UUID text.
                try { id = UUID.fromString(name.substring(0, name.length() - 6)); }
                catch (IllegalArgumentException ex) {
                    // A single badly named .event file fails the whole listing.
                    throw new IOException("Invalid outbox event filename: " + name, ex);
                }
                events.add(new Event(id, Files.readString(file, StandardCharsets.UTF_8)));
            }
        }
        // Events are ordered by modification time in milliseconds, with ties broken by ID string,
        // and a failed timestamp read escapes as UncheckedIOException.
        events.sort(Comparator
            .comparing((Event e) -> {
                try {
                    return Files.getLastModifiedTime(path(e.id())).toMillis();
                } catch (IOException ex) { throw new UncheckedIOException(ex); }
            })
            .thenComparing(e -> e.id().toString()));
        // Callers receive an unmodifiable list.
        return List.copyOf(events);
    }

    public synchronized void acknowledge(UUID eventId) throws IOException {
        Objects.requireNonNull(eventId, "eventId");
        // deleteIfExists makes acknowledging twice, or acknowledging an unknown ID, a no-op.
        Files.deleteIfExists(path(eventId));
    }

    private Path path(UUID id) { return directory.resolve(id + ".event"); }

    public record Event(UUID id, String payload) {}
}
