/*
 * Read-only queries over the stock movement ledger. recentMovements returns every movement with
 * its product loaded, newest first. movementsForProduct returns one product's history in the same
 * order.
 */
package com.ixrelio.inventory;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Read side of the stock ledger: the recent movements feed and the
 * per-product movement history.
 */
@Service
public class InventoryService {

    private final StockMovementRepository stockMovementRepository;

    public InventoryService(StockMovementRepository stockMovementRepository) {
        this.stockMovementRepository = stockMovementRepository;
    }

    /**
     * Loads the whole ledger with no limit; "recent" refers only to the ordering.
     */
    public List<StockMovement> recentMovements() {
        return stockMovementRepository.findAllWithProductOrderByMovementDateDesc();
    }

    public List<StockMovement> movementsForProduct(Long productId) {
        return stockMovementRepository.findByProductIdOrderByMovementDateDesc(productId);
    }
}
