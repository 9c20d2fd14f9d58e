/*
 * Turns a product into a JSON snapshot event and queues it for VENDOR delivery. When a database
 * outbox bean exists, the event is appended at once in the caller's transaction, gated by the
 * durable enabled flag. Otherwise it goes to the file outbox after the surrounding transaction
 * commits, or immediately when there is no transaction. Serialization and file enqueue failures
 * are logged and never thrown back to the caller.
 */
package com.ixrelio.vendor;

import com.ixrelio.product.Product;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/** Converts committed product changes into the EBOS-owned VENDOR outbox. */
@Component
public class VendorProductChangeRecorder {
    private static final Logger log = LoggerFactory.getLogger(VendorProductChangeRecorder.class);

    private final VendorSyncOutbox outbox;
    private final ObjectMapper mapper;
    private final VendorTransactionalOutbox databaseOutbox;
    private final VendorRelayState relayState;

    /**
     * Spring constructor. A missing bean becomes null, which selects the file outbox path or turns
     * off the enablement gate.
     */
    @Autowired
    public VendorProductChangeRecorder(ObjectProvider<VendorTransactionalOutbox> databaseOutbox,
                                       ObjectProvider<VendorRelayState> relayState) {
        this.outbox = new VendorSyncOutbox();
        this.mapper = new ObjectMapper();
        this.databaseOutbox = databaseOutbox.getIfAvailable();
        this.relayState = relayState.getIfAvailable();
    }

    /**
     * Constructor for direct use with a given outbox and mapper. Database capture and the enabled
     * gate are always off here.
     */
    public VendorProductChangeRecorder(VendorSyncOutbox outbox,
                                       ObjectMapper mapper) {
        this.outbox = outbox;
        this.mapper = mapper;
        this.databaseOutbox = null;
        this.relayState = null;
    }

    public void recordAfterCommit(Product product) {
        // An id is required because the snapshot carries it as localProductId.
        if (product == null || product.getId() == null) return;
        // A disabled installation records nothing; re-enabling triggers a
        // catalogue backfill instead (VendorCatalogBackfill). Database capture
        // gates at capture time.
        if (databaseOutbox != null && relayState != null && !relayState.isEnabled()) return;
        // The same id goes into the payload and into the outbox entry, so both carry one
        // identifier.
        UUID eventId = UUID.randomUUID();
        // Insertion order fixes the JSON key order, starting with the schema version. The category
        // is reduced to its name, or null when the product has none.
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("schemaVersion", 1);
        snapshot.put("eventId", eventId.toString());
        snapshot.put("eventType", "PRODUCT_SNAPSHOT");
        snapshot.put("localProductId", product.getId());
        snapshot.put("code", product.getCode());
        snapshot.put("barcode", product.getBarcode());
        snapshot.put("name", product.getName());
        snapshot.put("description", product.getDescription());
        snapshot.put("brand", product.getBrand());
        snapshot.put("category", product.getCategory() == null ? null
                : product.getCategory().getName());
        snapshot.put("unitOfMeasure", product.getUnitOfMeasure());
        snapshot.put("sellingPrice", product.getSellingPrice());
        snapshot.put("quantityOnHand", product.getQuantityOnHand());
        snapshot.put("active", product.isActive());

        // If serialization fails, nothing is queued and the caller's operation continues.
        final String payload;
        try {
            payload = mapper.writeValueAsString(snapshot);
        } catch (IOException ex) {
            log.error("Unable to serialize VENDOR product snapshot for product {}",
                    product.getId(), ex);
            return;
        }
        if (databaseOutbox != null) {
            // Appended directly, within whatever transaction the caller holds.
            databaseOutbox.append(eventId, payload);
            return;
        }
        Runnable enqueue = () -> {
            try {
                outbox.enqueue(eventId, payload);
            } catch (IOException | RuntimeException ex) {
                // Do not roll back already committed local business data because
                // the remote sync queue is temporarily unavailable.
                log.error("VENDOR snapshot capture failed for product {}. Local operation remains committed.",
                        product.getId(), ex);
            }
        };
        // Deferring the enqueue to afterCommit means a rolled-back transaction queues nothing.
        // With no real transaction, the event is queued right away.
        if (TransactionSynchronizationManager.isActualTransactionActive()
                && TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(
                    new TransactionSynchronization() {
                        @Override public void afterCommit() { enqueue.run(); }
                    });
        } else {
            enqueue.run();
        }
    }
}
