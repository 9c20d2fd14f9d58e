/*
 * Stores the tenant's registration state (two progress flags, business name, email, phone,
 * dashboard password hash, a random registration secret and a business public ID) as key/value
 * pairs in a properties file under the per-product directory. There is no in-memory cache: every
 * getter re-reads the whole file through load, and every mutator does load, change, then save,
 * which rewrites the entire file. A missing or unreadable file yields empty properties, so getters
 * return their defaults ("false" flags, empty strings). Only the secret and public-ID writers hold
 * the class lock across their read-modify-write.
 */
package com.ixrelio.license.online;

import com.ixrelio.core.AppPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;

/**
 * Local state for the tenant's own business registration, persisted under
 * {@link AppPaths#perProduct()} in a plain properties file.
 */
public final class TenantRegistrationStorage {

    /**
     * Values are looked up by these exact key strings, so renaming one leaves any value already
     * stored under the old name unread.
     */
    private static final String KEY_LOCAL_COMPLETE = "localRegistrationComplete";
    private static final String KEY_SERVER_NOTIFIED = "serverNotified";
    private static final String KEY_BUSINESS_NAME = "businessName";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_REGISTRATION_SECRET = "registrationSecret";
    private static final String KEY_DASHBOARD_HASH = "dashboardPasswordHash";
    private static final String KEY_BUSINESS_PUBLIC_ID = "businessPublicId";

    private TenantRegistrationStorage() {}

    /**
     * The path is resolved again on every call, so it follows whatever AppPaths.perProduct()
     * returns at that moment.
     */
    private static Path file() {
        return AppPaths.perProduct().resolve("registration.properties");
    }

    /**
     * Returns an empty Properties when the file is absent or cannot be read, which callers see as
     * all defaults.
     */
    private static Properties load() {
        Properties props = new Properties();
        Path f = file();
        if (Files.exists(f)) {
            try (InputStream in = Files.newInputStream(f)) {
                props.load(in);
            } catch (IOException ignored) {
                // If we can't read it, treat as not-yet-registered.
            }
        }
        return props;
    }

    /**
     * Creates the parent directories first so the very first save on a fresh install succeeds,
     * then writes the full set, replacing the earlier content; an IOException becomes an unchecked
     * RuntimeException so the caller sees the failure.
     */
    private static void save(Properties props) {
        try {
            Path f = file();
            Files.createDirectories(f.getParent());
            try (OutputStream out = Files.newOutputStream(f)) {
                props.store(out, "Effortless Business OS tenant registration state");
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not persist tenant registration state", e);
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; a missing key or any
     * other text reads as false.
     */
    public static boolean isLocalRegistrationComplete() {
        return Boolean.parseBoolean(load().getProperty(KEY_LOCAL_COMPLETE, "false"));
    }

    public static boolean isServerNotified() {
        return Boolean.parseBoolean(load().getProperty(KEY_SERVER_NOTIFIED, "false"));
    }

    /**
     * Returns the stored secret when it is exactly 64 hex characters; otherwise, whether missing
     * or malformed, 32 random bytes are hex-encoded into 64 lowercase characters, saved and
     * returned, so the next call passes the check and returns the same value. Synchronized so two
     * concurrent first calls here cannot each store a different secret.
     */
    public static synchronized String getOrCreateRegistrationSecret() {
        Properties props = load();
        String value = props.getProperty(KEY_REGISTRATION_SECRET);
        if (value != null && value.matches("[a-fA-F0-9]{64}")) {
            return value;
        }
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        value = HexFormat.of().formatHex(bytes);
        props.setProperty(KEY_REGISTRATION_SECRET, value);
        save(props);
        return value;
    }

    public static String getBusinessPublicId() {
        return load().getProperty(KEY_BUSINESS_PUBLIC_ID, "");
    }

    public static synchronized void saveBusinessPublicId(String businessPublicId) {
        // Accepts 8 to 128 characters drawn from letters, digits, underscore and hyphen.
        if (businessPublicId == null || !businessPublicId.matches("[A-Za-z0-9_-]{8,128}")) {
            throw new IllegalArgumentException("Invalid business public ID");
        }
        Properties props = load();
        String previous = props.getProperty(KEY_BUSINESS_PUBLIC_ID);
        // Once a non-blank ID is stored, a different one is refused; saving the same ID again just
        // rewrites it unchanged.
        if (previous != null && !previous.isBlank() && !previous.equals(businessPublicId)) {
            throw new IllegalStateException("Business identity change requires verified recovery");
        }
        props.setProperty(KEY_BUSINESS_PUBLIC_ID, businessPublicId);
        save(props);
    }

    public static String getBusinessName() {
        return load().getProperty(KEY_BUSINESS_NAME, "");
    }

    public static String getEmail() {
        return load().getProperty(KEY_EMAIL, "");
    }

    public static String getPhone() {
        return load().getProperty(KEY_PHONE, "");
    }

    public static String getDashboardPasswordHash() {
        return load().getProperty(KEY_DASHBOARD_HASH, "");
    }

    /**
     * Sets the flag and overwrites all four fields together; null arguments are stored as empty
     * strings because Properties.setProperty throws on null values.
     */
    public static void markLocalComplete(String businessName, String email, String phone,
            String dashboardPasswordHash) {
        Properties props = load();
        props.setProperty(KEY_LOCAL_COMPLETE, "true");
        props.setProperty(KEY_BUSINESS_NAME, nullSafe(businessName));
        props.setProperty(KEY_EMAIL, nullSafe(email));
        props.setProperty(KEY_PHONE, nullSafe(phone));
        props.setProperty(KEY_DASHBOARD_HASH, nullSafe(dashboardPasswordHash));
        save(props);
    }

    /**
     * Does not check the local-completion flag; the two flags are stored independently.
     */
    public static void markServerNotified() {
        Properties props = load();
        props.setProperty(KEY_SERVER_NOTIFIED, "true");
        save(props);
    }

    private static String nullSafe(String s) {
        return s == null ? "" : s;
    }
}
