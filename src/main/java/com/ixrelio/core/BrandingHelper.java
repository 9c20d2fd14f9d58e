/*
 * Supplies branding text and colours from branding.properties when present and from built-in
 * defaults otherwise. The first getter call loads the file once into a static Properties, and
 * later calls reuse that cache. A missing file or a read error leaves the defaults in effect.
 */
package com.ixrelio.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Lightweight, use-case-agnostic helper for reading branding defaults
 * from a {@code branding.properties} file in the working directory,
 * falling back to built-in values when the file or a key is missing.
 */
public final class BrandingHelper {

    private BrandingHelper() {}

    private static final Properties props = new Properties();
    /**
     * This flag is set after the first attempt whether or not the file existed or loaded, so a
     * failed read is never retried and later edits to the file are not seen while the process
     * runs.
     */
    private static boolean loaded = false;

    private static void load() {
        if (loaded) return;
        // This relative path resolves against the process working directory, not the user's home.
        Path file = Paths.get("branding.properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                // If reading fails partway, any keys already read stay in props and still override
                // their defaults.
                props.load(in);
            } catch (IOException ignored) {
            }
        }
        loaded = true;
    }

    public static String getBusinessName() {
        load();
        // A key that is present but has an empty value returns the empty string, not the default.
        return props.getProperty("app.branding.business-name", "Effortless Business OS");
    }

    public static String getTagline() {
        load();
        return props.getProperty("app.branding.tagline", "Business Management");
    }

    public static String getPrimaryColor() {
        load();
        return props.getProperty("app.branding.primary-color", "#2F80ED");
    }

    /**
     * The contact getters default to an empty string, never null, so callers can concatenate the
     * results without null checks.
     */
    public static String getDefaultAddress() {
        load();
        return props.getProperty("app.branding.default-address", "");
    }

    public static String getDefaultPhone() {
        load();
        return props.getProperty("app.branding.default-phone", "");
    }

    public static String getDefaultEmail() {
        load();
        return props.getProperty("app.branding.default-email", "");
    }

    public static String getDefaultWebsite() {
        load();
        return props.getProperty("app.branding.default-website", "vendor-site.example");
    }

    public static String getDefaultTaxId() {
        load();
        return props.getProperty("app.branding.default-tax-id", "");
    }
}
