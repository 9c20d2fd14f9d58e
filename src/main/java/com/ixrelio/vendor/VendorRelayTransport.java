/*
 * Sends queued vendor events to a relay over HTTP and polls the relay for an enablement status,
 * with both calls carrying the same installation ID and credential headers. configured() builds an
 * instance from an environment variable, or a default URL, plus the stored approved credential. It
 * returns empty when either value is unusable. The constructor checks every input up front, so a
 * built instance always holds a checked endpoint, a canonical UUID string and a 64-character hex
 * credential. deliver() lets I/O failures propagate, while fetchStatus() turns every failure into
 * an empty result.
 */
package com.ixrelio.vendor;

import com.ixrelio.license.online.OnlineConfig;
import com.ixrelio.license.online.SyncCredentialStorage;
import com.ixrelio.sync.InstallationIdManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Installation-scoped VENDOR relay client. It never stores or derives vendor tenancy. */
public final class VendorRelayTransport implements VendorOutboxDelivery.Transport {
    private final HttpClient http;
    private final URI endpoint;
    private final String installationId;
    private final String credential;

    public VendorRelayTransport(
            HttpClient http, URI endpoint, String installationId, String credential) {
        this.http = Objects.requireNonNull(http);
        this.endpoint = Objects.requireNonNull(endpoint);
        boolean secure = "https".equalsIgnoreCase(endpoint.getScheme());
        boolean localDev = "http".equalsIgnoreCase(endpoint.getScheme())
                && ("localhost".equalsIgnoreCase(endpoint.getHost())
                    || "127.0.0.1".equals(endpoint.getHost()));
        // Even with an accepted scheme, a URI that has no host, has embedded user info or has a
        // fragment is rejected.
        if ((!secure && !localDev) || endpoint.getHost() == null
                || endpoint.getUserInfo() != null || endpoint.getFragment() != null) {
            throw new IllegalArgumentException("VENDOR relay requires HTTPS (http is allowed only for localhost)");
        }
        // UUID.fromString throws IllegalArgumentException on a malformed ID, and the round trip
        // stores the canonical lower-case form that is sent in every header.
        this.installationId = UUID.fromString(installationId).toString();
        // The credential must be exactly 64 hexadecimal characters in either case, and nothing
        // else is checked about it.
        if (credential == null || !credential.matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("Invalid approved installation credential");
        }
        this.credential = credential;
    }

    public static Optional<VendorRelayTransport> configured() {
        String url = System.getenv("EBOS_VENDOR_RELAY_URL");
        // An unset or blank variable falls back to the dashboard URL with the events path
        // appended.
        if (url == null || url.isBlank()) url = OnlineConfig.DASHBOARD_URL + "/api/sync/vendor/events";
        Optional<String> approved = SyncCredentialStorage.readApprovedCredential();
        // Without an approved credential no client is built at all.
        if (approved.isEmpty()) return Optional.empty();
        try {
            // Redirects are never followed and connecting times out after 8 seconds, while any
            // IllegalArgumentException from URI.create or the constructor becomes an empty result
            // below.
            return Optional.of(new VendorRelayTransport(
                    HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8))
                            .followRedirects(HttpClient.Redirect.NEVER).build(),
                    URI.create(url), InstallationIdManager.getInstallationId(), approved.get()));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public Optional<VendorEnablementPoller.Status> fetchStatus() {
        try {
            // A trailing /events or /events/ is swapped for /status, so .../api/sync/vendor/events
            // becomes .../api/sync/vendor/status, while an endpoint without that suffix is polled
            // unchanged.
            URI status = URI.create(endpoint.toString().replaceAll("/events/?$", "/status"));
            HttpRequest request = HttpRequest.newBuilder(status).timeout(Duration.ofSeconds(15))
                    .header("X-Installation-Id", installationId)
                    .header("X-Sync-Secret", credential).GET().build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Only 200 yields a status, and missing JSON fields default to disabled and resync
            // token 0.
            if (response.statusCode() != 200) return Optional.empty();
            JsonNode body = new ObjectMapper().readTree(response.body());
            return Optional.of(new VendorEnablementPoller.Status(
                    body.path("enabled").asBoolean(false), body.path("resyncToken").asLong(0)));
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored so callers further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (IOException | RuntimeException ignored) { return Optional.empty(); }
    }

    @Override
    public boolean deliver(VendorSyncOutbox.Event event) throws IOException, InterruptedException {
        Objects.requireNonNull(event);
        // The Idempotency-Key is the event ID, so every resend of one outbox event carries the
        // same key.
        var request = HttpRequest.newBuilder(endpoint).timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .header("X-Installation-Id", installationId)
                .header("X-Sync-Secret", credential)
                .header("Idempotency-Key", event.id().toString())
                .POST(HttpRequest.BodyPublishers.ofString(event.payload())).build();
        var response = http.send(request, HttpResponse.BodyHandlers.discarding());
        // Only these four codes count as delivered, and any other status returns false rather than
        // throwing.
        return response.statusCode() == 200 || response.statusCode() == 201
                || response.statusCode() == 202 || response.statusCode() == 204;
    }
}
