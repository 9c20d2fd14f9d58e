/*
 * Answers licence-status questions on a Client computer by asking the Server's licence endpoint
 * and keeping the answer for one minute. A failed request falls back to the last answer, or to not
 * licensed if there is none. The JSON reply is turned into a status result field by field, and any
 * missing or unreadable field takes a default. Sign-out clears the kept answer.
 */
package com.ixrelio.remote.client;

import com.ixrelio.license.LicenseService;
import com.ixrelio.license.LicenseType;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;

/**
 * The Client computer's licence, read from the Server and reused for a short
 * while.
 */
public final class ClientLicense {

    /** Short reuse window so a tight loop of licence checks makes one round
     *  trip, not one per check. */
    private static final long REUSE_MILLIS = 60_000L;

    /**
     * Holds the answer and its fetch time as one record behind a volatile reference, so a reader
     * never sees a result paired with another fetch's time.
     */
    private static volatile Cached last;

    private record Cached(LicenseService.LicenseStatusResult result, long fetchedAt) {}

    private ClientLicense() {}

    public static LicenseService.LicenseStatusResult status() {
        // Read the field once, so the check below and the fallback in the catch both use the same
        // snapshot.
        Cached cached = last;
        long now = System.currentTimeMillis();
        // With a fetch at 1,000 ms, a check at 59,999 ms reuses the answer because 58,999 <
        // 60,000. A check at 61,000 ms fetches again.
        if (cached != null && now - cached.fetchedAt < REUSE_MILLIS) {
            return cached.result;
        }
        try {
            LicenseService.LicenseStatusResult fresh =
                    parse(RemoteConnection.get().get("/api/license"));
            // The time stored is taken before the request, so a slow reply shortens the reuse
            // window rather than lengthening it.
            last = new Cached(fresh, now);
            return fresh;
        } catch (RuntimeException e) {
            // Server unreachable: show the last known answer rather than
            // locking the user out. (NOT_LICENSED only if we never had one.)
            return cached != null ? cached.result : notLicensed();
        }
    }

    static LicenseService.LicenseStatusResult parse(JsonNode node) {
        LicenseService.Status status;
        try {
            // A missing status reads as NOT_LICENSED. An unknown name makes valueOf throw, and the
            // catch maps that to NOT_LICENSED as well.
            status = LicenseService.Status.valueOf(node.path("status").asText("NOT_LICENSED"));
        } catch (IllegalArgumentException e) {
            status = LicenseService.Status.NOT_LICENSED;
        }
        LicenseType type = null;
        if (node.hasNonNull("type")) {
            try {
                type = LicenseType.valueOf(node.get("type").asText());
            } catch (IllegalArgumentException ignored) {
                // leave null
            }
        }
        LocalDate expiry = null;
        if (node.hasNonNull("expiryDate")) {
            try {
                expiry = LocalDate.parse(node.get("expiryDate").asText());
            } catch (RuntimeException ignored) {
                // leave null
            }
        }
        // A missing or non-numeric daysRemaining becomes 0.
        return new LicenseService.LicenseStatusResult(status, type, expiry,
                node.path("daysRemaining").asLong(0));
    }

    private static LicenseService.LicenseStatusResult notLicensed() {
        return new LicenseService.LicenseStatusResult(
                LicenseService.Status.NOT_LICENSED, null, null, 0L);
    }

    /** Forget the cached answer, so a later session never shows an earlier
     *  one's licence. */
    public static void reset() {
        last = null;
    }
}
