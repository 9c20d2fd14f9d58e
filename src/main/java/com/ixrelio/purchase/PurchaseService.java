/*
 * Purchases are recorded, paid off, deleted and edited here, keeping product stock, costing
 * batches, stock movements, cash or bank ledger and supplier balance consistent with each
 * purchase. Creation saves the purchase first so its id can tag the stock movement, costing batch
 * and cash outflow written per line. Deletion undoes each of those records, and editing is a
 * delete followed by a fresh create, so every figure flows from the single create path. Payments
 * and the credit part of a purchase both adjust the supplier's current balance, which is never
 * lowered below zero.
 */
package com.ixrelio.purchase;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SecurityUtils;
import com.ixrelio.inventory.BatchCostingService;
import com.ixrelio.inventory.StockMovement;
import com.ixrelio.inventory.StockMovementRepository;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;
import com.ixrelio.product.SupplierPackagingService;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierRepository;
import com.ixrelio.vendor.VendorProductChangeRecorder;

import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates a supplier purchase: stocks the goods in (bumping on-hand quantity) with an inbound stock
 * movement, records the cash paid out, and - if not fully settled - adds the unpaid balance to the
 * supplier's running balance.
 */
@Service
public class PurchaseService {

    /**
     * Only used to warn when a payment is capped to the balance due.
     */
    private static final Logger log = LoggerFactory.getLogger(PurchaseService.class);
    /**
     * Notified once for every product whose stock or price this service changes.
     */
    private final VendorProductChangeRecorder vendorChanges;

    private final PurchaseRepository purchaseRepository;
    private final ProductRepository productRepository;
    private final SupplierRepository supplierRepository;
    private final StockMovementRepository stockMovementRepository;
    private final CashBankService cashBankService;
    /**
     * Receives the per-purchase-unit price of lines that name a supplier packaging.
     */
    private final SupplierPackagingService supplierPackagingService;
    /**
     * Holds the cost batches that both record purchase cost and decide whether a purchase may
     * still be changed.
     */
    private final BatchCostingService batchCostingService;
    private final AuditLogService auditLogService;
    /**
     * Supplies the username written into audit entries for payments.
     */
    private final com.ixrelio.core.SecurityUtils securityUtils;

    public PurchaseService(PurchaseRepository purchaseRepository, ProductRepository productRepository,
                           SupplierRepository supplierRepository, StockMovementRepository stockMovementRepository,
                           CashBankService cashBankService, SupplierPackagingService supplierPackagingService,
                           BatchCostingService batchCostingService,
                           AuditLogService auditLogService, com.ixrelio.core.SecurityUtils securityUtils,
                           VendorProductChangeRecorder vendorChanges) {
        this.vendorChanges = vendorChanges;
        this.purchaseRepository = purchaseRepository;
        this.productRepository = productRepository;
        this.supplierRepository = supplierRepository;
        this.stockMovementRepository = stockMovementRepository;
        this.cashBankService = cashBankService;
        this.supplierPackagingService = supplierPackagingService;
        this.batchCostingService = batchCostingService;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
    }

    /** One line of a purchase: product, quantity, unit cost, and optional packaging info. */
    public record PurchaseLineRequest(
            Long productId,
            BigDecimal quantity,
            BigDecimal unitCost,
            String displayUnitName,
            BigDecimal displayUnitQuantity,
            Long supplierPackagingId,
            BigDecimal pricePerPurchaseUnit) {

        // Convenience constructor without packaging info
        public PurchaseLineRequest(Long productId, BigDecimal quantity, BigDecimal unitCost) {
            // Leaves display unit, packaging id and price per purchase unit null, so
            // createPurchase skips both the display-unit and packaging steps for this line.
            this(productId, quantity, unitCost, null, null, null, null);
        }

        // Convenience constructor with a display unit but no supplier packaging ID
        public PurchaseLineRequest(Long productId, BigDecimal quantity, BigDecimal unitCost,
                                   String displayUnitName, BigDecimal displayUnitQuantity) {
            // Packaging id and price stay null, so no supplier packaging price is recorded for
            // this line.
            this(productId, quantity, unitCost, displayUnitName, displayUnitQuantity, null, null);
        }
    }

    /**
     * Records a purchase paid from the cash account and stocks the goods in. If {@code updateBuyingPrice}
     * is true each product's buying price is overwritten with this purchase's unit cost; otherwise the
     * existing buying price is preserved.
     */
    @Transactional
    public Purchase createPurchase(Long supplierId, String invoiceNumber, List<PurchaseLineRequest> lines,
                                   BigDecimal amountPaid, boolean updateBuyingPrice, String notes) {
        // Always pays from the cash account.
        return createPurchase(supplierId, invoiceNumber, lines, amountPaid,
                CashBankTransaction.AccountType.CASH, updateBuyingPrice, notes);
    }

    /**
     * The payment channel is stored on the purchase and is also the account the amount paid is
     * taken from; any missing supplier or product throws before anything is saved.
     */
    @Transactional
    public Purchase createPurchase(Long supplierId, String invoiceNumber, List<PurchaseLineRequest> lines,
                                   BigDecimal amountPaid, CashBankTransaction.AccountType paymentChannel,
                                   boolean updateBuyingPrice, String notes) {
        Supplier supplier = supplierRepository.findById(supplierId)
                .orElseThrow(() -> new IllegalArgumentException("Supplier not found: " + supplierId));

        Purchase purchase = new Purchase();
        purchase.setSupplier(supplier);
        purchase.setInvoiceNumber(invoiceNumber);
        purchase.setNotes(notes);
        purchase.setPaymentAccount(paymentChannel);
        // Each line's product is looked up once here; the loop after saving reuses these instances
        // through the items.
        for (PurchaseLineRequest line : lines) {
            Product product = productRepository.findById(line.productId())
                    .orElseThrow(() -> new IllegalArgumentException("Product not found: " + line.productId()));
            PurchaseItem item = new PurchaseItem(product, line.quantity(), line.unitCost());
            // The display unit is applied only when both its name and quantity are present; one
            // alone is ignored.
            if (line.displayUnitName() != null && line.displayUnitQuantity() != null) {
                item.setDisplayUnit(line.displayUnitName(), line.displayUnitQuantity());
            }
            purchase.addItem(item);
        }
        // A null payment is treated as zero, making the whole purchase on credit.
        purchase.setAmountPaid(amountPaid != null ? amountPaid : BigDecimal.ZERO);
        // Totals and balance due must be set before saving, since the supplier update below reads
        // the saved balance due.
        purchase.recalculateTotals();
        // Saving first gives the purchase an id, which the stock movements, batches and cash entry
        // below reference.
        Purchase saved = purchaseRepository.save(purchase);

        for (PurchaseItem item : saved.getItems()) {
            Product product = item.getProduct();
            // Stock rises by the line quantity; two lines for the same product each add their own
            // quantity.
            product.setQuantityOnHand(product.getQuantityOnHand().add(item.getQuantity()));
            // When false, the product keeps its existing buying price and only the cost batch
            // carries this cost.
            if (updateBuyingPrice) {
                product.setBuyingPrice(item.getUnitCost());
            }
            product.touch();
            productRepository.save(product);
            vendorChanges.recordAfterCommit(product);
            // Tagged with reference type PURCHASE and the purchase id, which deletePurchase later
            // uses to find and remove these movements.
            stockMovementRepository.save(new StockMovement(product, StockMovement.MovementType.RECEIVED,
                    item.getQuantity(), "PURCHASE", saved.getId(), null));
            // Create a costing batch at the purchase's actual unit cost.
            batchCostingService.createPurchaseBatch(product, supplier, saved.getId(), item.getQuantity(), item.getUnitCost());
        }

        // Update supplier packaging prices where packaging and a price per purchase unit were given
        for (PurchaseLineRequest line : lines) {
            // Runs over the request lines rather than the saved items, and only for lines carrying
            // both a packaging id and a price.
            if (line.supplierPackagingId() != null && line.pricePerPurchaseUnit() != null) {
                supplierPackagingService.recordPurchase(line.supplierPackagingId(), line.pricePerPurchaseUnit());
            }
        }

        // The outflow is recorded under reference PURCHASE so reverseTransactionsFor can undo it
        // on delete; the description gains the invoice number in brackets only when one was given.
        cashBankService.recordOut(paymentChannel, saved.getAmountPaid(), "PURCHASE", saved.getId(),
                "Purchase from " + supplier.getName()
                        + (saved.getInvoiceNumber() != null ? " (" + saved.getInvoiceNumber() + ")" : ""));
        // Only the unpaid part reaches the supplier's balance: a saved balance due of 600 adds
        // 600, while a fully paid purchase leaves the supplier untouched.
        if (saved.getBalanceDue().compareTo(BigDecimal.ZERO) > 0) {
            supplier.setCurrentBalance(supplier.getCurrentBalance().add(saved.getBalanceDue()));
            supplierRepository.save(supplier);
        }
        return saved;
    }

    /**
     * Records a payment against a previously-entered credit purchase. Increments the purchase's
     * amountPaid, reduces the supplier's running balance (never below zero), records an outgoing
     * cash/bank transaction on the given account, and writes an audit log entry. If {@code amount}
     * exceeds the purchase's remaining balance, it is capped so the supplier's balance and cash account
     * are not over-debited.
     */
    @Transactional
    public void recordPaymentAgainstPurchase(Long purchaseId, BigDecimal amount, CashBankTransaction.AccountType account) {
        // The purchase is looked up before the amount is checked, so an unknown id throws even
        // when the amount is also invalid.
        Purchase purchase = purchaseRepository.findWithItemsById(purchaseId)
                .orElseThrow(() -> new IllegalArgumentException("Purchase not found: " + purchaseId));
        // Null, zero and negative amounts are rejected before anything changes.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Payment amount must be positive.");
        }

        BigDecimal currentBalance = purchase.getBalanceDue();
        // Overpayment is cut down to the balance: paying 500 on a balance due of 300 records 300.
        if (amount.compareTo(currentBalance) > 0) {
            log.warn("Payment amount {} exceeds balance due {} for purchase {}. Capping to balance.",
                    amount, currentBalance, purchase.getId());
            amount = currentBalance;
        }
        // After capping, an already settled purchase gives zero here, and the method returns
        // without writing anything.
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        purchase.setAmountPaid(purchase.getAmountPaid().add(amount));
        // Recomputes balance due from the new amount paid, so the audit text below shows the
        // updated figure.
        purchase.recalculateTotals();
        purchaseRepository.save(purchase);

        Supplier supplier = purchase.getSupplier();
        BigDecimal newBalance = supplier.getCurrentBalance().subtract(amount);
        // Clamped at zero: a supplier balance of 250 reduced by a payment of 300 becomes 0, not
        // -50.
        supplier.setCurrentBalance(newBalance.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : newBalance);
        supplierRepository.save(supplier);

        // Recorded under PURCHASE_PAYMENT rather than PURCHASE, and falls back to the purchase id
        // when there is no invoice number.
        cashBankService.recordOut(account, amount, "PURCHASE_PAYMENT", purchaseId,
                "Payment towards purchase " + (purchase.getInvoiceNumber() != null
                        ? purchase.getInvoiceNumber() : "ID: " + purchaseId));

        auditLogService.log(securityUtils.currentUsername(), "PURCHASE_PAYMENT",
                "Payment of " + amount + " on purchase " + purchase.getInvoiceNumber()
                        + " (new balance due: " + purchase.getBalanceDue() + ")",
                "Purchase", purchaseId);
    }

    /** All purchases, newest first, with their items fetched in a single fetch-join query. */
    public List<Purchase> recentPurchases() {
        // Returns every purchase at once; there is no paging or date filter here.
        return purchaseRepository.findAllWithItemsOrderByPurchaseDateDesc();
    }

    /** Loads a purchase with its lines and products eagerly - for the read-only detail view. */
    public Purchase getWithItems(Long purchaseId) {
        // A missing purchase gives IllegalArgumentException; deletePurchase and updatePurchase
        // rely on this to fail early.
        return purchaseRepository.findWithItemsById(purchaseId)
                .orElseThrow(() -> new IllegalArgumentException("Purchase not found: " + purchaseId));
    }

    // ===== MODIFICATION AWARENESS =====

    /**
     * True when the purchase can still be edited or deleted - i.e. none of its stock has been sold off or
     * consumed by an inventory adjustment since it was received. When false, {@code reasonIfNot} explains it.
     */
    public ModificationCheck checkModifiable(Long purchaseId) {
        // The decision rests entirely on the costing batches created at purchase time.
        if (batchCostingService.isPurchaseFullyReversible(purchaseId)) {
            return new ModificationCheck(true, null);
        }
        return new ModificationCheck(false, "Some of the stock from this purchase has already been sold or used"
                + " in an inventory adjustment, so this purchase can no longer be edited or deleted without"
                + " corrupting that history. Use Inventory \u2192 Adjust Stock to correct the quantity instead.");
    }

    /**
     * Deletes a purchase and cleanly unwinds it: subtract each line's qty from product on-hand (refusing
     * if that would go negative), delete its costing batches and stock movements, reverse all of its cash
     * transactions, and roll back the supplier's running balance by the unpaid amount. Throws if
     * {@link #checkModifiable} is false.
     */
    @Transactional
    public void deletePurchase(Long purchaseId) {
        // Loaded before the check so an unknown id fails with the not-found message.
        Purchase purchase = getWithItems(purchaseId);

        // Refuses before any stock, ledger or supplier change is made.
        ModificationCheck check = checkModifiable(purchaseId);
        if (!check.canModify()) {
            throw new IllegalStateException(check.reasonIfNot());
        }

        // Reverse the stock-in: subtract each line's quantity from the product's on-hand.
        for (PurchaseItem item : purchase.getItems()) {
            Product product = item.getProduct();
            // Even with reversible batches, stock can be lower if other activity reduced it, so
            // the result is checked again.
            BigDecimal newQty = product.getQuantityOnHand().subtract(item.getQuantity());
            if (newQty.compareTo(BigDecimal.ZERO) < 0) {
                // Throwing here rolls back the transaction, undoing the quantity changes already
                // made for earlier lines.
                throw new IllegalStateException(
                        "Cannot remove this purchase - it would take " + product.getName() + "'s stock negative.");
            }
            product.setQuantityOnHand(newQty);
            product.touch();
            productRepository.save(product);
            vendorChanges.recordAfterCommit(product);
        }

        // Batches, movements and cash entries are all found by this purchase's id, matching how
        // createPurchase tagged them.
        batchCostingService.deleteBatchesForPurchase(purchaseId);
        stockMovementRepository.deleteAll(stockMovementRepository.findByReferenceTypeAndReferenceId("PURCHASE", purchaseId));
        // Reverses the amount paid at purchase time (PURCHASE) and every later payment against it
        // (PURCHASE_PAYMENT), so an edit that records the full amount paid again counts it once.
        cashBankService.reverseTransactionsFor("PURCHASE", purchaseId);
        cashBankService.reverseTransactionsFor("PURCHASE_PAYMENT", purchaseId);

        // Only the unpaid (on-credit) portion ever entered the supplier's running balance.
        if (purchase.getBalanceDue().compareTo(BigDecimal.ZERO) > 0) {
            Supplier supplier = purchase.getSupplier();
            // Subtracts the balance due still outstanding now, so credit already paid off through
            // recordPaymentAgainstPurchase is not subtracted twice.
            BigDecimal newBal = supplier.getCurrentBalance().subtract(purchase.getBalanceDue());
            // Clamped at zero, as in recordPaymentAgainstPurchase.
            supplier.setCurrentBalance(newBal.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : newBal);
            supplierRepository.save(supplier);
        }

        // Removed last, after every record that refers to its id has been undone.
        purchaseRepository.delete(purchase);
    }

    /**
     * Edits a purchase by reversing it fully and recording it again as if new - so stock, cost basis,
     * payment, and the ledger all come out derived from the single create path. The supplier is kept.
     */
    @Transactional
    public Purchase updatePurchase(Long purchaseId, String invoiceNumber, List<PurchaseLineRequest> lines,
                                   BigDecimal amountPaid, CashBankTransaction.AccountType paymentChannel,
                                   boolean updateBuyingPrice, String notes) {
        // The supplier id is read before deletion because the purchase no longer exists
        // afterwards.
        Long supplierId = getWithItems(purchaseId).getSupplier().getId();
        // Both calls run inside this method's transaction, so if createPurchase fails the delete
        // is rolled back too and the original purchase survives.
        deletePurchase(purchaseId);   // throws if the purchase can no longer be modified
        // The new purchase gets a new id and may use a different payment channel, so earlier
        // references to the old id no longer match it.
        return createPurchase(supplierId, invoiceNumber, lines, amountPaid, paymentChannel, updateBuyingPrice, notes);
    }

    /** Why-check outcome for editing/deleting a purchase. */
    public record ModificationCheck(boolean canModify, String reasonIfNot) {}

    /**
     * Loads supplier name safely within a transaction (avoids LazyInitializationException
     * when called from outside a session context).
     */
    @Transactional(readOnly = true)
    public String getSupplierName(Long purchaseId) {
        // Returns null both for an unknown purchase and for a supplier with no name.
        return purchaseRepository.findWithItemsById(purchaseId)
                .map(Purchase::getSupplier)
                .map(Supplier::getName)
                .orElse(null);
    }

    /**
     * Returns a purchase display string (e.g., "PURCHASE #INV123 - Example Supplier") from the
     * purchase entity. Runs within a transaction to safely access lazy-loaded supplier data.
     */
    @Transactional(readOnly = true)
    public String getPurchaseDisplayString(Long purchaseId) {
        // Returns null only when the purchase does not exist.
        return purchaseRepository.findWithItemsById(purchaseId)
                .map(purchase -> {
                    // A null or blank invoice number falls back to the id, for example "ID:42".
                    String number = purchase.getInvoiceNumber() != null && !purchase.getInvoiceNumber().isBlank()
                            ? purchase.getInvoiceNumber()
                            : "ID:" + purchase.getId();
                    String supplierName = purchase.getSupplier() != null
                            ? purchase.getSupplier().getName()
                            : null;
                    // A missing, null or blank supplier name gives for example "PURCHASE #ID:42 -
                    // Unknown Supplier".
                    if (supplierName != null && !supplierName.isBlank()) {
                        return "PURCHASE #" + number + " - " + supplierName;
                    } else {
                        return "PURCHASE #" + number + " - Unknown Supplier";
                    }
                })
                .orElse(null);
    }
}
