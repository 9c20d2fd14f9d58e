package com.ixrelio.license.online;

/**
 * Configuration for the online model. Defaults are hardcoded;
 * each can be overridden by a like-named system property
 * ({@code -Debos.license.url=...}, {@code -Debos.dashboard.url=...}).
 * Overrides are normalized (trailing slashes stripped) and
 * rejected unless <em>https://</em> or loopback <em>http://</em>.
 */
public class OnlineConfig {

    private static String resolve(String property, String production) {
        String v = System.getProperty(property);
        if (v == null || v.isBlank()) return production;
        v = v.trim().replaceAll("/+$", "");
        // Only TLS endpoints are accepted, except loopback http.
        boolean https = v.startsWith("https://");
        boolean localHttp = v.startsWith("http://localhost:") || v.startsWith("http://127.0.0.1:");
        if (!https && !localHttp) {
            throw new IllegalStateException(property + " must be https, or http on localhost");
        }
        return v;
    }

    public static final String SERVER_URL      = resolve("ebos.license.url", "https://license.vendor.example");
    public static final String DASHBOARD_URL   = resolve("ebos.dashboard.url", "https://dashboard.vendor.example");
    public static final int    OFFLINE_GRACE_DAYS = 7;

    /** How long a disk-cached verdict can be used when the server is unreachable. */
    public static final int    OFFLINE_VERDICT_TTL_DAYS = 7;

    public static final int    LOCAL_SERIAL_OVERRIDE_DAYS = 7;

    public static final String PRODUCT_CODE    = "EBOS";

    public static final String MOBILE_MONEY_NUMBER   = "0700000000";
    public static final String MOBILE_MONEY_PROVIDER = "MTN Uganda";
    public static final String BILLING_EMAIL         = "billing@vendor.example";
}
