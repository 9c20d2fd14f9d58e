/*
 * Sits between the settings view and the repository. getSettings lazily creates the row, save
 * validates and then overwrites every field, and activeProvider combines the stored enabled flag
 * with the injected provider beans. The provider list is fixed at construction, so lookups by id
 * never touch the database. activeProvider and isEnabled do read the row, through getSettings, on
 * every call.
 */
package com.ixrelio.fiscal;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and saves the fiscal-integration configuration, and resolves the
 * active provider.
 */
@Service
public class FiscalSettingsService {

    private final FiscalSettingsRepository repository;
    private final List<FiscalProvider> providers;

    public FiscalSettingsService(FiscalSettingsRepository repository, List<FiscalProvider> providers) {
        this.repository = repository;
        // Sorted once; Stream.toList returns an unmodifiable list, so providers() can hand it out
        // directly. Case-insensitive order puts "alpha" before "Beta".
        this.providers = providers.stream()
                .sorted(Comparator.comparing(FiscalProvider::displayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /** Returns the settings row, creating the disabled default row if absent. */
    @Transactional
    public FiscalSettings getSettings() {
        // On first use no row exists, so a default row (disabled, test mode on) is inserted within
        // this transaction and returned.
        return repository.findById(FiscalSettings.SINGLETON_ID)
                .orElseGet(() -> {
                    FiscalSettings settings = new FiscalSettings();
                    settings.setId(FiscalSettings.SINGLETON_ID);
                    return repository.save(settings);
                });
    }

    /** All registered providers, sorted by display name. */
    public List<FiscalProvider> providers() {
        return providers;
    }

    public Optional<FiscalProvider> findProvider(String providerId) {
        // A null id returns empty at once. An unknown id, such as one stored for a provider that
        // is no longer registered, also yields empty.
        if (providerId == null) {
            return Optional.empty();
        }
        return providers.stream().filter(p -> p.id().equals(providerId)).findFirst();
    }

    /**
     * The provider to use when the integration is active: enabled flag set AND
     * a known provider selected.
     */
    public Optional<FiscalProvider> activeProvider() {
        FiscalSettings settings = getSettings();
        // The disabled flag wins: even a valid stored provider id yields empty here.
        if (!settings.isEnabled()) {
            return Optional.empty();
        }
        // Enabled with an unknown or null provider id also yields empty, so isEnabled reports
        // false in that state.
        return findProvider(settings.getProviderId());
    }

    public boolean isEnabled() {
        return activeProvider().isPresent();
    }

    /**
     * Persists the configuration. While enabling, a provider, an http(s)
     * endpoint and the taxpayer TIN are required; while disabled, the form may
     * be partially filled.
     */
    @Transactional
    public FiscalSettings save(boolean enabled, String providerId, String endpointUrl, String taxpayerTin,
                               String deviceNumber, String credentialsPath, boolean testMode) {
        // Rules apply only when enabling. A disabled save accepts any values, including a URL
        // without a scheme, and stores them after cleaning.
        if (enabled) {
            if (findProvider(providerId).isEmpty()) {
                throw new IllegalArgumentException("Choose a fiscal provider before enabling the integration.");
            }
            String url = clean(endpointUrl);
            if (url == null || (!url.regionMatches(true, 0, "http://", 0, 7)
                    && !url.regionMatches(true, 0, "https://", 0, 8))) {
                throw new IllegalArgumentException("Endpoint URL is required and must start with http:// or https://");
            }
            // clean maps whitespace-only input to null, so a TIN of "   " counts as missing.
            if (clean(taxpayerTin) == null) {
                throw new IllegalArgumentException("Taxpayer TIN is required.");
            }
        }

        // Every field of the singleton row is replaced, so a caller must pass current values for
        // anything it does not mean to clear.
        FiscalSettings settings = getSettings();
        settings.setEnabled(enabled);
        settings.setProviderId(clean(providerId));
        settings.setEndpointUrl(clean(endpointUrl));
        settings.setTaxpayerTin(clean(taxpayerTin));
        settings.setDeviceNumber(clean(deviceNumber));
        settings.setCredentialsPath(clean(credentialsPath));
        settings.setTestMode(testMode);
        return repository.save(settings);
    }

    private String clean(String s) {
        // Gives empty input a single stored form: "  123 " becomes "123", while "" and "   "
        // become null.
        return (s == null || s.isBlank()) ? null : s.trim();
    }
}
