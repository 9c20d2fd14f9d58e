/*
 * Pairs EnrollmentClient with PendingEnrollmentStorage so that at most one enrollment request is
 * stored. That request is tied to both the current installation id and the business public id
 * saved at tenant registration. Call request first to create and save the pending record.
 * checkAndActivate then reloads it, checks both identities again and asks the server for its
 * status. On approval it moves the generated credential into SyncCredentialStorage and clears the
 * pending record.
 */
package com.ixrelio.license.online;

import com.ixrelio.sync.InstallationIdManager;

import java.io.IOException;
import java.util.Optional;

/** Coordinates enrollment requests and activation of the approved sync credential, keeping a single pending request. */
public final class DesktopEnrollmentWorkflow {
    private final EnrollmentClient client;
    private final PendingEnrollmentStorage storage;

    public DesktopEnrollmentWorkflow(String licensingUrl) { this(new EnrollmentClient(licensingUrl), new PendingEnrollmentStorage()); }
    public DesktopEnrollmentWorkflow(EnrollmentClient client, PendingEnrollmentStorage storage) { this.client = client; this.storage = storage; }

    public Optional<PendingEnrollmentStorage.Saved> pending() throws IOException { return storage.read(); }

    /**
     * Returns the stored request when its identities still match, so calling it again does not
     * create duplicate server requests.
     */
    public PendingEnrollmentStorage.Saved request(String installationName) throws Exception {
        if (SyncCredentialStorage.readApprovedCredential().isPresent()) {
            var stale = storage.read();
            // A leftover pending record is cleared only when it holds the credential that is
            // already approved. The call throws in every case.
            if (stale.isPresent() && stale.get().credential().equals(SyncCredentialStorage.readApprovedCredential().orElseThrow())) storage.clear();
            throw new IllegalStateException("Installation already has an approved sync credential");
        }
        String business = TenantRegistrationStorage.getBusinessPublicId();
        if (business == null || business.isBlank()) throw new IllegalStateException("Complete business registration before requesting enrollment");
        Optional<PendingEnrollmentStorage.Saved> existing = storage.read();
        if (existing.isPresent()) {
            if (existing.get().businessPublicId().equals(business) && existing.get().installationId().equals(InstallationIdManager.getInstallationId())) return existing.get();
            throw new IllegalStateException("Pending enrollment belongs to a different business or installation");
        }
        String installationId = InstallationIdManager.getInstallationId();
        EnrollmentClient.Pending started = client.begin(business, installationId, installationName);
        // The plain credential is kept locally here, while the server only received its hash.
        PendingEnrollmentStorage.Saved saved = new PendingEnrollmentStorage.Saved(started.request().requestId(), started.request().pollToken(), started.credential(), installationId, business);
        storage.save(saved);
        return saved;
    }

    /**
     * Returns "APPROVED" without a network call when the approved credential already matches the
     * pending one. Otherwise it returns the server's status text unchanged.
     */
    public String checkAndActivate() throws Exception {
        PendingEnrollmentStorage.Saved saved = storage.read().orElseThrow(() -> new IllegalStateException("No pending enrollment"));
        if (!saved.installationId().equals(InstallationIdManager.getInstallationId()) || !saved.businessPublicId().equals(TenantRegistrationStorage.getBusinessPublicId())) throw new IllegalStateException("Enrollment identity has changed");
        Optional<String> approved = SyncCredentialStorage.readApprovedCredential();
        if (approved.isPresent()) {
            if (!approved.get().equals(saved.credential())) throw new IllegalStateException("Approved credential differs from pending enrollment");
            storage.clear();
            return "APPROVED";
        }
        // The "PENDING" status is a placeholder, because check only reads the request id and the
        // poll token.
        EnrollmentClient.Pending pending = new EnrollmentClient.Pending(new EnrollmentClient.Created(saved.requestId(), saved.pollToken(), "PENDING"), saved.credential());
        String status = client.check(pending).status();
        // The credential is stored before the pending record is cleared, so if storing throws, the
        // record is still there to retry.
        if ("APPROVED".equals(status)) { SyncCredentialStorage.storeApprovedCredential(saved.credential()); storage.clear(); }
        return status;
    }
}
