/*
 * Downloads the installer named in a manifest into an updates folder under the per-product
 * directory, and returns its path only after the bytes match the manifest's SHA-256. Redirects are
 * followed by hand, so every hop is held to the same HTTPS, default-port, approved-host rule
 * before any request is sent. Data streams into a temporary .part file while it is hashed and
 * counted, and that file replaces the final one only when size and checksum both pass. A file
 * already on disk with the right checksum is returned without any network call.
 */
package com.ixrelio.update;

import com.ixrelio.core.AppPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class UpdateDownloader {

    private static final Set<String> APPROVED_HOSTS = Set.of(
            "downloads.software-vendor.example",
            "objectstorage.af-johannesburg-1.oraclecloud.com"
    );

    /**
     * Cap of 2^30 bytes; the running total is checked before each chunk is written.
     */
    private static final long MAX_INSTALLER_BYTES =
            1_073_741_824L; // 1 GiB

    /**
     * Automatic redirects are off, and download handles 3xx itself so each target passes
     * validateUri.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    public Path download(UpdateManifest manifest)
            throws IOException, InterruptedException {

        validate(manifest);

        Path directory = AppPaths.perProduct().resolve("updates");
        Files.createDirectories(directory);

        // validate has already confirmed latestVersion as digits and dots, so the name, e.g.
        // EBOS-2.4.1.msi, cannot carry path separators out of the directory.
        String fileName =
                "EBOS-"
                        + manifest.latestVersion()
                        + ".msi";

        Path finalFile = directory.resolve(fileName);

        // A leftover file with a wrong checksum is deleted before downloading again.
        if (Files.isRegularFile(finalFile)) {
            if (verifySha256(finalFile, manifest.sha256())) {
                return finalFile;
            }

            Files.delete(finalFile);
        }

        // createTempFile picks a unique name for each call, so two downloads never write the same
        // partial file.
        Path tempFile = Files.createTempFile(
                directory,
                "ebos-download-",
                ".part"
        );

        try {
            URI currentUri = URI.create(manifest.downloadUrl());
            // Counts the redirects followed. The loop allows five, so a sixth redirect in a row
            // ends it with the error below.
            int redirects = 0;

            while (redirects <= 5) {
                // Runs on the first URL too, already checked by validate, and on every Location
                // after resolution.
                validateUri(currentUri);

                HttpRequest request = HttpRequest.newBuilder(currentUri)
                        .timeout(Duration.ofMinutes(15))
                        .GET()
                        .build();

                HttpResponse<InputStream> response =
                        client.send(
                                request,
                                HttpResponse.BodyHandlers.ofInputStream()
                        );

                int statusCode = response.statusCode();

                if (statusCode >= 300 && statusCode < 400) {
                    // The body is closed unread so the connection is released.
                    try (InputStream ignored = response.body()) {
                        String location = response.headers()
                                .firstValue("Location")
                                .orElseThrow(() ->
                                        new IOException(
                                                "Redirect has no Location header"
                                        )
                                );

                        // Relative Location values resolve against the current URI, e.g.
                        // "/files/x.msi" keeps the current scheme and host.
                        currentUri = currentUri.resolve(location);
                    }

                    redirects++;
                    continue;
                }

                if (statusCode != 200) {
                    // Non-200 responses also have their body closed before the exception leaves.
                    try (InputStream ignored = response.body()) {
                        throw new IOException(
                                "Installer download failed: HTTP "
                                        + statusCode
                        );
                    }
                }

                MessageDigest digest = newSha256();
                long totalBytes = 0L;

                try (
                        InputStream in = response.body();
                        OutputStream out = Files.newOutputStream(tempFile)
                ) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;

                    while ((read = in.read(buffer)) != -1) {
                        totalBytes += read;

                        // Example: a chunk that takes the total from 10 bytes under 1 GiB to past
                        // 1 GiB throws before that chunk is hashed or written.
                        if (totalBytes > MAX_INSTALLER_BYTES) {
                            throw new IOException(
                                    "Installer exceeds maximum allowed size"
                            );
                        }

                        digest.update(buffer, 0, read);
                        out.write(buffer, 0, read);
                    }
                }

                // An empty body is refused regardless of the checksum.
                if (totalBytes == 0) {
                    throw new IOException(
                            "Downloaded installer is empty"
                    );
                }

                String actualHash =
                        HexFormat.of().formatHex(digest.digest());

                // The hex case in the manifest does not matter: HexFormat yields lower case and
                // the comparison ignores case.
                if (!actualHash.equalsIgnoreCase(
                        manifest.sha256())) {
                    throw new IOException(
                            "Installer checksum verification failed"
                    );
                }

                // Tries an atomic replace first, and falls back to a plain replacing move where
                // the file system cannot do it atomically.
                try {
                    Files.move(
                            tempFile,
                            finalFile,
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE
                    );
                } catch (AtomicMoveNotSupportedException ex) {
                    Files.move(
                            tempFile,
                            finalFile,
                            StandardCopyOption.REPLACE_EXISTING
                    );
                }

                return finalFile;
            }

            throw new IOException("Too many download redirects");
        } finally {
            // After a successful move the temp file is gone and this does nothing; on any failure
            // it removes the partial download.
            Files.deleteIfExists(tempFile);
        }
    }

    /**
     * Checks what download depends on before anything touches disk: a release-format version for
     * the file name, a 64-hex checksum and an allowed URL.
     */
    private void validate(UpdateManifest manifest)
            throws IOException {

        if (manifest == null) {
            throw new IOException("Missing update manifest");
        }

        if (!AppVersion.isValidReleaseVersion(
                manifest.latestVersion())) {
            throw new IOException("Invalid release version");
        }

        if (manifest.sha256() == null
                || !manifest.sha256()
                .matches("(?i)^[a-f0-9]{64}$")) {
            throw new IOException("Invalid SHA-256 checksum");
        }

        if (manifest.downloadUrl() == null) {
            throw new IOException("Missing installer URL");
        }

        // A malformed URL makes URI.create throw IllegalArgumentException, not IOException.
        validateUri(URI.create(manifest.downloadUrl()));
    }

    private void validateUri(URI uri) throws IOException {
        // Any explicit port is refused, :443 included, since getPort returns -1 only when none is
        // written. The host is lower-cased with Locale.ROOT so the lookup does not depend on the
        // default locale.
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getFragment() != null
                || uri.getPort() != -1
                || !APPROVED_HOSTS.contains(
                uri.getHost().toLowerCase(Locale.ROOT)
        )) {
            throw new IOException(
                    "Untrusted installer download URL"
            );
        }
    }

    /**
     * Hashes the whole file in 64 KiB chunks and compares the result case-insensitively with the
     * expected hex.
     */
    private boolean verifySha256(
            Path file,
            String expected
    ) throws IOException {

        MessageDigest digest = newSha256();

        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;

            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }

        String actual =
                HexFormat.of().formatHex(digest.digest());

        return actual.equalsIgnoreCase(expected);
    }

    /**
     * Every Java platform must provide SHA-256, so failure here is not expected and is rethrown
     * unchecked.
     */
    private MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(
                    "SHA-256 is unavailable",
                    ex
            );
        }
    }
}
