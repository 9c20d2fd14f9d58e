/*
 * Sends one SMS through the HTTP SMS gateway with the API key and sender id stored in
 * MessagingSettings. The gateway's base URL is the Spring property ebos.sms.base-url; the message
 * is POSTed as JSON to {base-url}/sms/send. There is no built-in gateway address: until the
 * property is set every send fails with a clear message. Missing settings, an unreachable gateway,
 * a non-2xx reply or a reply that reports failure all throw, and MessageLogService records the
 * attempt as FAILED.
 */
package com.ixrelio.messaging;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SmsService {

    private final MessagingSettingsService messagingSettingsService;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final ObjectMapper json = new ObjectMapper();

    @Value("${ebos.sms.base-url:}")
    private String baseUrl;

    public SmsService(MessagingSettingsService messagingSettingsService) {
        this.messagingSettingsService = messagingSettingsService;
    }

    public void sendSms(String to, String message) {
        MessagingSettings settings = messagingSettingsService.getSettings();
        if (!settings.isSmsConfigured()) {
            throw new IllegalStateException("SMS is not configured: set the SMS API key in Messaging settings.");
        }
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IllegalStateException("SMS gateway address is not set (property ebos.sms.base-url).");
        }
        if (message == null || message.isBlank()) {
            throw new IllegalArgumentException("SMS message is empty");
        }

        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("apiKey", settings.getSmsApiKey().trim());
        String senderId = settings.getSmsSenderId();
        if (senderId != null && !senderId.isBlank()) {
            payload.put("senderId", senderId.trim());
        }
        payload.put("to", to);
        payload.put("message", message);

        HttpResponse<String> response;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl.replaceAll("/+$", "") + "/sms/send"))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .timeout(Duration.ofSeconds(30))
                    .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(payload)))
                    .build();
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("SMS sending was interrupted", e);
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Could not reach the SMS gateway: " + (e.getMessage() != null ? e.getMessage() : e), e);
        }

        String body = response.body() != null ? response.body() : "";
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException("SMS gateway refused the message (HTTP " + response.statusCode() + ")"
                    + describe(body));
        }
        checkReportedFailure(body);
    }

    /**
     * A gateway may answer 200 and still report a failure in its JSON; a "success": false or an
     * error-like "status" is treated as a failed send. A body that is not JSON is taken as accepted.
     */
    private void checkReportedFailure(String body) {
        if (body.isBlank()) return;
        JsonNode node;
        try {
            node = json.readTree(body);
        } catch (IOException e) {
            return;
        }
        if (node == null || !node.isObject()) return;
        boolean failed = (node.has("success") && !node.get("success").asBoolean(true))
                || (node.has("status") && node.get("status").isTextual()
                    && node.get("status").asText().toLowerCase().matches("error|failed|failure|fail"));
        if (failed) {
            String detail = node.hasNonNull("message") ? node.get("message").asText()
                    : node.hasNonNull("error") ? node.get("error").asText() : body;
            throw new IllegalStateException("SMS gateway reported a failure: " + detail);
        }
    }

    private static String describe(String body) {
        if (body.isBlank()) return "";
        String trimmed = body.strip();
        return ": " + (trimmed.length() > 300 ? trimmed.substring(0, 300) + "…" : trimmed);
    }
}
