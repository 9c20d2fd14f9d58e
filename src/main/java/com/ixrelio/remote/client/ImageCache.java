/*
 * Stores pictures as files under one root folder, keyed by the relative image path, and returns
 * their bytes on request. Every operation first maps the path to a file: paths that are blank,
 * under branding/, or that resolve outside the root are never cached. Reads, writes and removals
 * all swallow I/O errors, so a cache problem only means falling back to the Server.
 */
package com.ixrelio.remote.client;

import com.ixrelio.core.AppPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * The Client computer's picture cache. Pictures are kept as files under a
 * root folder and only leave when removed explicitly.
 *
 * <p>There is no eviction: the Server holds every picture, so the folder is
 * safe to delete entirely.
 */
public final class ImageCache {

    private final Path root;

    public ImageCache(Path root) {
        // Making the root absolute and normalised lets locate compare resolved paths against it
        // with startsWith.
        this.root = root.toAbsolutePath().normalize();
    }

    /** The cache folder beside the other per-product Client state. */
    public static ImageCache atDefaultLocation() {
        return new ImageCache(AppPaths.perProduct().resolve("image-cache"));
    }

    /** Which paths may be cached: any non-blank path outside the branding
     *  folder. */
    static boolean cacheable(String relative) {
        if (relative == null || relative.isBlank()) {
            return false;
        }
        // Backslashes are turned into slashes and the path is lowercased first, so
        // "Branding\logo.png" also counts as branding and is not cached.
        String lower = relative.replace('\\', '/').toLowerCase(Locale.ROOT);
        // Branding pictures may be swapped on the Server, so they are always
        // fetched fresh.
        return !lower.startsWith("branding/");
    }

    /** Resolve an image path to a cache file, or empty when it may not be
     *  cached or would escape the root. */
    private Optional<Path> locate(String relative) {
        if (!cacheable(relative)) {
            return Optional.empty();
        }
        try {
            // Normalising removes "..", so "../../x.png" resolves above the root, fails the
            // startsWith test and is refused. A path that reduces to the root itself, such as ".",
            // is refused too, because the root is a folder and not a picture file.
            Path resolved = root.resolve(relative).normalize();
            if (!resolved.startsWith(root) || resolved.equals(root)) {
                return Optional.empty();
            }
            return Optional.of(resolved);
        } catch (RuntimeException e) {
            // Resolving a path with characters the file system rejects throws
            // InvalidPathException, and that is treated as not cacheable.
            return Optional.empty();
        }
    }

    public boolean has(String relative) {
        return locate(relative).filter(Files::isRegularFile).isPresent();
    }

    public Optional<byte[]> get(String relative) {
        Optional<Path> file = locate(relative);
        if (file.isEmpty() || !Files.isRegularFile(file.get())) {
            return Optional.empty();
        }
        try {
            return Optional.of(Files.readAllBytes(file.get()));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Writes through a temp file and a move, so a reader never sees a half
     *  written picture. A failed cache write is ignored. */
    public void put(String relative, byte[] data) {
        Optional<Path> file = locate(relative);
        if (file.isEmpty() || data == null) {
            return;
        }
        try {
            Files.createDirectories(file.get().getParent());
            // A random name for each write keeps two writers of the same picture from sharing one
            // temp file.
            Path temp = file.get().resolveSibling(
                    file.get().getFileName() + "." + UUID.randomUUID() + ".part");
            Files.write(temp, data);
            // REPLACE_EXISTING lets a newer copy overwrite an older one. If the move fails, the
            // .part file stays behind.
            Files.move(temp, file.get(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // ignore
        }
    }

    /** Drops a cached picture. A missing file is fine. */
    public void remove(String relative) {
        locate(relative).ifPresent(file -> {
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                // ignore — a stale picture is wrong but not harmful
            }
        });
    }
}
