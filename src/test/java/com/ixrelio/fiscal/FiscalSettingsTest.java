/*
 * Exercises the fiscal integration settings: picking a provider from the registered list, saving
 * its endpoint and taxpayer details, and probing the endpoint with that provider's connection
 * test. The first test runs a JDK HttpServer on the loopback address so the probe has a real
 * server to reach, then stops it and checks that the same probe now fails. The second test checks
 * the rules applied when enabling, and that failed saves leave the stored settings disabled.
 * Settings are stored once for the whole application, so the tests put them back by saving with
 * the enabled flag off.
 */
package com.ixrelio.fiscal;

import com.ixrelio.EbosApplication;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Settings &gt; Fiscal Integration: choose the provider, save, and test the connection. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class FiscalSettingsTest {

    @Autowired FiscalSettingsService service;

    @Test
    void theProviderIsSavedAndItsEndpointTested() throws Exception {
        // Port 0 lets the system pick a free port; the port actually bound is read back to build
        // the URL.
        HttpServer endpoint = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers 204 with a response length of -1, meaning no body, so the probe's message can be
        // checked for that status.
        endpoint.createContext("/efris", ex -> { ex.sendResponseHeaders(204, -1); ex.close(); });
        endpoint.start();
        String url = "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/efris";
        try {
            FiscalProvider efris = service.providers().stream()
                    .filter(p -> p.id().equals(EfrisUgandaProvider.ID)).findFirst().orElseThrow();
            // The URL is padded with spaces; the assertion on getEndpointUrl below expects save to
            // trim it.
            service.save(true, efris.id(), " " + url + " ", "1000234567", "TCS-1", null, true);
            FiscalSettings saved = service.getSettings();
            // containsSame requires the Optional to hold the very instance listed by providers(),
            // not an equal copy.
            assertThat(service.activeProvider()).containsSame(efris);
            assertThat(saved.getEndpointUrl()).isEqualTo(url);

            FiscalProvider.ConnectionResult reached = efris.testConnection(saved);
            assertThat(reached.success()).isTrue();
            assertThat(reached.message()).startsWith("Server reachable (HTTP 204)");
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            endpoint.stop(0);
        }
        // The saved URL still points at the stopped server, so the same probe must now report
        // failure.
        FiscalSettings gone = service.getSettings();
        assertThat(service.findProvider(EfrisUgandaProvider.ID).orElseThrow().testConnection(gone).success()).isFalse();
        // Saving disabled with no provider returns the shared settings to the off state for other
        // tests.
        service.save(false, null, null, null, null, null, true);
    }

    @Test
    void enablingNeedsAProviderAnHttpEndpointAndATinAndAFailedSaveKeepsTheOldValues() {
        // Starting from disabled settings means isEnabled below reflects only the three refused
        // saves.
        service.save(false, null, null, null, null, null, true);
        assertThatThrownBy(() -> service.save(true, null, "https://efris.test", "1", null, null, true))
                .hasMessageContaining("Choose a fiscal provider");
        // An ftp URL is refused; only the http and https schemes pass.
        assertThatThrownBy(() -> service.save(true, EfrisUgandaProvider.ID, "ftp://efris.test", "1", null, null, true))
                .hasMessageContaining("must start with http:// or https://");
        // A TIN of a single space counts as missing.
        assertThatThrownBy(() -> service.save(true, EfrisUgandaProvider.ID, "https://efris.test", " ", null, null, true))
                .hasMessageContaining("Taxpayer TIN is required");
        assertThat(service.isEnabled()).isFalse();
        // Disabled, a half-filled form may be kept.
        service.save(false, EfrisUgandaProvider.ID, null, null, null, null, false);
        // With the enabled flag off, activeProvider stays empty even though a provider id is
        // stored.
        assertThat(service.activeProvider()).isEmpty();

        // The provider checks the URL on its own as well, without going through the service's
        // save: first for a missing URL, then for a wrong scheme.
        FiscalSettings blank = new FiscalSettings();
        assertThat(new EfrisUgandaProvider().testConnection(blank).message()).isEqualTo("Enter the endpoint URL first.");
        blank.setEndpointUrl("ftp://efris.test");
        assertThat(new EfrisUgandaProvider().testConnection(blank).message()).startsWith("Endpoint must start with http");
    }
}
