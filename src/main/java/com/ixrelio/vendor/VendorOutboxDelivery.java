/*
 * Sends file outbox events in order through a transport and acknowledges each one only after it is
 * accepted. It returns how many events it acknowledged. The Transport interface defined here is
 * shared with the database outbox delivery and the lazy transport.
 */
package com.ixrelio.vendor;

import java.io.IOException;
import java.util.Objects;

/**
 * Platform-agnostic delivery pump for the VENDOR sync outbox. Acknowledges the
 * oldest event only after the transport accepts it; transport refusal, network
 * failure or transport error stops delivery and leaves the event durable.
 */
public final class VendorOutboxDelivery {
    private final VendorSyncOutbox outbox;
    private final Transport transport;

    public VendorOutboxDelivery(VendorSyncOutbox outbox, Transport transport) {
        this.outbox = Objects.requireNonNull(outbox);
        this.transport = Objects.requireNonNull(transport);
    }

    public int deliverPending() throws IOException {
        int accepted = 0;
        // The first refusal, exception or interrupt ends the pass. Later events wait, so none
        // overtake an unacknowledged one, and the interrupt status is restored for the caller.
        for (VendorSyncOutbox.Event event : outbox.pending()) {
            try {
                if (!transport.deliver(event)) return accepted;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return accepted;
            } catch (Exception ex) {
                // Relay/adapter is transiently unavailable. Retain this event.
                return accepted;
            }
            // Acknowledging only after acceptance means a failure between the two steps resends
            // the event instead of losing it.
            outbox.acknowledge(event.id());
            accepted++;
        }
        return accepted;
    }

    @FunctionalInterface
    public interface Transport {
        /** Return true only when the event was accepted. */
        boolean deliver(VendorSyncOutbox.Event event) throws Exception;
    }
}
