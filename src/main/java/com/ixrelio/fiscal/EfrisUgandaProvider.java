/*
 * Supplies the Ugandan EFRIS entry in the provider list: fixed texts for the settings form, five
 * tax categories for classifying products, and a reachability probe. The probe checks the endpoint
 * string, sends one GET with 8-second connect and request timeouts, and reports success for any
 * HTTP status that comes back. Every failure is returned as a failed ConnectionResult rather than
 * thrown. As a Spring component it is collected into the provider list that FiscalSettingsService
 * sorts by display name and searches by id.
 */
package com.ixrelio.fiscal;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Uganda Revenue Authority tax e-invoicing system (EFRIS).
 *
 * <p>The provider contributes the EFRIS tax categories and a server-reachability
 * test. {@link #testConnection} only checks network reachability and says so.
 */
@Component
public class EfrisUgandaProvider implements FiscalProvider {

    /**
     * FiscalSettings.providerId stores this value and findProvider matches it with exact equals.
     * Renaming it leaves saved rows pointing at no provider, and the integration then reads as
     * inactive.
     */
    public static final String ID = "EFRIS_UG";

    /**
     * List.of builds one immutable list that every caller of taxCategories shares. Its order here
     * is the order the entries are displayed in.
     */
    private static final List<TaxCategory> TAX_CATEGORIES = List.of(
            new TaxCategory("A", "A - Standard rated"),
            new TaxCategory("B", "B - Zero rated"),
            new TaxCategory("C", "C - Exempt"),
            new TaxCategory("D", "D - Deemed"),
            new TaxCategory("E", "E - Excise duty"));

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "URA EFRIS (Uganda)";
    }

    @Override
    public String country() {
        return "Uganda";
    }

    @Override
    public String endpointHint() {
        return "Endpoint URL provided by URA for your device/environment";
    }

    @Override
    public String commodityCodeLabel() {
        return "EFRIS commodity category code";
    }

    @Override
    public String unitCodeLabel() {
        return "EFRIS unit of measure code";
    }

    @Override
    public List<TaxCategory> taxCategories() {
        return TAX_CATEGORIES;
    }

    @Override
    public ConnectionResult testConnection(FiscalSettings settings) {
        String endpoint = settings.getEndpointUrl();
        // Checked before parsing so a missing URL gets its own prompt. Without this, a blank
        // string would parse to a URI with no scheme and get the scheme message instead.
        if (endpoint == null || endpoint.isBlank()) {
            return new ConnectionResult(false, "Enter the endpoint URL first.");
        }
        try {
            // Malformed text makes URI.create throw IllegalArgumentException, which the generic
            // catch turns into a failed result. Text with no scheme, such as "host/path", parses
            // with a null scheme and is rejected on the next check.
            URI uri = URI.create(endpoint.trim());
            String scheme = uri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                return new ConnectionResult(false, "Endpoint must start with http:// or https://");
            }
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(8))
                    .build();
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(8))
                    .GET()
                    .build();
            // The body is discarded. Any status, including 404 or 500, counts as reachable because
            // a response arrived. Only transport failures, such as a refused connection or a
            // timeout, reach the catch blocks.
            HttpResponse<Void> response = client.send(request, HttpResponse.BodyHandlers.discarding());
            return new ConnectionResult(true,
                    "Server reachable (HTTP " + response.statusCode() + "). Credentials and "
                            + "submission are not verified in this version.");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
            return new ConnectionResult(false, "Connection test was interrupted.");
        } catch (Exception e) {
            // Covers I/O errors, timeouts and bad URI syntax alike, reporting the exception's own
            // message to the user.
            return new ConnectionResult(false, "Could not reach the endpoint: " + e.getMessage());
        }
    }
}
