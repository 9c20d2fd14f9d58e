/*
 * Calls two JSON endpoints under the licensing base URL: a POST that creates an enrollment request
 * and a GET that reads its status using the poll token. begin generates the secret credential and
 * returns it together with the server's Created reply. Callers keep that Pending value and pass it
 * back to check or activateIfApproved. The HTTP client, JSON mapper and random source belong to
 * each instance and are reused across calls.
 */
package com.ixrelio.license.online;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HexFormat;
import java.util.UUID;

/**
 * Creates a credential enrollment request and polls its approval status.
 *
 * <p>Only the SHA-256 hash of the generated credential is sent with the
 * enrollment creation request; the credential itself is stored locally only
 * after an approved status.</p>
 */
public final class EnrollmentClient {
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final ObjectMapper json = new ObjectMapper();
    private final String base;
    private final SecureRandom random = new SecureRandom();

    /**
     * Strips every trailing slash, so a base ending in "//" loses both and the appended paths
     * start with a single slash.
     */
    public EnrollmentClient(String licensingUrl) { base = licensingUrl.replaceAll("/+$", ""); }

    public record Created(UUID requestId, String pollToken, String status) {}
    public record Status(String status) {}
    public record Pending(Created request, String credential) {}

    private record Start(String businessPublicId, String installationId, String installationName, String credentialHash) {}

    public Pending begin(String businessPublicId, String installationId, String installationName) throws Exception {
        // 32 random bytes become 64 lowercase hex characters. The hash is taken over the ASCII
        // bytes of that hex text, not the raw bytes, and is also encoded as 64 hex characters.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String secret = HexFormat.of().formatHex(bytes);
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.US_ASCII)));
        String body = json.writeValueAsString(new Start(businessPublicId, installationId, installationName, hash));
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/api/public/enrollment-requests"))
                .header("Content-Type", "application/json").timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> response = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Only 202 counts as success. Other codes throw with a message prefix that
        // EnrollmentFailureMessage parses for the code.
        if (response.statusCode() != 202) throw new IllegalStateException("Enrollment request failed: " + response.statusCode());
        // The secret goes back to the caller only inside Pending. Nothing is saved here.
        return new Pending(json.readValue(response.body(), Created.class), secret);
    }

    public Status check(Pending pending) throws Exception {
        // The poll token must be exactly 64 hex characters, in either case. Anything else is
        // rejected before any network call.
        if (pending == null || pending.request() == null || pending.request().requestId() == null
                || pending.request().pollToken() == null || !pending.request().pollToken().matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("Invalid pending enrollment");
        }
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/api/public/enrollment-requests/" + pending.request().requestId()))
                .header("X-Enrollment-Token", pending.request().pollToken()).timeout(Duration.ofSeconds(15)).GET().build();
        HttpResponse<String> response = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Only 200 counts as success. The message prefix is parsed by EnrollmentFailureMessage.
        if (response.statusCode() != 200) throw new IllegalStateException("Enrollment check failed: " + response.statusCode());
        return json.readValue(response.body(), Status.class);
    }

    /**
     * Stores the credential only after the server reports exactly "APPROVED"; any other status
     * throws. DesktopEnrollmentWorkflow calls check directly instead of this method.
     */
    public void activateIfApproved(Pending pending) throws Exception {
        if (!"APPROVED".equals(check(pending).status())) throw new IllegalStateException("Enrollment not approved");
        SyncCredentialStorage.storeApprovedCredential(pending.credential());
    }
}
