/*
 * Queues a fresh snapshot of every active product through the change recorder. Products are read
 * in chunks of ids, each chunk inside its own transaction. The recorder decides where each
 * snapshot goes, so this class only loads the entities and hands them over.
 */
package com.ixrelio.vendor;

import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Backfill for the enablement flip. While the relay is disabled the recorder
 * records nothing, so anything changed pre-enablement would never sync. When
 * the poller sees a new resync token, every active local product gets a fresh
 * snapshot queued. Snapshots are only QUEUED here; delivery stays with the
 * outbox as always.
 */
@Component
@Profile("!ebos-client")
public class VendorCatalogBackfill {
    private static final Logger log = LoggerFactory.getLogger(VendorCatalogBackfill.class);
    /**
     * Chunk size in product ids. For example, 450 active products give chunks [0,200), [200,400)
     * and [400,450), which means three transactions.
     */
    private static final int CHUNK = 200;

    private final ProductRepository products;
    private final VendorProductChangeRecorder recorder;
    private final PlatformTransactionManager transactions;

    public VendorCatalogBackfill(ProductRepository products,
            VendorProductChangeRecorder recorder, PlatformTransactionManager transactions) {
        this.products = products;
        this.recorder = recorder;
        this.transactions = transactions;
    }

    /**
     * Queues one snapshot per active product, chunked by id so a large catalogue
     * is not one enormous transaction. Each chunk re-reads managed entities in
     * its own transaction, so no lazy associations are touched outside a
     * session. Returns the queued count.
     */
    public int snapshotAll() {
        // Ids are collected once, up front, so a product activated while the backfill runs is not
        // included.
        List<Long> ids = products.findAllActive().stream().map(Product::getId).toList();
        TransactionTemplate tx = new TransactionTemplate(transactions);
        for (int from = 0; from < ids.size(); from += CHUNK) {
            List<Long> chunk = ids.subList(from, Math.min(ids.size(), from + CHUNK));
            tx.executeWithoutResult(status -> {
                // Inside this transaction the recorder either appends to the database outbox or
                // registers an after-commit enqueue for the file outbox. Either way, a chunk's
                // snapshots are written when that chunk's transaction commits.
                for (Product p : products.findAllById(chunk)) recorder.recordAfterCommit(p);
            });
        }
        log.info("VENDOR catalog backfill queued {} product snapshot(s)", ids.size());
        // The count is the number of active ids found before the chunks ran. The recorder may
        // still skip a product, for example while the relay is disabled.
        return ids.size();
    }
}
