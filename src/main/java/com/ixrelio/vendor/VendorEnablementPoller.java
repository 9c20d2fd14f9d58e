/*
 * Used as the background sync's pre-delivery hook, so it runs once per scheduled pass before any
 * events are sent. Any exception from the supplier, the store or the backfill propagates to that
 * caller.
 */
package com.ixrelio.vendor;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Reconciles the local enablement flag and resync token with the remote shop
 * state on each poll. State changes land from the next scheduled run.
 *
 * <p>A resync token newer than the last handled one fires the catalogue
 * backfill while enabled. An absent or empty remote answer changes nothing.
 */
public final class VendorEnablementPoller implements Runnable {
    /** The remote shop state the poller consumes. */
    public record Status(boolean enabled, long resyncToken) {}

    /** Local durable values the poll reconciles against. */
    public interface StateStore {
        boolean isEnabled();

        void setEnabled(boolean enabled);

        long handledResync();

        void markResyncHandled(long token);
    }

    /**
     * Supplies the remote state; a null or empty Optional means no answer was obtained.
     */
    private final Supplier<Optional<Status>> status;
    private final StateStore store;
    private final Runnable backfill;

    public VendorEnablementPoller(Supplier<Optional<Status>> status,
            StateStore store, Runnable backfill) {
        this.status = status;
        this.store = store;
        this.backfill = backfill;
    }

    @Override
    public void run() {
        Optional<Status> answer = status.get();
        if (answer == null || answer.isEmpty()) return; // unreachable / rejected: no change
        Status s = answer.get();
        // Writes only when the value differs, so repeated polls with the same state cost a read
        // but no update.
        if (s.enabled() != store.isEnabled()) store.setEnabled(s.enabled());
        // The token is only marked handled once the backfill returned normally.
        if (s.enabled() && s.resyncToken() > store.handledResync()) {
            backfill.run();
            store.markResyncHandled(s.resyncToken());
        }
    }
}
