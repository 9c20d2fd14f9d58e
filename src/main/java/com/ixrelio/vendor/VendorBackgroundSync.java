/*
 * Drives periodic delivery of queued VENDOR events on one daemon scheduler thread. Each pass runs
 * an optional pre-delivery hook, then drains the file outbox. It drains the database outbox only
 * when the file outbox has nothing left pending, so older file events always go first. start
 * schedules the passes once, and close cancels them and stops the thread. Failures inside a pass
 * are logged, and the events stay queued for the next pass.
 */
package com.ixrelio.vendor;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Background VENDOR relay lifecycle. */
public final class VendorBackgroundSync implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(VendorBackgroundSync.class);
    private final VendorOutboxDelivery legacyDelivery;
    private final VendorDatabaseOutboxDelivery databaseDelivery;
    private final VendorSyncOutbox legacyOutbox;
    /**
     * Optional hook run at the start of each pass; the worker configuration passes the enablement
     * poller here.
     */
    private final Runnable beforeDelivery;
    private final ScheduledExecutorService executor;
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Non-null once start has run; start and close both read and change it under the instance
     * lock.
     */
    private ScheduledFuture<?> scheduled;

    public VendorBackgroundSync(VendorOutboxDelivery legacyDelivery) {
        this(legacyDelivery, null, null);
    }

    public VendorBackgroundSync(VendorOutboxDelivery legacyDelivery,
            VendorDatabaseOutboxDelivery databaseDelivery) {
        this(legacyDelivery, databaseDelivery, null);
    }

    public VendorBackgroundSync(
            VendorOutboxDelivery legacyDelivery,
            VendorDatabaseOutboxDelivery databaseDelivery,
            VendorSyncOutbox legacyOutbox) {
        this(legacyDelivery, databaseDelivery, legacyOutbox, null);
    }

    /**
     * Either delivery may be null, but not both. A null legacyOutbox turns off the ordering check,
     * and a null hook is skipped.
     */
    public VendorBackgroundSync(
            VendorOutboxDelivery legacyDelivery,
            VendorDatabaseOutboxDelivery databaseDelivery,
            VendorSyncOutbox legacyOutbox,
            Runnable beforeDelivery) {
        if (legacyDelivery == null && databaseDelivery == null) {
            throw new IllegalArgumentException("At least one outbox delivery is required");
        }
        this.legacyDelivery = legacyDelivery;
        this.legacyOutbox = legacyOutbox;
        this.databaseDelivery = databaseDelivery;
        this.beforeDelivery = beforeDelivery;
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "ebos-vendor-sync");
            thread.setDaemon(true);
            return thread;
        });
    }

    public synchronized void start(Duration interval) {
        // toSeconds truncates, so 9.9 seconds is rejected while 10.5 seconds is accepted.
        if (interval == null || interval.toSeconds() < 10) {
            throw new IllegalArgumentException("interval must be >= 10 seconds");
        }
        if (scheduled != null) {
            throw new IllegalStateException("already started");
        }
        // The first pass runs immediately. With a fixed delay, each later pass begins one interval
        // after the previous pass ends, so a slow relay stretches the period instead of stacking
        // passes.
        scheduled = executor.scheduleWithFixedDelay(
                this::runOnce, 0, interval.toMillis(), TimeUnit.MILLISECONDS);
    }

    private void runOnce() {
        // A long relay call must not pile up multiple scheduled runs.
        if (!running.compareAndSet(false, true)) return;
        try {
            if (beforeDelivery != null) {
                try {
                    // Hook failures are logged, and delivery still goes ahead in the same pass.
                    beforeDelivery.run();
                } catch (RuntimeException e) {
                    log.warn("VENDOR shop status check failed; will retry", e);
                }
            }
            if (legacyDelivery != null) legacyDelivery.deliverPending();
            // Preserve the file-outbox ordering guarantee. If one of its
            // events is still pending, database events are retried on the next
            // scheduled pass instead of overtaking the older intent.
            if (legacyOutbox != null && !legacyOutbox.pending().isEmpty()) return;
            if (databaseDelivery != null) databaseDelivery.deliverPending();
        } catch (IOException | RuntimeException e) {
            log.warn("VENDOR sync deferred; queued events retained", e);
        } finally {
            running.set(false);
        }
    }

    @Override
    public synchronized void close() {
        if (scheduled != null) scheduled.cancel(false);
        // Interrupts any pass in progress. Both delivery classes treat an interrupt as a stop and
        // leave unacknowledged events queued.
        executor.shutdownNow();
    }
}
