/*
 * Tests the update check by serving a JSON manifest from a loopback HTTP server and pointing the
 * update service at it through system properties. The same bean gives different answers as
 * ebos.update.url and ebos.app.version change between calls, so the properties are read on each
 * check. The AfterEach method stops the server and clears both properties so later tests see
 * neither.
 */
package com.ixrelio.update;

import com.ixrelio.EbosApplication;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Settings &gt; Software Updates: the check against a manifest served on loopback (-Debos.update.url). */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class UpdateCheckTest {

    @Autowired UpdateService updateService;

    private HttpServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop(0);
        System.clearProperty("ebos.update.url");
        System.clearProperty("ebos.app.version");
    }

    /**
     * Builds the manifest JSON by string concatenation, with the download URL on the given host
     * and a 64-character hex checksum.
     */
    private static String manifest(String latest, String host) {
        return "{\"product\":\"EBOS\",\"name\":\"EBOS " + latest + "\",\"latestVersion\":\"" + latest
                + "\",\"minimumVersion\":\"1.0.0\",\"releaseDate\":\"2026-12-01\",\"downloadUrl\":\"https://" + host
                + "/EBOS-Setup.exe\",\"mandatory\":false,\"releaseNotes\":\"Notes\",\"sha256\":\"" + "ab".repeat(32) + "\"}";
    }

    @Test
    void aNewerReleaseIsOfferedAndTheSameOneIsNot() throws Exception {
        // The body sits in an AtomicReference so the server's handler thread serves whatever the
        // test set last, letting the host be swapped without restarting the server.
        AtomicReference<String> body = new AtomicReference<>(manifest("1.4.0", "downloads.software-vendor.example"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/latest.json", ex -> {
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        System.setProperty("ebos.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/latest.json");

        System.setProperty("ebos.app.version", "1.0.0-SNAPSHOT");
        assertThat(updateService.checkForUpdates().get()).isNull(); // development builds never ask

        System.setProperty("ebos.app.version", "1.3.9");
        // checkForUpdates returns a future, and get() waits for it, with null meaning nothing to
        // offer: 1.3.9 is below 1.4.0, so the manifest comes back, while 1.4.0 itself gets null.
        UpdateManifest offered = updateService.checkForUpdates().get();
        assertThat(offered.latestVersion()).isEqualTo("1.4.0");
        assertThat(offered.releaseNotes()).isEqualTo("Notes");

        System.setProperty("ebos.app.version", "1.4.0");
        assertThat(updateService.checkForUpdates().get()).isNull();

        // A manifest pointing the download anywhere but the vendor's hosts is rejected.
        System.setProperty("ebos.app.version", "1.3.9");
        body.set(manifest("1.4.0", "downloads.elsewhere.test"));
        // The host refusal surfaces from get() as an ExecutionException whose root cause carries
        // the message.
        assertThatThrownBy(() -> updateService.checkForUpdates().get()).isInstanceOf(ExecutionException.class)
                .rootCause().hasMessage("Untrusted update download host");
    }
}
