/*
 * JSON client for the licensing server's public licence endpoints, in the style of EnrollmentClient
 * and PasswordResetClient: activation of a licence key on this machine, validation of the stored
 * key, the tenant's business registration, and the subscription plans offered for sale. Every
 * verdict comes from the server: a reply other than 2xx, or a 2xx reply that does not carry an
 * explicit positive answer, is returned as a refusal with the server's message when it gave one.
 * A server that cannot be reached throws IOException, so callers never mistake silence for
 * approval (LicenseManager then applies its own offline-grace rule to an earlier validation).
 */
package com.ixrelio.license.online;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Talks to the licensing server; makes no licence decision of its own. */
public class LicenseClient {

    static final String ACTIVATE_PATH = "/api/public/licenses/activate";
    static final String VALIDATE_PATH = "/api/public/licenses/validate";
    static final String REGISTER_TENANT_PATH = "/api/public/tenants/register";
    static final String PLANS_PATH = "/api/public/plans";
    static final String SUBSCRIPTION_REQUESTS_PATH = "/api/public/subscription-requests";

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final ObjectMapper json = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final String base;

    public LicenseClient(String serverUrl) {
        if (serverUrl == null || serverUrl.isBlank()) {
            throw new IllegalArgumentException("No licensing server configured");
        }
        this.base = serverUrl.trim().replaceAll("/+$", "");
    }

    // ── Wire types ──────────────────────────────────────────────────────────

    public static class ActivationRequest {
        public String licenseKey;
        public String machineId;
        public String machineLabel;
        public String productCode;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ActivationResponse {
        public boolean success;
        public String message;
        public String expiryDate;
        public String licenseType;
    }

    public static class ValidationRequest {
        public String licenseKey;
        public String machineId;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ValidationResponse {
        public boolean valid;
        public String message;
        public Boolean graceWarning;
    }

    public static class RegisterTenantRequest {
        public String businessName;
        public String email;
        public String phoneNumber;
        public String dashboardPasswordHash;
        public String installationId;
        public String registrationSecret;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RegisterTenantResponse {
        public boolean success;
        public String message;
        public String businessPublicId;
    }

    /** One subscription plan as the server offers it. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Plan {
        public String code;
        public String name;
        public String description;
        public BigDecimal price;
        public String currency;
        public Integer durationDays;
    }

    public static class SubscriptionRequest {
        public String productCode;
        public String planCode;
        public String machineId;
        public String email;
        public String businessPublicId;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SubscriptionResponse {
        public boolean success;
        public String message;
        /** The server's reference for this order, quoted when paying. */
        public String reference;
        public BigDecimal amount;
        public String currency;
    }

    // ── Calls ───────────────────────────────────────────────────────────────

    /** Binds the licence key to this machine. The licence is active only if the server says so. */
    public ActivationResponse activate(ActivationRequest request) throws IOException, InterruptedException {
        HttpResponse<String> response = post(ACTIVATE_PATH, request);
        ActivationResponse result = readOnSuccess(response, ActivationResponse.class);
        if (result == null) {
            result = new ActivationResponse();
            result.success = false;
            result.message = refusal(response);
        } else if (!result.success && blank(result.message)) {
            result.message = "The licensing server did not confirm the activation.";
        }
        return result;
    }

    /** Asks whether the stored key is still valid on this machine. */
    public ValidationResponse validate(ValidationRequest request) throws IOException, InterruptedException {
        HttpResponse<String> response = post(VALIDATE_PATH, request);
        ValidationResponse result = readOnSuccess(response, ValidationResponse.class);
        if (result == null) {
            result = new ValidationResponse();
            result.valid = false;
            result.message = refusal(response);
        } else if (!result.valid && blank(result.message)) {
            result.message = "The licensing server did not confirm the licence.";
        }
        return result;
    }

    /** Registers the business with the licensing server; the server assigns its public id. */
    public RegisterTenantResponse registerTenant(RegisterTenantRequest request) throws IOException, InterruptedException {
        HttpResponse<String> response = post(REGISTER_TENANT_PATH, request);
        RegisterTenantResponse result = readOnSuccess(response, RegisterTenantResponse.class);
        if (result == null) {
            result = new RegisterTenantResponse();
            result.success = false;
            result.message = refusal(response);
        } else if (result.success && (result.businessPublicId == null || result.businessPublicId.isBlank())) {
            // A success without the id the rest of the flow depends on is no success.
            result.success = false;
            result.message = "The licensing server did not return a business ID.";
        }
        return result;
    }

    /**
     * The plans on sale for the product. Throws with the server's message when it refuses, so the
     * caller can show it.
     */
    public List<Plan> listPlans(String productCode) throws IOException, InterruptedException {
        String url = base + PLANS_PATH + "?productCode=" + URLEncoder.encode(productCode, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Accept", "application/json")
                .timeout(REQUEST_TIMEOUT)
                .GET()
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IOException(refusal(response));
        }
        JsonNode root = json.readTree(response.body());
        // Either a bare array or an object carrying the array under "plans".
        JsonNode array = root != null && root.isArray() ? root : root == null ? null : root.get("plans");
        List<Plan> plans = new ArrayList<>();
        if (array != null && array.isArray()) {
            for (JsonNode node : array) {
                Plan plan = json.treeToValue(node, Plan.class);
                if (plan != null && plan.code != null && !plan.code.isBlank()) {
                    plans.add(plan);
                }
            }
        }
        return plans;
    }

    /** Places an order for a plan; the licence itself is issued by the vendor once payment is confirmed. */
    public SubscriptionResponse requestSubscription(SubscriptionRequest request) throws IOException, InterruptedException {
        HttpResponse<String> response = post(SUBSCRIPTION_REQUESTS_PATH, request);
        SubscriptionResponse result = readOnSuccess(response, SubscriptionResponse.class);
        if (result == null) {
            result = new SubscriptionResponse();
            result.success = false;
            result.message = refusal(response);
        }
        return result;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    // ── Transport ───────────────────────────────────────────────────────────

    private HttpResponse<String> post(String path, Object body) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .timeout(REQUEST_TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The parsed body of a 2xx reply, or null for any other status or an unreadable body. */
    private <T> T readOnSuccess(HttpResponse<String> response, Class<T> type) {
        if (response.statusCode() / 100 != 2) {
            return null;
        }
        try {
            String body = response.body();
            return body == null || body.isBlank() ? null : json.readValue(body, type);
        } catch (IOException e) {
            return null;
        }
    }

    /** The server's own message from a refusing reply, else a plain one naming the status. */
    private String refusal(HttpResponse<String> response) {
        try {
            JsonNode node = json.readTree(response.body());
            if (node != null) {
                for (String field : new String[]{"message", "error"}) {
                    String text = node.path(field).asText("");
                    if (!text.isBlank()) {
                        return text;
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Not a JSON reply; fall through to the status.
        }
        if (response.statusCode() / 100 == 2) {
            return "Unexpected reply from the licensing server.";
        }
        return "The licensing server refused the request (HTTP " + response.statusCode() + ").";
    }
}
