/*
 * Records manual stock corrections and lists past ones. createInternal is the one write path for
 * both manual and stock-take adjustments. It checks the request, changes the product's
 * quantityOnHand and saves it, then adds to the batch pool or draws it down. Next it saves the
 * InventoryAdjustment, and then a StockMovement that points at that adjustment's id. Last, it
 * writes an audit entry. The public create methods are @Transactional, so the product update,
 * batch changes, adjustment, movement and audit call commit or roll back together.
 */
package com.ixrelio.inventory;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.core.SecurityUtils;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;
import com.ixrelio.security.UserRepository;
import com.ixrelio.vendor.VendorProductChangeRecorder;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates manual adjustments and, just like other stock movements, applies a
 * change to {@code quantityOnHand} and records a matching {@code StockMovement}.
 * Reasons that ADD stock create an unknown-source batch entering the FIFO pool;
 * reasons that REMOVE stock consume from the oldest batches (FIFO).
 */
@Service
public class InventoryAdjustmentService {

    private final VendorProductChangeRecorder vendorChanges;
    private final InventoryAdjustmentRepository adjustmentRepository;
    private final ProductRepository productRepository;
    private final StockMovementRepository stockMovementRepository;
    private final UserRepository userRepository;
    private final BatchCostingService batchCostingService;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;

    public InventoryAdjustmentService(InventoryAdjustmentRepository adjustmentRepository,
                                      ProductRepository productRepository,
                                      StockMovementRepository stockMovementRepository,
                                      UserRepository userRepository,
                                      BatchCostingService batchCostingService,
                                      AuditLogService auditLogService,
                                      SecurityUtils securityUtils,
                                      VendorProductChangeRecorder vendorChanges) {
        this.adjustmentRepository = adjustmentRepository;
        this.productRepository = productRepository;
        this.stockMovementRepository = stockMovementRepository;
        this.userRepository = userRepository;
        this.batchCostingService = batchCostingService;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
        this.vendorChanges = vendorChanges;
    }

    /**
     * Delegates to the repository query that loads adjustments with their details, which search
     * also reuses as its starting set.
     */
    public List<InventoryAdjustment> findAll() {
        return adjustmentRepository.findAllWithDetails();
    }

    public List<InventoryAdjustment> findForProduct(Long productId) {
        return adjustmentRepository.findByProductIdWithDetails(productId);
    }

    /**
     * Filters in memory over every adjustment, not in the database, so cost grows with the whole
     * table. A null criterion, or a blank productTerm, switches that filter off. The product term
     * is a case-insensitive substring match on either name or code. Both date bounds compare only
     * the date part and are inclusive: with from = to = the same day, every adjustment made at any
     * time that day passes. Adjustments with no performedBy are dropped whenever a user id is
     * given.
     */
    public List<InventoryAdjustment> search(String productTerm, AdjustmentReason reason, LocalDate from, LocalDate to, Long performedByUserId) {
        return findAll().stream()
                .filter(a -> productTerm == null || productTerm.isBlank()
                        || a.getProduct().getName().toLowerCase().contains(productTerm.toLowerCase())
                        || a.getProduct().getCode().toLowerCase().contains(productTerm.toLowerCase()))
                .filter(a -> reason == null || a.getReason() == reason)
                .filter(a -> from == null || !a.getAdjustmentDate().toLocalDate().isBefore(from))
                .filter(a -> to == null || !a.getAdjustmentDate().toLocalDate().isAfter(to))
                .filter(a -> performedByUserId == null || (a.getPerformedBy() != null && performedByUserId.equals(a.getPerformedBy().getId())))
                .toList();
    }

    /**
     * Creates a single adjustment for a signed quantity change (positive adds
     * stock, negative removes it) and returns the saved record.
     */
    @Transactional
    public InventoryAdjustment createAdjustment(Long productId, BigDecimal signedDelta, AdjustmentReason reason, String otherReasonExplanation, String notes, Long performedByUserId) {
        return createInternal(productId, signedDelta, reason, otherReasonExplanation, notes, performedByUserId, null);
    }

    /**
     * Variant used by the stock take approval flow so the adjustment can be
     * traced back to the session it came from via {@code sourceStockTakeSessionId}.
     */
    @Transactional
    public InventoryAdjustment createAdjustmentFromStockTake(Long productId, BigDecimal signedDelta, String notes, Long performedByUserId, Long sessionId) {
        return createInternal(productId, signedDelta, AdjustmentReason.PHYSICAL_COUNT_CORRECTION, null, notes, performedByUserId, sessionId);
    }

    /**
     * Shared body of both public create methods; sourceStockTakeSessionId is null for manual
     * adjustments. All argument checks run before any write, so a rejected request changes
     * nothing.
     */
    private InventoryAdjustment createInternal(Long productId, BigDecimal signedDelta, AdjustmentReason reason, String otherReasonExplanation, String notes, Long performedByUserId, Long sourceStockTakeSessionId) {
        if (reason == null) {
            throw new IllegalArgumentException("An adjustment reason is required");
        }
        if (reason == AdjustmentReason.OTHER && (otherReasonExplanation == null || otherReasonExplanation.isBlank())) {
            throw new IllegalArgumentException("Please explain the reason when selecting \"Other\"");
        }
        // Uses compareTo rather than equals, so a zero at any scale (0, 0.000) is rejected too.
        if (signedDelta == null || signedDelta.compareTo(BigDecimal.ZERO) == 0) {
            throw new IllegalArgumentException("Adjustment quantity must not be zero");
        }
        // A missing product fails with IllegalArgumentException before any stock is touched.
        Product product = productRepository.findById(productId)
                .orElseThrow(() -> new IllegalArgumentException("Product not found: " + productId));

        // Stock may fall to exactly zero but not below. For example, 5 on hand with a delta of -7
        // gives -2 and throws; a delta of -5 gives 0 and is allowed.
        BigDecimal previous = product.getQuantityOnHand();
        BigDecimal updated = previous.add(signedDelta);
        if (updated.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalStateException("This adjustment would result in negative stock for "
                    + product.getName() + " (currently " + previous.stripTrailingZeros().toPlainString() + ").");
        }
        // The product is saved before the batch step, so quantityOnHand and the batch pool move
        // within the same transaction.
        product.setQuantityOnHand(updated);
        product.touch();
        productRepository.save(product);
        vendorChanges.recordAfterCommit(product);

        // The sign picks the batch path. A delta of +4 opens a new batch of 4 whose note names the
        // reason label. A delta of -3 asks consumeFifo for 3, taking from the oldest batches
        // first.
        if (signedDelta.compareTo(BigDecimal.ZERO) > 0) {
            batchCostingService.createUnknownSourceBatch(product, signedDelta, "Adjustment " + reason.label());
        } else {
            batchCostingService.consumeFifo(product.getId(), signedDelta.abs());
        }

        InventoryAdjustment adjustment = new InventoryAdjustment();
        adjustment.setAdjustmentNumber(generateAdjustmentNumber());
        adjustment.setProduct(product);
        adjustment.setPreviousQuantity(previous);
        adjustment.setAdjustmentQuantity(signedDelta);
        adjustment.setNewQuantity(updated);
        adjustment.setReason(reason);
        adjustment.setOtherReasonExplanation(otherReasonExplanation);
        adjustment.setNotes(notes);
        adjustment.setSourceStockTakeSessionId(sourceStockTakeSessionId);
        // If the user id matches no user, performedBy stays null and the adjustment is still
        // saved.
        if (performedByUserId != null) {
            userRepository.findById(performedByUserId).ifPresent(adjustment::setPerformedBy);
        }
        // The adjustment is saved first because the stock movement below stores its generated id
        // as the reference.
        InventoryAdjustment saved = adjustmentRepository.save(adjustment);

        // For OTHER, the movement note is the explanation alone and the free-text notes are
        // dropped. For any other reason it is the label, plus " - " and the notes when they are
        // not blank.
        String movementNotes = reason == AdjustmentReason.OTHER ? otherReasonExplanation : (reason.label() + (notes != null && !notes.isBlank() ? " - " + notes : ""));
        // The movement type comes from the reason, and the signed delta is stored as is. The
        // "ADJUSTMENT" reference type plus the saved id let the ledger line be found with
        // findByReferenceTypeAndReferenceId.
        stockMovementRepository.save(new StockMovement(product, reason.movementType(), signedDelta, "ADJUSTMENT", saved.getId(), movementNotes));
        // Quantities are shown with stripTrailingZeros, so 5.000 shows as "5" and -2.500 as
        // "-2.5".
        auditLogService.log(securityUtils.currentUsername(), "INVENTORY_ADJUST",
                "Adjustment " + saved.getAdjustmentNumber() + " for " + product.getName()
                        + " change: " + signedDelta.stripTrailingZeros().toPlainString()
                        + " (from " + previous.stripTrailingZeros().toPlainString() + " to " + updated.stripTrailingZeros().toPlainString() + ")"
                        + " reason: " + reason.label(),
                "Product", productId);
        return saved;
    }

    private static final AtomicLong LAST_ADJUSTMENT_NUMBER = new AtomicLong();

    /**
     * Adjustment numbers come from the millisecond clock, not from a sequence or the database id.
     * When the clock has not moved past the last number issued, the next number is one higher.
     */
    private String generateAdjustmentNumber() {
        long n = LAST_ADJUSTMENT_NUMBER.updateAndGet(last -> Math.max(System.currentTimeMillis(), last + 1));
        return "ADJ-" + n;
    }
}
