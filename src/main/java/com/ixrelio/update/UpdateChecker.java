/*
 * Fetches the release manifest as JSON from a fixed HTTPS address (or -Debos.update.url) and maps it onto UpdateManifest.
 * It rejects the manifest with IOException unless every field the update path relies on checks
 * out. Callers then pass the validated manifest to isUpdateAvailable, which compares its latest
 * version with the running build through AppVersion.
 */
package com.ixrelio.update;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Pattern;

public final class UpdateChecker {

    /** The fixed manifest address, or -Debos.update.url: https, or http on localhost (as OnlineConfig). */
    private static String manifestUrl() {
        String v = System.getProperty("ebos.update.url");
        if (v == null || v.isBlank()) return "https://downloads.software-vendor.example/latest.json";
        v = v.trim();
        if (!v.startsWith("https://") && !v.startsWith("http://localhost:") && !v.startsWith("http://127.0.0.1:")) {
            throw new IllegalStateException("ebos.update.url must be https, or http on localhost");
        }
        return v;
    }

    /**
     * Exactly 64 hex digits in either case, the length of a hex-encoded SHA-256 digest.
     */
    private static final Pattern SHA256_PATTERN =
            Pattern.compile("^[a-fA-F0-9]{64}$");

    /**
     * One client per checker instance, reused across fetches, with a 10-second connect timeout; it
     * follows redirects on its own.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final ObjectMapper objectMapper = new ObjectMapper();

    public UpdateManifest fetchLatest() throws IOException, InterruptedException {
        // If no response arrives within 20 seconds, the send fails with HttpTimeoutException.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(manifestUrl()))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(
                request,
                HttpResponse.BodyHandlers.ofString()
        );

        // Only 200 counts; any other status, other 2xx codes included, is an IOException.
        if (response.statusCode() != 200) {
            throw new IOException(
                    "Update server returned HTTP " + response.statusCode()
            );
        }

        UpdateManifest manifest;

        try {
            // A body of JSON null yields a null manifest, which validate rejects.
            manifest = objectMapper.readValue(response.body(), UpdateManifest.class);
        } catch (IOException ex) {
            throw new IOException(
                    "Unable to read EBOS release metadata",
                    ex
            );
        }

        validate(manifest);

        return manifest;
    }

    /**
     * Meant for a manifest from fetchLatest, whose validation guarantees a release-format
     * latestVersion, so the comparison cannot throw on it.
     */
    public boolean isUpdateAvailable(UpdateManifest manifest) {
        return AppVersion.isUpdateAvailable(manifest.latestVersion());
    }

    private void validate(UpdateManifest manifest) throws IOException {
        if (manifest == null) {
            throw new IOException("Empty update manifest");
        }

        // The product check is case-sensitive.
        if (!"EBOS".equals(manifest.product())) {
            throw new IOException("Unexpected product in update manifest");
        }

        if (!AppVersion.isValidReleaseVersion(manifest.latestVersion())) {
            throw new IOException("Invalid latest release version");
        }

        if (!AppVersion.isValidReleaseVersion(manifest.minimumVersion())) {
            throw new IOException("Invalid minimum release version");
        }

        // Example: minimum 2.1.0 with latest 2.0.5 is rejected, while equal versions pass.
        if (AppVersion.compare(
                manifest.minimumVersion(),
                manifest.latestVersion()) > 0) {
            throw new IOException("Minimum version exceeds latest version");
        }

        if (manifest.downloadUrl() == null) {
            throw new IOException("Missing download URL");
        }

        URI downloadUri;

        // URI.create reports malformed syntax as IllegalArgumentException, which is rewrapped so
        // that every failure here is an IOException.
        try {
            downloadUri = URI.create(manifest.downloadUrl());
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid download URL", ex);
        }

        // Besides requiring https and a host, user info and a fragment are refused.
        // UpdateDownloader checks the URL again itself before fetching.
        if (!"https".equalsIgnoreCase(downloadUri.getScheme())
                || downloadUri.getHost() == null
                || downloadUri.getUserInfo() != null
                || downloadUri.getFragment() != null) {

            throw new IOException(
                    "Update download URL must be a valid HTTPS URL"
            );
        }

        if (!isApprovedDownloadHost(downloadUri.getHost())) {
            throw new IOException(
                    "Untrusted update download host"
            );
        }

        if (manifest.sha256() == null
                || !SHA256_PATTERN.matcher(manifest.sha256()).matches()) {

            throw new IOException(
                    "Invalid installer SHA-256 checksum"
            );
        }
    }

    /**
     * Exact, case-insensitive match against two hosts, so subdomains of them do not qualify.
     */
    private boolean isApprovedDownloadHost(String host) {
        return "downloads.software-vendor.example"
                .equalsIgnoreCase(host)
                || "objectstorage.af-johannesburg-1.oraclecloud.com"
                .equalsIgnoreCase(host);
    }
}
