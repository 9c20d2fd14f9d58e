/*
 * Stores the online license fields in a java.util.prefs user node named after the product code, so
 * the values persist per operating-system user. On construction, if the current node has no
 * license key, values are copied from the first legacy node that has one. Each setter writes one
 * key; expiry and type treat null or empty as removal, and clear deletes all five keys.
 */
package com.ixrelio.license.online;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class LicenseStorage {

    private static final String NODE_PREFIX = "ebos_online";
    // Older node names. Migration probes these in order when the current node has no license key.
    private static final String[] LEGACY_NODE_CANDIDATES = {
            "ixrelio_online_DUNCAN_ERP",
            "ixrelio_online"
    };

    private static final String KEY_LICENSE_KEY     = "licenseKey";
    private static final String KEY_MACHINE_ID      = "machineId";
    private static final String KEY_LAST_VALIDATION = "lastValidation";
    private static final String KEY_EXPIRY          = "expiry";
    private static final String KEY_LICENSE_TYPE    = "licenseType";

    private final Preferences prefs;

    public LicenseStorage() {
        // For example, product code "EBOS" gives the node "ebos_online_EBOS", and a blank code
        // gives "ebos_online_unknown".
        String nodeName = NODE_PREFIX + "_" + safeProductCode();
        prefs = Preferences.userRoot().node(nodeName);
        migrateFromLegacyIfNeeded();
    }

    private static String safeProductCode() {
        String code = OnlineConfig.PRODUCT_CODE;
        return (code != null && !code.isBlank()) ? code.trim() : "unknown";
    }

    private void migrateFromLegacyIfNeeded() {
        // Migration depends only on the license key: if it is present, nothing is copied, even
        // when other fields are missing.
        if (prefs.get(KEY_LICENSE_KEY, null) != null) return;

        for (String candidate : LEGACY_NODE_CANDIDATES) {
            // Copying stops at the first candidate that has a key, so values from different legacy
            // nodes are never mixed.
            if (copyFromNodeIfPresent(candidate)) return;
        }
    }

    private boolean copyFromNodeIfPresent(String nodeName) {
        try {
            // Checking with nodeExists first keeps node() from creating an empty legacy node; a
            // backing-store failure is treated as no node.
            if (!Preferences.userRoot().nodeExists(nodeName)) return false;
        } catch (BackingStoreException ignored) {
            return false;
        }
        Preferences legacy = Preferences.userRoot().node(nodeName);
        String legacyKey = legacy.get(KEY_LICENSE_KEY, null);
        // A legacy node without a license key is skipped, and the next candidate is tried.
        if (legacyKey == null) return false;

        String legacyMachine = legacy.get(KEY_MACHINE_ID, null);
        long legacyLastValidation = legacy.getLong(KEY_LAST_VALIDATION, 0L);
        String legacyExpiry = legacy.get(KEY_EXPIRY, null);
        String legacyType = legacy.get(KEY_LICENSE_TYPE, null);

        prefs.put(KEY_LICENSE_KEY, legacyKey);
        // Only values that are present are copied, and a lastValidation of 0 means never
        // validated, so it is not copied. The legacy node is left as it is; once the key is
        // copied, later constructions skip migration.
        if (legacyMachine != null) prefs.put(KEY_MACHINE_ID, legacyMachine);
        if (legacyLastValidation > 0) prefs.putLong(KEY_LAST_VALIDATION, legacyLastValidation);
        if (legacyExpiry != null) prefs.put(KEY_EXPIRY, legacyExpiry);
        if (legacyType != null) prefs.put(KEY_LICENSE_TYPE, legacyType);
        return true;
    }

    public void saveLicenseKey(String licenseKey) {
        // Preferences.put throws NullPointerException for a null value, so a key is removed
        // through clear, not by saving null.
        prefs.put(KEY_LICENSE_KEY, licenseKey);
    }

    public String getLicenseKey() {
        return prefs.get(KEY_LICENSE_KEY, null);
    }

    public void saveMachineId(String machineId) {
        prefs.put(KEY_MACHINE_ID, machineId);
    }

    public String getMachineId() {
        return prefs.get(KEY_MACHINE_ID, null);
    }

    public void saveLastValidation(long timestamp) {
        prefs.putLong(KEY_LAST_VALIDATION, timestamp);
    }

    public long getLastValidation() {
        // 0 is the value for "never validated"; LicenseManager.isValid treats 0 as having no prior
        // validation.
        return prefs.getLong(KEY_LAST_VALIDATION, 0L);
    }

    public void saveExpiry(String expiry) {
        if (expiry != null && !expiry.isEmpty()) {
            prefs.put(KEY_EXPIRY, expiry);
        } else {
            prefs.remove(KEY_EXPIRY);
        }
    }

    public String getExpiry() {
        return prefs.get(KEY_EXPIRY, null);
    }

    public void saveLicenseType(String type) {
        if (type != null && !type.isEmpty()) {
            prefs.put(KEY_LICENSE_TYPE, type);
        } else {
            prefs.remove(KEY_LICENSE_TYPE);
        }
    }

    public String getLicenseType() {
        return prefs.get(KEY_LICENSE_TYPE, null);
    }

    /**
     * Only the values are removed; the preferences node itself remains.
     */
    public void clear() {
        prefs.remove(KEY_LICENSE_KEY);
        prefs.remove(KEY_MACHINE_ID);
        prefs.remove(KEY_LAST_VALIDATION);
        prefs.remove(KEY_EXPIRY);
        prefs.remove(KEY_LICENSE_TYPE);
    }
}
