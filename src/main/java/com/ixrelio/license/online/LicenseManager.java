/*
 * Holds this machine's online license key and activation state, using a LicenseClient for
 * activation and validation and LicenseStorage for persistence. The constructor loads the stored
 * key and machine ID, and creates and saves a machine ID on first run. activate and isValid report
 * problems to an optional callback instead of throwing. isValid records the time of each
 * successful validation, and when validation throws it accepts the license while the last success
 * is within the offline grace window.
 */
package com.ixrelio.license.online;

import com.ixrelio.license.LicenseService;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.function.Consumer;

public class LicenseManager {

    private final LicenseClient client;
    private final LicenseStorage storage;
    private final int offlineGraceDays;
    private String currentLicenseKey;
    private String currentMachineId;
    /**
     * The callback receives readable messages for failures, and also a past-due warning when
     * validation succeeds.
     */
    private Consumer<String> onInvalidCallback;

    public LicenseManager(String serverUrl, int offlineGraceDays) {
        this.client = new LicenseClient(serverUrl);
        this.storage = new LicenseStorage();
        this.offlineGraceDays = offlineGraceDays;
        loadFromStorage();
    }

    private void loadFromStorage() {
        currentLicenseKey = storage.getLicenseKey();
        currentMachineId = storage.getMachineId();
        if (currentMachineId == null || currentMachineId.isEmpty()) {
            // The generated ID is saved, so later runs read it from storage instead of computing
            // it again.
            currentMachineId = LicenseService.getMachineId();
            storage.saveMachineId(currentMachineId);
        }
    }

    public boolean activate(String licenseKey, String appName, String userEmail) {
        try {
            LicenseClient.ActivationRequest request = new LicenseClient.ActivationRequest();
            request.licenseKey = licenseKey;
            request.machineId = currentMachineId;
            request.machineLabel = appName + " - " + userEmail;
            request.productCode = OnlineConfig.PRODUCT_CODE;

            LicenseClient.ActivationResponse response = client.activate(request);

            // The key is saved only on success; a failed activation keeps the previous key in
            // memory and in storage.
            if (response.success) {
                this.currentLicenseKey = licenseKey;
                storage.saveLicenseKey(licenseKey);

                // A missing or empty expiry or type removes the stored value, so values from an
                // earlier license are not left behind.
                if (response.expiryDate != null && !response.expiryDate.isEmpty()) {
                    storage.saveExpiry(response.expiryDate);
                } else {
                    storage.saveExpiry(null);
                }

                if (response.licenseType != null && !response.licenseType.isEmpty()) {
                    storage.saveLicenseType(response.licenseType);
                } else {
                    storage.saveLicenseType(null);
                }

                // Activation counts as a validation, which starts the offline grace clock.
                storage.saveLastValidation(System.currentTimeMillis());
                return true;
            }

            if (onInvalidCallback != null) {
                onInvalidCallback.accept("Activation failed: " + response.message);
            }
            return false;

        } catch (Exception e) {
            if (onInvalidCallback != null) {
                onInvalidCallback.accept("Activation error: " + e.getMessage());
            }
            return false;
        }
    }

    public boolean isValid() {
        // Without a key the method returns false at once, with no network call and no callback.
        if (currentLicenseKey == null || currentLicenseKey.isEmpty()) return false;

        try {
            LicenseClient.ValidationRequest request = new LicenseClient.ValidationRequest();
            request.licenseKey = currentLicenseKey;
            request.machineId = currentMachineId;

            LicenseClient.ValidationResponse response = client.validate(request);

            if (response.valid) {
                storage.saveLastValidation(System.currentTimeMillis());
                // graceWarning is a Boolean that may be null; null is treated as no warning.
                if (response.graceWarning != null && response.graceWarning && onInvalidCallback != null) {
                    onInvalidCallback.accept("License is valid, but your subscription is past due. Please renew soon.");
                }
                return true;
            }

            // A definite "not valid" answer from the server never falls back to the offline grace
            // period.
            if (onInvalidCallback != null) {
                onInvalidCallback.accept("License validation failed: " + response.message);
            }
            return false;

        } catch (Exception e) {
            // Any exception from validate leads here; a stored time of 0 means no validation was
            // ever recorded.
            long lastValidation = storage.getLastValidation();
            if (lastValidation == 0) {
                if (onInvalidCallback != null) {
                    onInvalidCallback.accept("No prior validation found. Please activate the license.");
                }
                return false;
            }

            LocalDateTime lastValidDate = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(lastValidation),
                    ZoneId.systemDefault()
            );

            LocalDateTime now = LocalDateTime.now();
            // Days are counted whole between local times. With 7 grace days, a validation 7 days
            // and 20 hours old gives 7, which is accepted; at 8 days it is rejected. An offline
            // acceptance does not update lastValidation, so the window is never extended.
            long daysSince = ChronoUnit.DAYS.between(lastValidDate, now);

            if (daysSince <= offlineGraceDays) {
                return true;
            }

            if (onInvalidCallback != null) {
                onInvalidCallback.accept("Offline grace period expired. Please connect to the internet to re-validate.");
            }
            return false;
        }
    }

    /**
     * The result is discarded; the check has effect only through the callback and the stored
     * validation time.
     */
    public void periodicCheck() {
        isValid();
    }

    public void setOnInvalidCallback(Consumer<String> callback) {
        this.onInvalidCallback = callback;
    }

    public String getCurrentLicenseKey() {
        return currentLicenseKey;
    }

    public String getMachineId() {
        return currentMachineId;
    }

    public String getExpiry() {
        return storage.getExpiry();
    }

    public String getLicenseType() {
        return storage.getLicenseType();
    }

    /**
     * The stored machine ID is also removed, but currentMachineId stays in memory; a new instance
     * would create and save a new ID.
     */
    public void clearStorage() {
        storage.clear();
        this.currentLicenseKey = null;
    }
}
