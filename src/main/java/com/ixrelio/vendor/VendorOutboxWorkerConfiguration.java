/*
 * On application start, builds the VENDOR relay pipeline and runs it every 30 seconds. The
 * pipeline has one lazy transport shared by both outboxes, a file outbox, the database outbox, and
 * an enablement poller as the pre-delivery hook. The bean exists only outside the client profile
 * and when the relay property is true. destroy stops the worker when the context closes.
 */
package com.ixrelio.vendor;

import java.time.Duration;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Starts the durable VENDOR background relay. Event capture remains active
 * independently; delivery runs only with {@code ebos.vendor.relay.enabled=true}.
 */
@Component
@Profile("!ebos-client")
@ConditionalOnProperty(name = "ebos.vendor.relay.enabled", havingValue = "true")
@Order(100)
public final class VendorOutboxWorkerConfiguration implements ApplicationRunner, DisposableBean {
    private final VendorTransactionalOutbox database;
    private final VendorRelayState state;
    private final VendorCatalogBackfill backfill;
    /**
     * Null until run completes; destroy checks for null, so closing before startup does nothing.
     */
    private VendorBackgroundSync worker;

    public VendorOutboxWorkerConfiguration(VendorTransactionalOutbox database,
                                           VendorRelayState state,
                                           VendorCatalogBackfill backfill) {
        this.database = database;
        this.state = state;
        this.backfill = backfill;
    }

    @Override
    public void run(ApplicationArguments args) {
        // Transport resolves lazily (hot-loaded credential/config, approval
        // completing at runtime); the durable outboxes are shared with
        // production capture.
        VendorLazyTransport transport = new VendorLazyTransport(VendorRelayTransport::configured);
        // One file outbox instance is passed both to its delivery and to the worker's ordering
        // check, so both act on the same outbox.
        VendorSyncOutbox legacy = new VendorSyncOutbox();

        // Enablement + resync reconciliation: every scheduled run re-reads the
        // shop's state, disables local capture on a remote opt-out, and
        // backfills existing products once per new resync token.
        VendorEnablementPoller poller = new VendorEnablementPoller(
                transport::status, state, backfill::snapshotAll);

        // The argument order matters: file delivery, database delivery, the outbox checked for
        // pending events, then the hook.
        worker = new VendorBackgroundSync(new VendorOutboxDelivery(legacy, transport),
                new VendorDatabaseOutboxDelivery(database, transport), legacy, poller);
        // Thirty seconds is above the worker's ten-second minimum, and the first pass starts at
        // once.
        worker.start(Duration.ofSeconds(30));
    }

    @Override
    public void destroy() {
        if (worker != null) worker.close();
    }
}
