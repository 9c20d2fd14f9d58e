/*
 * Exercises the licence and onboarding paths through their static entry points and client classes:
 * the trial, serial checks, online activation, tenant registration, enrollment and the entitlement
 * check-in. The remote side is a loopback HttpServer that refuses almost everything. Before each
 * test, user.home is moved to a fresh temporary directory, so the files under .ebos/EBOS start
 * empty, and the cached entitlement verdict is cleared both before and after. The handler runs on
 * server threads and records each request as "METHOD path" in a shared list, which tests read and
 * clear under that list's lock.
 */
package com.ixrelio.license.online;

import com.ixrelio.license.LicenseService;
import com.ixrelio.license.LicenseType;
import com.ixrelio.sync.InstallationIdManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The licence gate, trial, serial, online activation, tenant registration, cloud enrollment and the
 * entitlement check-in, each in a home of its own and against a licence server on loopback that
 * refuses everything (as stubs/licence does).
 */
class LicenceJobsTest {

    /**
     * Null when the URL the program is configured with is not on 127.0.0.1. Tests that need the
     * server then skip through assumeTrue.
     */
    private static HttpServer server;
    /**
     * Filled on server threads and read by the tests, so every access synchronizes on the list
     * itself.
     */
    private static final List<String> calls = new ArrayList<>();
    /** The state the entitlement route reports: a refusal either way. */
    private static volatile String entitlementState = "UNLICENSED";

    /**
     * The real home directory, put back after each test.
     */
    private String savedHome;

    @BeforeAll
    static void startRefusingServer() throws IOException {
        // Port 0 lets the OS pick a free port.
        server = start(0);
        // OnlineConfig reads the property once; an earlier test may already have fixed it.
        System.setProperty("ebos.license.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // If the URL already fixed by the program points at another port, the server is moved onto
        // that port when the host is 127.0.0.1. Otherwise the server is dropped, so the network
        // tests skip and never reach a real server.
        URI configured = URI.create(OnlineConfig.SERVER_URL);
        if (configured.getPort() != server.getAddress().getPort()) {
            server.stop(0);
            server = "127.0.0.1".equals(configured.getHost()) ? start(configured.getPort()) : null;
        }
    }

    private static HttpServer start(int port) throws IOException {
        // Binds only to loopback and routes every path to refuse. A backlog of 0 leaves the queue
        // length to the system default.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", LicenceJobsTest::refuse);
        s.start();
        return s;
    }

    private static void refuse(HttpExchange ex) throws IOException {
        // Drains the request body before replying, so the client finishes sending before the
        // response starts.
        ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        synchronized (calls) {
            calls.add(ex.getRequestMethod() + " " + path);
        }
        // Every route defaults to 403 with a failure JSON. Entitlements answer 200 with the
        // current entitlementState, and enrollment-status paths answer 404 so that a pending
        // request looks unknown to the server.
        int status = 403;
        String body = "{\"success\":false,\"valid\":false,\"message\":\"Refused by the test server\"}";
        if (path.equals("/api/public/entitlements")) {
            status = 200;
            body = "{\"state\":\"" + entitlementState + "\",\"message\":\"No licence\",\"daysRemaining\":0}";
        } else if (path.startsWith("/api/public/enrollment-requests/")) {
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length given is the UTF-8 byte count, which is what the header needs, not the
        // character count.
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @AfterAll
    static void stopServer() {
        if (server != null) server.stop(0);
    }

    @BeforeEach
    void ownHome() throws IOException {
        savedHome = System.getProperty("user.home");
        // A fresh directory per test means no trial, licence or enrollment file carries over from
        // an earlier test.
        System.setProperty("user.home", Files.createTempDirectory("licence-home").toString());
        // Clears any entitlement verdict cached in memory by an earlier test, so each test decides
        // for itself whether a request is made.
        EntitlementCheckIn.invalidate();
        synchronized (calls) {
            calls.clear();
        }
    }

    @AfterEach
    void restoreHome() {
        EntitlementCheckIn.invalidate();
        System.setProperty("user.home", savedHome);
    }

    private static Path dir() {
        return Path.of(System.getProperty("user.home"), ".ebos", "EBOS");
    }

    @Test
    void theGateOpensOnlyForTheTrialAndTheTrialCannotBeBentOrRestarted() throws Exception {
        // With an empty home there is no trial and no licence.
        assertThat(LicenseService.checkStatus().status()).isEqualTo(LicenseService.Status.NOT_LICENSED);
        assertThat(LicenseService.isLicensed()).isFalse();

        LicenseService.startTrialIfNotStarted();
        LicenseService.LicenseStatusResult trial = LicenseService.checkStatus();
        assertThat(trial.status()).isEqualTo(LicenseService.Status.VALID_TRIAL);
        assertThat(trial.type()).isEqualTo(LicenseType.TRIAL);
        // The trial runs 30 days from today, and on its first day it reports all 30 remaining.
        assertThat(trial.expiryDate()).isEqualTo(LocalDate.now().plusDays(30));
        assertThat(trial.daysRemaining()).isEqualTo(30);
        assertThat(LicenseService.isLicensed()).isTrue();

        // Starting again does not move the start date.
        String file = Files.readString(dir().resolve("trial.dat"));
        LicenseService.startTrialIfNotStarted();
        assertThat(Files.readString(dir().resolve("trial.dat"))).isEqualTo(file);

        // A clock set back behind the last day seen locks the program.
        Files.writeString(dir().resolve("license.meta"), LocalDate.now().plusDays(1).toString());
        // license.meta holds the last day the program saw. Writing tomorrow there makes today look
        // like the clock was set back.
        assertThat(LicenseService.checkStatus().status()).isEqualTo(LicenseService.Status.CLOCK_ROLLBACK);
        assertThat(LicenseService.isLicensed()).isFalse();
        // Removed so that the next check is not still judged as a rollback.
        Files.delete(dir().resolve("license.meta"));

        // An edited start date breaks the checksum and counts as no trial.
        String[] parts = file.split("\\|");
        Files.writeString(dir().resolve("trial.dat"), parts[0] + "|" + LocalDate.now().plusDays(300) + "|" + parts[2]);
        assertThat(LicenseService.checkStatus().status()).isEqualTo(LicenseService.Status.NOT_LICENSED);
    }

    @Test
    void aWrongSerialIsRefusedAndWritesNothing() throws Exception {
        LicenseService.startTrialIfNotStarted();
        // Covers free text and a dotted two-part token. Both must fail the check and fail the save
        // with the same message.
        for (String serial : List.of("not-a-serial", "eyJ2IjoxfQ.c2lnbmF0dXJl")) {
            assertThat(LicenseService.validateSerial(serial)).isFalse();
            assertThatThrownBy(() -> LicenseService.saveLicense(serial)).isInstanceOf(IllegalArgumentException.class)
                    .hasMessage("Serial is invalid or does not match this machine.");
        }
        // Neither refused save created license.dat, and the trial file and trial status are
        // unaffected.
        assertThat(dir().resolve("license.dat")).doesNotExist();
        assertThat(dir().resolve("trial.dat")).exists();
        assertThat(LicenseService.checkStatus().status()).isEqualTo(LicenseService.Status.VALID_TRIAL);
    }

    @Test
    void onlineActivationRegistrationAndPlansAreRefusedAndTheRefusalIsPassedOn() throws Exception {
        assumeTrue(server != null);
        String url = OnlineConfig.SERVER_URL;
        // Points the manager at whichever loopback URL the program is configured with.
        LicenseManager manager = new LicenseManager(url, 7);
        String keyBefore = manager.getCurrentLicenseKey();
        List<String> told = new ArrayList<>();
        // Collects whatever the manager reports on failure, so the refusal text can be checked.
        manager.setOnInvalidCallback(told::add);
        assertThat(manager.activate("KEY-" + UUID.randomUUID(), "EBOS", "owner@test")).isFalse();
        // The server's message is passed on after an "Activation failed: " prefix, and the stored
        // key stays as it was.
        assertThat(told).containsExactly("Activation failed: Refused by the test server");
        assertThat(manager.getCurrentLicenseKey()).isEqualTo(keyBefore);
        assertThat(LicenseService.isLicensed()).isFalse();

        LicenseClient client = new LicenseClient(url);
        LicenseClient.RegisterTenantRequest registration = new LicenseClient.RegisterTenantRequest();
        registration.businessName = "Refused Shop";
        registration.email = "owner@refused.test";
        registration.installationId = InstallationIdManager.getInstallationId();
        registration.registrationSecret = TenantRegistrationStorage.getOrCreateRegistrationSecret();
        // A refused registration comes back as a response with success false and the server's
        // message, not as an exception, and no business public id is stored.
        LicenseClient.RegisterTenantResponse registered = client.registerTenant(registration);
        assertThat(registered.success).isFalse();
        assertThat(registered.message).isEqualTo("Refused by the test server");
        assertThat(TenantRegistrationStorage.getBusinessPublicId()).isEmpty();

        // Listing plans does throw, and the exception carries the server's message.
        assertThatThrownBy(() -> client.listPlans("EBOS")).hasMessage("Refused by the test server");
        synchronized (calls) {
            // Exactly three requests, in this order, prove that each call made one request and
            // nothing retried.
            assertThat(calls).containsExactly("POST /api/public/licenses/activate",
                    "POST /api/public/tenants/register", "GET /api/public/plans");
        }
    }

    @Test
    void enrollmentIsRefusedAndAPendingRequestIsKept() throws Exception {
        assumeTrue(server != null);
        // The pending-request file lives inside this test's own home directory.
        PendingEnrollmentStorage storage = new PendingEnrollmentStorage(dir().resolve("pending-enrollment.properties"));
        DesktopEnrollmentWorkflow workflow = new DesktopEnrollmentWorkflow(new EnrollmentClient(OnlineConfig.SERVER_URL), storage);

        // Without a saved business public id, the request fails with an "incomplete registration"
        // message.
        Exception noBusiness = org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> workflow.request("Front desk"));
        assertThat(EnrollmentFailureMessage.forException(noBusiness)).startsWith("Business registration is incomplete");

        // Once a business id is saved, the request reaches the server and the 403 is turned into a
        // "denied" message, with nothing kept as pending.
        TenantRegistrationStorage.saveBusinessPublicId("biz-test-0001");
        Exception refused = org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> workflow.request("Front desk"));
        assertThat(EnrollmentFailureMessage.forException(refused)).startsWith("Enrollment request was denied (HTTP 403)");
        assertThat(storage.read()).isEmpty();

        // A request kept from an earlier run stays when the server knows nothing of it, and asking
        // again returns it instead of sending a second one.
        PendingEnrollmentStorage.Saved kept = new PendingEnrollmentStorage.Saved(UUID.randomUUID(), "a".repeat(64),
                "b".repeat(64), InstallationIdManager.getInstallationId(), "biz-test-0001");
        // Saves a pending request as if it were left over from an earlier run.
        storage.save(kept);
        // The status check gets 404 and fails, but the pending request stays on disk.
        Exception unknown = org.junit.jupiter.api.Assertions.assertThrows(Exception.class, workflow::checkAndActivate);
        assertThat(EnrollmentFailureMessage.forException(unknown)).startsWith("Enrollment status check was not found (HTTP 404)");
        assertThat(storage.read()).contains(kept);
        // Cleared so that the next call can be shown to make no request at all.
        synchronized (calls) {
            calls.clear();
        }
        assertThat(workflow.request("Front desk")).isEqualTo(kept);
        synchronized (calls) {
            assertThat(calls).isEmpty();
        }
        // No approved sync credential was written by any of the refused steps.
        assertThat(SyncCredentialStorage.readApprovedCredential()).isEmpty();
    }

    @Test
    void theCheckInsRefusalIsCachedAndARevocationOverridesTheTrial() throws Exception {
        assumeTrue(server != null);
        LicenseService.startTrialIfNotStarted();
        // A blank email gives an unknown verdict without contacting the server.
        assertThat(EntitlementCheckIn.check("").isUnknown()).isTrue();
        synchronized (calls) {
            assertThat(calls).isEmpty();
        }

        entitlementState = "UNLICENSED";
        // The same check twice sends only one request.
        assertThat(EntitlementCheckIn.check("owner@test").state()).isEqualTo(EntitlementCheckIn.State.UNLICENSED);
        assertThat(EntitlementCheckIn.check("owner@test").state()).isEqualTo(EntitlementCheckIn.State.UNLICENSED);
        synchronized (calls) {
            assertThat(calls).containsExactly("GET /api/public/entitlements"); // the second came from memory
        }
        // The verdict is also stored where readFreshCachedVerdict can return it.
        assertThat(EntitlementCheckIn.readFreshCachedVerdict()).hasValueSatisfying(
                r -> assertThat(r.state()).isEqualTo(EntitlementCheckIn.State.UNLICENSED));
        // "Unlicensed" on the server leaves the local trial in charge.
        assertThat(LicenseService.checkStatus().status()).isEqualTo(LicenseService.Status.VALID_TRIAL);

        // The finally block puts the server state back to UNLICENSED, so later tests in the class
        // see the default refusal.
        try {
            entitlementState = "REVOKED";
            // Without invalidating, the cached UNLICENSED verdict would be returned and the new
            // state would never be fetched.
            EntitlementCheckIn.invalidate();
            assertThat(EntitlementCheckIn.check("owner@test").state()).isEqualTo(EntitlementCheckIn.State.REVOKED);
            // A REVOKED verdict outranks the running local trial, and the status becomes
            // EXPIRED_SUBSCRIPTION.
            assertThat(LicenseService.checkStatus().status()).isEqualTo(LicenseService.Status.EXPIRED_SUBSCRIPTION);
            assertThat(LicenseService.isLicensed()).isFalse();
        } finally {
            entitlementState = "UNLICENSED";
        }
    }
}
