/*
 * Decides the entitlement state for an email using three layers: a process-wide in-memory verdict,
 * a live GET to the licensing server, and a JSON verdict file in the per-product directory. check
 * tries the in-memory copy first and then fetches. A fetch whose state is not UNKNOWN refreshes
 * both caches, while an UNKNOWN one falls back to the disk verdict if that verdict is recent
 * enough. invalidate drops the memory copy and notifies the one registered listener, and
 * clearDiskCache deletes the file.
 */
package com.ixrelio.license.online;

import com.ixrelio.core.AppPaths;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Online entitlement check-in. Fetches the current grant state from the
 * licensing server and caches the verdict in memory for 15 minutes.
 */
public final class EntitlementCheckIn {

    private static final Logger log = LoggerFactory.getLogger(EntitlementCheckIn.class);
    /**
     * HTTP_TIMEOUT limits each whole request, while the client's separate five-second limit covers
     * only connecting.
     */
    private static final Duration HTTP_TIMEOUT  = Duration.ofSeconds(8);
    private static final Duration MEM_CACHE_TTL = Duration.ofMinutes(15);
    private static final String DISK_CACHE_FILE = "online-verdict.json";

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule());

    /**
     * Both fields are volatile so that other threads see updates at once; check reads memCache
     * into a local variable so that the null test and the use refer to the same object.
     */
    private static volatile Cached memCache;
    private static volatile Runnable changeListener;

    private EntitlementCheckIn() { }

    public enum State { ACTIVE, GRACE, EXPIRED, UNLICENSED, REVOKED, UNKNOWN }

    public record Result(State state,
                         String message,
                         Instant fetchedAt,
                         LocalDateTime expiresAt,
                         Integer daysRemaining) {

        /**
         * GRACE counts as fully licensed just as ACTIVE does; EXPIRED, UNLICENSED, REVOKED and
         * UNKNOWN do not.
         */
        public boolean isFullyLicensed() {
            return state == State.ACTIVE || state == State.GRACE;
        }
        public boolean isUnknown() {
            return state == State.UNKNOWN;
        }
        /**
         * UNKNOWN results carry no expiry or day count, and check never writes them to either
         * cache.
         */
        public static Result unknown(String reason) {
            return new Result(State.UNKNOWN, reason, Instant.now(), null, null);
        }
    }

    private record Cached(Result result, Instant expiresAt) {
        /**
         * The test uses isAfter, so a snapshot is still served at the exact instant equal to
         * expiresAt.
         */
        boolean isExpired() { return Instant.now().isAfter(expiresAt); }
    }

    public static Result check(String email) {
        Cached snapshot = memCache;
        if (snapshot != null && !snapshot.isExpired()) return snapshot.result();

        // Without an email no request is made and the memory cache is left unchanged; because the
        // disk file stores no email, whatever verdict it holds is returned if it is fresh.
        if (email == null || email.isBlank()) {
            return readFreshCachedVerdict().orElse(Result.unknown("No email registered"));
        }

        Result fresh = fetch(email);
        // For example, if the server answers 503, fetch yields UNKNOWN "HTTP 503". If the disk
        // verdict was fetched three days earlier, that verdict is returned with its old fetchedAt;
        // if it is eight days old, the UNKNOWN result is returned. A fallback is not stored in
        // memory, so the next call tries the network again.
        if (fresh.isUnknown()) {
            Optional<Result> disk = readFreshCachedVerdict();
            if (disk.isPresent()) {
                log.debug("Entitlement fetch failed; using disk-cached verdict from {}",
                        disk.get().fetchedAt());
                return disk.get();
            }
            return fresh;
        }

        memCache = new Cached(fresh, Instant.now().plus(MEM_CACHE_TTL));
        writeDiskCache(fresh);
        return fresh;
    }

    /**
     * Only the memory copy is cleared; the disk file stays, so it can still answer while the
     * server is unreachable. An exception from the listener is logged and swallowed.
     */
    public static void invalidate() {
        memCache = null;
        Runnable l = changeListener;
        if (l != null) {
            try { l.run(); } catch (Exception ex) {
                log.debug("Entitlement change listener threw: {}", ex.getMessage());
            }
        }
    }

    public static void clearDiskCache() {
        try { Files.deleteIfExists(diskCacheFile()); }
        catch (Exception ex) { log.debug("Could not clear disk cache: {}", ex.getMessage()); }
    }

    /**
     * There is a single slot, so a new listener replaces the previous one, and null removes it.
     */
    public static void setChangeListener(Runnable listener) { changeListener = listener; }

    /** Returns the disk-cached verdict if it is no older than {@link OnlineConfig#OFFLINE_VERDICT_TTL_DAYS} days. */
    public static Optional<Result> readFreshCachedVerdict() {
        Path f = diskCacheFile();
        if (!Files.exists(f)) return Optional.empty();
        try {
            DiskCache entry = MAPPER.readValue(Files.readString(f), DiskCache.class);
            // A file without a state or fetchedAt is ignored, and unreadable JSON reaches the
            // catch below; both give an empty result.
            if (entry == null || entry.state == null || entry.fetchedAt == null) return Optional.empty();
            // DAYS.between counts only whole days. With a TTL of 7, a verdict 7 days and 23 hours
            // old gives 7, which is not greater than 7, so it is still used; after 8 full days it
            // is rejected.
            long ageDays = ChronoUnit.DAYS.between(entry.fetchedAt, Instant.now());
            if (ageDays > OnlineConfig.OFFLINE_VERDICT_TTL_DAYS) return Optional.empty();
            State state = parseState(entry.state);
            return Optional.of(new Result(state, entry.message, entry.fetchedAt,
                    entry.expiresAt, entry.daysRemaining));
        } catch (Exception ex) {
            log.debug("Could not read disk cache: {}", ex.getMessage());
            return Optional.empty();
        }
    }

    private static Path diskCacheFile() {
        return AppPaths.perProduct().resolve(DISK_CACHE_FILE);
    }

    private static void writeDiskCache(Result result) {
        try {
            DiskCache entry = new DiskCache();
            entry.state         = result.state().name();
            entry.message       = result.message();
            entry.fetchedAt     = result.fetchedAt();
            entry.expiresAt     = result.expiresAt();
            entry.daysRemaining = result.daysRemaining();
            Path f = diskCacheFile();
            // The parent directory is created first; a failed write is only logged, and check
            // still returns the fresh result.
            Files.createDirectories(f.getParent());
            Files.writeString(f, MAPPER.writeValueAsString(entry));
        } catch (Exception ex) {
            log.debug("Could not write disk cache: {}", ex.getMessage());
        }
    }

    private static Result fetch(String email) {
        try {
            // Both query values are URL-encoded, so a '+' in an email is sent as %2B and does not
            // turn into a space.
            String url = OnlineConfig.SERVER_URL + "/api/public/entitlements?email="
                    + URLEncoder.encode(email, StandardCharsets.UTF_8)
                    + "&productCode=" + URLEncoder.encode(OnlineConfig.PRODUCT_CODE, StandardCharsets.UTF_8);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(HTTP_TIMEOUT)
                    .GET()
                    .header("Accept", "application/json")
                    .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                return Result.unknown("HTTP " + response.statusCode());
            }
            Payload payload = MAPPER.readValue(response.body(), Payload.class);
            // An empty body or a payload without a state is treated as UNKNOWN rather than as a
            // verdict.
            if (payload == null || payload.state == null) return Result.unknown("Empty response");
            State state = parseState(payload.state);
            return new Result(state, payload.message, Instant.now(),
                    payload.expiresAt, payload.daysRemaining);
        } catch (Exception ex) {
            log.debug("Entitlement check-in failed: {}", ex.getMessage());
            // Every failure, including a timeout, an interruption or a parse error, becomes
            // UNKNOWN, with the exception message (possibly null) as the reason.
            return Result.unknown(ex.getMessage());
        }
    }

    private static State parseState(String raw) {
        // Matching ignores case and surrounding spaces, so " active " gives ACTIVE; any
        // unrecognised value, or null, gives UNKNOWN.
        try { return State.valueOf(raw.trim().toUpperCase()); }
        catch (Exception ex) { return State.UNKNOWN; }
    }

    /**
     * Unknown fields from the server are ignored, so extra fields do not make parsing fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Payload {
        public String state;
        public String message;
        public LocalDateTime expiresAt;
        public Integer daysRemaining;
        public Set<String> grantedServices;
    }

    /** On-disk cache entry. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class DiskCache {
        public String state;
        public String message;
        public Instant fetchedAt;
        public LocalDateTime expiresAt;
        public Integer daysRemaining;
    }
}
