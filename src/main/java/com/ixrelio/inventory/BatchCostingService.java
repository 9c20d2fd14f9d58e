/*
 * Tracks stock cost in batches and prices outgoing stock first in, first out. The create methods
 * save a new batch whose Source records where the stock came from. consumeFifo draws a quantity
 * from a product's consumable batches oldest first and reports what was taken from each, and
 * restore puts exactly those quantities back. Batches created by a purchase can be found, checked
 * for use and deleted by purchase id.
 */
package com.ixrelio.inventory;

import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;
import com.ixrelio.supplier.Supplier;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BatchCostingService {

    private final PurchaseBatchRepository batchRepository;
    private final ProductRepository productRepository;

    public BatchCostingService(PurchaseBatchRepository batchRepository, ProductRepository productRepository) {
        this.batchRepository = batchRepository;
        this.productRepository = productRepository;
    }

    /**
     * One slice of a consumption; batch is null for any shortfall that no batch could cover.
     */
    public record BatchConsumption(PurchaseBatch batch, BigDecimal quantity, BigDecimal unitCost) {
        public BigDecimal cost() {
            return unitCost.multiply(quantity);
        }
    }

    public record ConsumptionResult(List<BatchConsumption> consumptions, BigDecimal totalCost, BigDecimal averageUnitCost, BigDecimal quantityRequested) { }

    @Transactional
    public PurchaseBatch createPurchaseBatch(Product product, Supplier supplier, Long purchaseId, BigDecimal quantity, BigDecimal unitCost) {
        return batchRepository.save(new PurchaseBatch(product, supplier, purchaseId, PurchaseBatch.Source.PURCHASE, quantity, unitCost, null));
    }

    @Transactional
    public PurchaseBatch createOpeningStockBatch(Product product, BigDecimal quantity, BigDecimal unitCost) {
        return batchRepository.save(new PurchaseBatch(product, null, null, PurchaseBatch.Source.OPENING_STOCK, quantity, unitCost,
                "Opening stock on product creation"));
    }

    @Transactional
    public PurchaseBatch createUnknownSourceBatch(Product product, BigDecimal quantity, String notes) {
        // Stock of unknown origin is costed at the highest unit cost among the product's batches,
        // falling back to its buying price and then to zero.
        BigDecimal cost = highestKnownCost(product.getId());
        return batchRepository.save(new PurchaseBatch(product, null, null, PurchaseBatch.Source.ADJUSTMENT, quantity, cost, notes));
    }

    @Transactional
    public PurchaseBatch createReturnBatch(Product product, BigDecimal quantity, BigDecimal unitCost, String notes) {
        return batchRepository.save(new PurchaseBatch(product, null, null, PurchaseBatch.Source.RETURN, quantity, unitCost, notes));
    }

    @Transactional
    public ConsumptionResult consumeFifo(Long productId, BigDecimal quantity) {
        List<PurchaseBatch> batches = batchRepository.findConsumableForProductOrderByDateAsc(productId);
        List<BatchConsumption> consumptions = new ArrayList<>();
        BigDecimal remaining = quantity;

        for (PurchaseBatch batch : batches) {
            if (remaining.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            // consume returns how much the batch actually gave up, so a batch that supplies
            // nothing adds no entry and is not saved.
            BigDecimal taken = batch.consume(remaining);
            if (taken.compareTo(BigDecimal.ZERO) > 0) {
                consumptions.add(new BatchConsumption(batch, taken, batch.getUnitCost()));
                remaining = remaining.subtract(taken);
                batchRepository.save(batch);
            }
        }

        // Any quantity the batches could not cover is priced at the product's current buying price
        // and recorded with no batch. Example: asking for 10 with batches of 4 at 100 and 3 at
        // 120, and a buying price of 110, gives 400 + 360 + 330 = 1090 and an average of 109.0000.
        if (remaining.compareTo(BigDecimal.ZERO) > 0) {
            Product product = productRepository.findById(productId)
                    .orElseThrow(() -> new IllegalArgumentException("Product not found: " + productId));
            consumptions.add(new BatchConsumption(null, remaining, product.getBuyingPrice()));
        }

        BigDecimal totalCost = consumptions.stream()
                .map(BatchConsumption::cost)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // A zero request avoids division by zero; otherwise the average keeps four decimals,
        // rounded half up.
        BigDecimal avgCost = quantity.compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ZERO
                : totalCost.divide(quantity, 4, RoundingMode.HALF_UP);

        return new ConsumptionResult(consumptions, totalCost, avgCost, quantity);
    }

    @Transactional
    public void restore(List<BatchConsumption> consumptions) {
        for (BatchConsumption c : consumptions) {
            // Shortfall entries have no batch to return stock to, so only batch-backed quantities
            // are restored.
            if (c.batch() != null) {
                c.batch().restore(c.quantity());
                batchRepository.save(c.batch());
            }
        }
    }

    public BigDecimal highestKnownCost(Long productId) {
        BigDecimal max = batchRepository.maxUnitCostForProduct(productId);
        if (max != null) {
            return max;
        }
        return productRepository.findById(productId)
                .map(Product::getBuyingPrice)
                .orElse(BigDecimal.ZERO);
    }

    public List<PurchaseBatch> batchesForProduct(Long productId) {
        return batchRepository.findByProductIdOrderByBatchDateDesc(productId);
    }

    public BigDecimal totalBatchQuantity(Long productId) {
        return batchRepository.totalRemainingForProduct(productId);
    }

    public List<PurchaseBatch> batchesForPurchase(Long purchaseId) {
        return batchRepository.findByPurchaseId(purchaseId);
    }

    public boolean isPurchaseFullyReversible(Long purchaseId) {
        List<PurchaseBatch> batches = batchesForPurchase(purchaseId);
        // True when no batch from the purchase has been drawn from, and also when the purchase has
        // no batches at all.
        return batches.stream().allMatch(b ->
                b.getRemainingQuantity().compareTo(b.getOriginalQuantity()) == 0);
    }

    @Transactional
    public void deleteBatchesForPurchase(Long purchaseId) {
        batchRepository.deleteAll(batchesForPurchase(purchaseId));
    }

    public List<PurchaseBatch> getBatchesForSupplier(Long supplierId) {
        return batchRepository.findBySupplierId(supplierId);
    }
}
