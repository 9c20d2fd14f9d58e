/*
 * Caches the relay transport returned by the factory and passes deliveries and status requests to
 * it. While a transport exists, it is rebuilt at most about once a minute; while none exists, the
 * factory is asked again on every call.
 */
package com.ixrelio.vendor;

import java.io.IOException;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Outbox transport facade that (re)builds the real {@link VendorRelayTransport}
 * from current configuration on a short interval - so the credential, approved
 * status and shop status can all land after startup without an EBOS restart.
 * While no transport is configured it throws a plain {@link IOException}, which
 * the outbox already treats as a non-destructive retry: queued events survive
 * until the relay becomes reachable.
 */
final class VendorLazyTransport implements VendorOutboxDelivery.Transport {
    private static final long CACHE_SECONDS = 60;

    private final Supplier<Optional<VendorRelayTransport>> factory;
    /**
     * Starts empty with an epoch timestamp, so the first call always asks the factory.
     */
    private Optional<VendorRelayTransport> cached = Optional.empty();
    private Instant cachedAt = Instant.EPOCH;

    VendorLazyTransport(Supplier<Optional<VendorRelayTransport>> factory) {
        this.factory = factory;
    }

    private synchronized Optional<VendorRelayTransport> current() {
        // Example: a transport built at second 0 is reused until a call after second 60. An empty
        // cache is retried on each call, so a newly configured relay is picked up on the next
        // delivery attempt.
        if (cached.isEmpty() || Instant.now().isAfter(cachedAt.plusSeconds(CACHE_SECONDS))) {
            cached = factory.get(); // empty also clears a credential removed at runtime
            cachedAt = Instant.now();
        }
        return cached;
    }

    @Override
    public boolean deliver(VendorSyncOutbox.Event event) throws Exception {
        VendorRelayTransport t = current().orElseThrow(() -> new IOException(
                "VENDOR relay not available (installation not approved, or no HTTPS relay URL)"));
        return t.deliver(event);
    }

    /** Remote shop state for the enablement poller's current configuration. */
    Optional<VendorEnablementPoller.Status> status() {
        // Empty when no transport is configured or when the transport reports no status; the
        // poller treats either case as no change.
        return current().flatMap(VendorRelayTransport::fetchStatus);
    }
}
