/*
 * Delivers events from the database outbox through the shared transport. It acknowledges each
 * accepted event in order and stops at the first one that is refused or fails.
 */
package com.ixrelio.vendor;

import java.util.Objects;

/** Transactional-outbox counterpart to {@link VendorOutboxDelivery}. */
public final class VendorDatabaseOutboxDelivery {
    private final VendorTransactionalOutbox outbox;
    private final VendorOutboxDelivery.Transport transport;

    public VendorDatabaseOutboxDelivery(VendorTransactionalOutbox outbox,
                                        VendorOutboxDelivery.Transport transport) {
        this.outbox = Objects.requireNonNull(outbox);
        this.transport = Objects.requireNonNull(transport);
    }

    public int deliverPending() {
        int accepted = 0;
        // Takes at most 100 events per call; any others are picked up on later passes.
        for (VendorTransactionalOutbox.Pending event : outbox.pending(100)) {
            try {
                // Each event is rewrapped in the file outbox's event type, so one transport serves
                // both outboxes.
                if (transport.deliver(new VendorSyncOutbox.Event(event.id(),
                        event.payload()))) {
                    outbox.acknowledge(event.id());
                    accepted++;
                    continue;
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {
                // Leave durable and ordered; relay/network failure is transient.
            }
            // Reached on a refusal, an exception or an interrupt. Stopping here keeps later events
            // from being delivered ahead of the unacknowledged one. The method returns only the
            // count acknowledged in this call.
            break;
        }
        return accepted;
    }
}
