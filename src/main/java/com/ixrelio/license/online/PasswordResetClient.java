/*
 * Runs a two-step password reset with the licensing server. requestCode starts a reset and returns
 * its request ID and lifetime, and verify submits the code the user received for that ID. Both
 * calls identify the installation by its installation ID and registration secret, and both send
 * JSON through post. Every error, from transport or from the server's status code, ends in a
 * ResetException with a readable message.
 */
package com.ixrelio.license.online;

import com.ixrelio.sync.InstallationIdManager;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

public final class PasswordResetClient {
    public static final class ResetException extends Exception { public ResetException(String userMessage) { super(userMessage); } }
    @JsonIgnoreProperties(ignoreUnknown = true) public record Started(UUID requestId, int expiresInSeconds) { }
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final ObjectMapper json = new ObjectMapper(); private final String base;
    public PasswordResetClient(String licensingUrl) { base = licensingUrl.replaceAll("/+$", ""); }
    /**
     * A reset is offered only when both the stored business public ID and the stored email are
     * non-blank.
     */
    public static boolean isAvailable() { return !TenantRegistrationStorage.getBusinessPublicId().isBlank() && !TenantRegistrationStorage.getEmail().isBlank(); }
    public Started requestCode() throws ResetException { var response = post(base + "/api/public/password-reset-requests", Map.of(
        "installationId", InstallationIdManager.getInstallationId(), "registrationSecret", TenantRegistrationStorage.getOrCreateRegistrationSecret()));
        // Only 202 counts as started; its body is read into Started, ignoring unknown fields, and
        // a body that cannot be read also becomes a ResetException.
        return switch(response.statusCode()) { case 202 -> { try { yield json.readValue(response.body(), Started.class); } catch (IOException e) { throw new ResetException("Unexpected reply from the licensing server."); } }
            case 429 -> throw new ResetException("Too many reset requests. Please wait a few minutes and try again.");
            case 503 -> throw new ResetException("Password reset is temporarily unavailable. Please try again later.");
            default -> throw new ResetException("Could not start a password reset (HTTP " + response.statusCode() + ")."); }; }
    /**
     * The request ID's UUID string is placed directly in the path of the verify endpoint.
     */
    public void verify(UUID requestId, String code) throws ResetException { var response = post(base + "/api/public/password-reset-requests/" + requestId + "/verify", Map.of(
        "installationId", InstallationIdManager.getInstallationId(), "registrationSecret", TenantRegistrationStorage.getOrCreateRegistrationSecret(), "code", code));
        // Only 200 is success and returns nothing; 400 covers both a wrong code and an expired
        // one.
        switch(response.statusCode()) { case 200 -> {} case 400 -> throw new ResetException("That code is incorrect or has expired. Check the email, or request a new code.");
            case 429 -> throw new ResetException("Too many attempts. Please wait and try again.");
            default -> throw new ResetException("Could not verify the code (HTTP " + response.statusCode() + ")."); } }
    /**
     * Connecting may take up to ten seconds, and each whole request may take up to thirty.
     */
    private HttpResponse<String> post(String url, Map<String, String> body) throws ResetException { try { var request = HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", "application/json").timeout(Duration.ofSeconds(30)).POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body))).build();
            // The interrupt flag is set again before the exception is converted, so callers can
            // still see that the thread was interrupted. The IOException branch also catches
            // timeouts and JSON serialisation errors, since both are IOException subclasses.
            return http.send(request, HttpResponse.BodyHandlers.ofString()); } catch (InterruptedException e) { Thread.currentThread().interrupt();
            throw new ResetException("The request was interrupted."); } catch (IOException e) { throw new ResetException("Could not reach the licensing server. Check your internet connection."); } }
}
