/*
 * Runs a stock take through IN_PROGRESS, COMPLETED and APPROVED. startSession freezes the current
 * quantity of every in-scope product into lines. recordCount fills in physical counts while the
 * session is editable. completeSession requires every line to be counted. approveSession then
 * sends each non-zero variance to InventoryAdjustmentService, which changes stock and writes the
 * ledger. Only approval changes stock; the earlier steps touch just the session and its lines.
 */
package com.ixrelio.inventory;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.core.SecurityUtils;
import com.ixrelio.product.Category;
import com.ixrelio.product.CategoryRepository;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;
import com.ixrelio.security.UserRepository;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StockTakeService {

    private final StockTakeSessionRepository sessionRepository;
    private final ProductRepository productRepository;
    private final CategoryRepository categoryRepository;
    private final UserRepository userRepository;
    private final InventoryAdjustmentService inventoryAdjustmentService;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;

    public StockTakeService(StockTakeSessionRepository sessionRepository,
                            ProductRepository productRepository,
                            CategoryRepository categoryRepository,
                            UserRepository userRepository,
                            InventoryAdjustmentService inventoryAdjustmentService,
                            AuditLogService auditLogService,
                            SecurityUtils securityUtils) {
        this.sessionRepository = sessionRepository;
        this.productRepository = productRepository;
        this.categoryRepository = categoryRepository;
        this.userRepository = userRepository;
        this.inventoryAdjustmentService = inventoryAdjustmentService;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
    }

    public List<StockTakeSession> findAll() {
        return sessionRepository.findAllWithLines();
    }

    /**
     * Loads the session with lines, products and users in one query; an unknown id throws
     * IllegalArgumentException.
     */
    public StockTakeSession get(Long sessionId) {
        return sessionRepository.findWithLinesById(sessionId)
                .orElseThrow(() -> new IllegalArgumentException("Stock take session not found: " + sessionId));
    }

    /**
     * Opens a new session, snapshotting {@code product.quantityOnHand} for every
     * in-scope product right now - later sales/adjustments don't change the
     * snapshot.
     */
    @Transactional
    public StockTakeSession startSession(StockTakeSession.Scope scope, Long categoryId, List<Long> selectedProductIds, Long startedByUserId, String notes) {
        // Each scope checks its own input first. A null category or an empty selection fails
        // before anything is queried.
        List<Product> products = switch (scope) {
            case ALL_PRODUCTS -> productRepository.findAll();
            case BY_CATEGORY -> {
                if (categoryId == null) {
                    throw new IllegalArgumentException("Select a category for this stock take");
                }
                yield productRepository.findByCategoryId(categoryId);
            }
            case SELECTED_PRODUCTS -> {
                if (selectedProductIds == null || selectedProductIds.isEmpty()) {
                    throw new IllegalArgumentException("Select at least one product for this stock take");
                }
                // Ids that match no product are left out of the result without error; only a fully
                // empty result is rejected below.
                yield productRepository.findAllById(selectedProductIds);
            }
        };
        if (products.isEmpty()) {
            throw new IllegalArgumentException("No products match this stock take's scope");
        }

        StockTakeSession session = new StockTakeSession();
        session.setSessionNumber(generateSessionNumber());
        session.setScope(scope);
        session.setStatus(StockTakeSession.Status.IN_PROGRESS);
        session.setNotes(notes);
        if (scope == StockTakeSession.Scope.BY_CATEGORY) {
            // A category id that matches nothing leaves the session's category null, though the
            // scope stays BY_CATEGORY.
            Category category = categoryRepository.findById(categoryId).orElse(null);
            session.setCategory(category);
        }
        if (startedByUserId != null) {
            userRepository.findById(startedByUserId).ifPresent(session::setStartedBy);
        }

        // The quantity is copied at this moment; later sales or adjustments don't change
        // systemQuantity.
        for (Product product : products) {
            session.addLine(new StockTakeLine(product, product.getQuantityOnHand()));
        }

        StockTakeSession saved = sessionRepository.save(session);
        auditLogService.log(securityUtils.currentUsername(), "STOCKTAKE_START",
                "Started stock take " + saved.getSessionNumber() + " scope: " + scope + ", products: " + products.size(),
                "StockTake", saved.getId());
        return saved;
    }

    @Transactional
    public StockTakeSession recordCount(Long sessionId, Long lineId, BigDecimal physicalQuantity) {
        // Editability is decided by StockTakeSession.isEditable. A null quantity is allowed and
        // clears an earlier count.
        StockTakeSession session = get(sessionId);
        if (!session.isEditable()) {
            throw new IllegalStateException("This stock take is " + session.getStatus() + " and can no longer be edited.");
        }
        if (physicalQuantity != null && physicalQuantity.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Counted quantity cannot be negative");
        }
        // The line is looked up only within this session's lines, so a valid line id from another
        // session is rejected.
        StockTakeLine line = session.getLines().stream()
                .filter(l -> l.getId().equals(lineId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Stock take line not found: " + lineId));
        line.setPhysicalQuantity(physicalQuantity);
        return sessionRepository.save(session);
    }

    @Transactional
    public StockTakeSession completeSession(Long sessionId) {
        StockTakeSession session = get(sessionId);
        if (!session.isEditable()) {
            throw new IllegalStateException("This stock take is already " + session.getStatus() + ".");
        }
        // Every line needs a count; a count equal to the system quantity still counts.
        long uncounted = session.getLines().stream().filter(l -> !l.isCounted()).count();
        if (uncounted > 0) {
            throw new IllegalStateException(uncounted + " product(s) still need a physical count before this stock take can be completed.");
        }
        session.setStatus(StockTakeSession.Status.COMPLETED);
        session.setCompletedAt(LocalDateTime.now());
        StockTakeSession saved = sessionRepository.save(session);
        auditLogService.log(securityUtils.currentUsername(), "STOCKTAKE_COMPLETE",
                "Completed stock take " + saved.getSessionNumber(), "StockTake", saved.getId());
        return saved;
    }

    /**
     * Turns every counted-vs-system variance into its own {@code InventoryAdjustment}
     * (via {@link InventoryAdjustmentService#createAdjustmentFromStockTake}, which
     * posts the ledger entry + FIFO roll-up for each one) before marking the
     * session {@code APPROVED}. Lines with no variance produce no adjustment.
     */
    @Transactional
    public StockTakeSession approveSession(Long sessionId, Long approvedByUserId) {
        StockTakeSession session = get(sessionId);
        // Only COMPLETED may be approved, so an IN_PROGRESS or already APPROVED session is
        // rejected and adjustments are never posted twice.
        if (session.getStatus() != StockTakeSession.Status.COMPLETED) {
            throw new IllegalStateException("Only a Completed stock take can be approved.");
        }

        long adjustmentsCreated = 0;
        // The inner calls join this transaction, so one failing line, such as one that would drive
        // stock negative, rolls back every adjustment and the status change. The variance is
        // applied to the product's current quantity, not used to set it. Example: snapshot 10,
        // count 7 and two sold since then leave 8 on hand; the -3 adjustment brings it to 5.
        for (StockTakeLine line : session.getLines()) {
            if (line.hasVariance()) {
                inventoryAdjustmentService.createAdjustmentFromStockTake(
                        line.getProduct().getId(),
                        line.variance(),
                        "Stock take " + session.getSessionNumber()
                                + ": system showed " + line.getSystemQuantity().stripTrailingZeros().toPlainString()
                                + ", physical count was " + line.getPhysicalQuantity().stripTrailingZeros().toPlainString() + ".",
                        approvedByUserId,
                        session.getId()
                );
                adjustmentsCreated++;
            }
        }

        // Status is set only after every adjustment succeeds.
        session.setStatus(StockTakeSession.Status.APPROVED);
        session.setApprovedAt(LocalDateTime.now());
        if (approvedByUserId != null) {
            userRepository.findById(approvedByUserId).ifPresent(session::setApprovedBy);
        }
        StockTakeSession saved = sessionRepository.save(session);
        auditLogService.log(securityUtils.currentUsername(), "STOCKTAKE_APPROVE",
                "Approved stock take " + saved.getSessionNumber() + " – created " + adjustmentsCreated + " adjustment(s)",
                "StockTake", saved.getId());
        return saved;
    }

    /**
     * Session numbers come from the millisecond clock, like adjustment numbers.
     */
    private String generateSessionNumber() {
        return "ST-" + System.currentTimeMillis();
    }
}
