/*
 * Handles returns of sold goods. returnableLines shows how much of each sale line can still come
 * back. createReturn checks requested quantities against the same sold-minus-returned figure,
 * restores stock and a cost batch per line, saves the return and then settles the refund. The
 * refund is priced from the original line's final price per unit. It first reduces any positive
 * balance of the sale's customer, and only the rest is paid out through the cash or bank ledger.
 * createReturn runs in one transaction, so an exception on any line rolls back the transaction.
 */
package com.ixrelio.sales;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SecurityUtils;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerRepository;
import com.ixrelio.inventory.BatchCostingService;
import com.ixrelio.inventory.StockMovement;
import com.ixrelio.inventory.StockMovementRepository;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;
import com.ixrelio.vendor.VendorProductChangeRecorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SaleReturnService {

    private final VendorProductChangeRecorder vendorChanges;

    private final SaleReturnRepository saleReturnRepository;
    private final SaleRepository saleRepository;
    private final ProductRepository productRepository;
    private final CustomerRepository customerRepository;
    private final StockMovementRepository stockMovementRepository;
    private final BatchCostingService batchCostingService;
    private final CashBankService cashBankService;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;

    public SaleReturnService(SaleReturnRepository saleReturnRepository,
                             SaleRepository saleRepository,
                             ProductRepository productRepository,
                             CustomerRepository customerRepository,
                             StockMovementRepository stockMovementRepository,
                             BatchCostingService batchCostingService,
                             CashBankService cashBankService,
                             AuditLogService auditLogService,
                             SecurityUtils securityUtils,
                             VendorProductChangeRecorder vendorChanges) {
        this.vendorChanges = vendorChanges;
        this.saleReturnRepository = saleReturnRepository;
        this.saleRepository = saleRepository;
        this.productRepository = productRepository;
        this.customerRepository = customerRepository;
        this.stockMovementRepository = stockMovementRepository;
        this.batchCostingService = batchCostingService;
        this.cashBankService = cashBankService;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
    }

    /** A chosen return line: which sale row, and how many units to send back. */
    public record ReturnLineRequest(Long saleItemId, BigDecimal quantity) {}

    /** A return-eligible line with how much is still returnable. */
    public record ReturnableLine(SaleItem saleItem, BigDecimal alreadyReturned, BigDecimal returnable) {}

    /**
     * Returns already stored for the sale, newest first; an unknown id gives an empty list.
     */
    public List<SaleReturn> findForSale(Long saleId) {
        return saleReturnRepository.findBySaleIdWithItems(saleId);
    }

    /** Lines of a sale that can still be returned (quantity sold minus returned so far). */
    @Transactional(readOnly = true)
    public List<ReturnableLine> returnableLines(Long saleId) {
        // Fetch-join load lets getItems below read lines without further queries; a missing sale
        // throws instead of yielding an empty list.
        Sale sale = saleRepository.findByIdWithItems(saleId)
                .orElseThrow(() -> new IllegalArgumentException("Sale not found: " + saleId));
        return sale.getItems().stream()
                .map(item -> {
                    // One sum query per line; a line never returned gets 0 from the query's
                    // coalesce.
                    BigDecimal already = saleReturnRepository.totalReturnedForSaleItem(item.getId());
                    BigDecimal returnable = item.getQuantity().subtract(already);
                    // If more is recorded as returned than was sold, the line shows 0 rather than
                    // a negative number; e.g. sold 3, returned 4 gives 0.
                    if (returnable.compareTo(BigDecimal.ZERO) < 0) {
                        returnable = BigDecimal.ZERO;
                    }
                    return new ReturnableLine(item, already, returnable);
                })
                .toList();
    }

    /**
     * Records a return against a sale: restores stock, re-adds a cost batch at the
     * original unit cost, and settles the amount owed to the customer (customer
     * credit first, the remainder refunded as cash out). Multiple partial returns
     * of the same sale are supported; total returns are capped at what was sold.
     */
    @Transactional
    public SaleReturn createReturn(Long saleId, List<ReturnLineRequest> lines, String reason, String notes,
                                   CashBankTransaction.AccountType refundAccount) {
        // A null or empty list is rejected before any lookup, so a stored return always has at
        // least one line.
        if (lines == null || lines.isEmpty()) {
            throw new IllegalArgumentException("Select at least one item to return");
        }
        Sale sale = getSale(saleId);

        SaleReturn saleReturn = new SaleReturn();
        // The number is set before the loop because restoreStock writes it into stock movement and
        // batch notes.
        saleReturn.setReturnNumber(generateReturnNumber());
        saleReturn.setSale(sale);
        saleReturn.setReason(reason);
        saleReturn.setNotes(notes);

        BigDecimal totalRefund = BigDecimal.ZERO;
        Map<Long, BigDecimal> requestedSoFar = new HashMap<>();

        for (ReturnLineRequest line : lines) {
            if (line.quantity() == null || line.quantity().compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("Return quantity must be greater than zero");
            }
            // The line must belong to this sale; an id from another sale fails here.
            SaleItem saleItem = sale.getItems().stream()
                    .filter(i -> i.getId().equals(line.saleItemId()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Sale item " + line.saleItemId() + " does not belong to this sale"));

            // This applies the same cap as returnableLines, using the quantities stored by earlier
            // returns plus earlier lines of this request for the same sale item. For example, with
            // 5 sold and 2 returned before, up to 3 may come back and
            // asking for 4 throws. A line with quantity 0 always fails this check, so the
            // divisions below never divide by zero.
            BigDecimal alreadyReturned = saleReturnRepository.totalReturnedForSaleItem(saleItem.getId())
                    .add(requestedSoFar.getOrDefault(saleItem.getId(), BigDecimal.ZERO));
            BigDecimal returnable = saleItem.getQuantity().subtract(alreadyReturned);
            if (line.quantity().compareTo(returnable) > 0) {
                throw new IllegalStateException("Cannot return "
                        + line.quantity().stripTrailingZeros().toPlainString()
                        + " of " + saleItem.getProduct().getName()
                        + " - only " + returnable.stripTrailingZeros().toPlainString()
                        + " still returnable.");
            }
            requestedSoFar.merge(saleItem.getId(), line.quantity(), BigDecimal::add);

            // Per-unit economics derived from the original sale line.
            BigDecimal unitSalePrice = saleItem.getFinalPrice()
                    .divide(saleItem.getQuantity(), 4, RoundingMode.HALF_UP);
            // The line's cost at sale is divided by its quantity to get a per-unit cost at four
            // decimals. The returned units are re-added at that cost.
            BigDecimal unitCost = saleItem.getUnitCostAtSale()
                    .divide(saleItem.getQuantity(), 4, RoundingMode.HALF_UP);
            // For example, a final price of 30.00 for 3 units gives 10.0000 each, so returning 2
            // refunds 20.00.
            BigDecimal refundForLine = unitSalePrice.multiply(line.quantity())
                    .setScale(2, RoundingMode.HALF_UP);

            saleReturn.addItem(new SaleReturnItem(saleItem, line.quantity(), unitCost, refundForLine));
            totalRefund = totalRefund.add(refundForLine);

            // Stock is restored inside the loop, so it changes before later lines are validated.
            restoreStock(saleItem.getProduct(), line.quantity(), unitCost, saleReturn.getReturnNumber());
        }

        saleReturn.setTotalRefund(totalRefund);
        // Saved before settling so the generated id can serve as the reference on the cash-out
        // entry.
        SaleReturn saved = saleReturnRepository.save(saleReturn);

        // With no account given, the refund goes out of CASH.
        settleRefund(sale, totalRefund, refundAccount != null ? refundAccount : CashBankTransaction.AccountType.CASH, saved);

        auditLogService.log(securityUtils.currentUsername(), "SALE_RETURN",
                "Return " + saved.getReturnNumber() + " for sale " + sale.getSaleNumber()
                        + " refund: " + totalRefund.stripTrailingZeros().toPlainString()
                        + " reason: " + (reason != null ? reason : "N/A"),
                "SaleReturn", saved.getId());
        return saved;
    }

    /** Puts returned quantity back on hand and re-adds it as a cost batch at its original unit cost. */
    private void restoreStock(Product product, BigDecimal quantity, BigDecimal unitCost, String returnNumber) {
        // Adds the returned quantity to on-hand stock, then saves the product and passes it to
        // vendorChanges.recordAfterCommit.
        product.setQuantityOnHand(product.getQuantityOnHand().add(quantity));
        product.touch();
        productRepository.save(product);
        vendorChanges.recordAfterCommit(product);

        // The RETURN movement has source "SALE_RETURN" and no reference id; the return number
        // appears only in its note.
        stockMovementRepository.save(new StockMovement(product, StockMovement.MovementType.RETURN,
                quantity, "SALE_RETURN", null, "Return " + returnNumber));

        // The returned units get their own cost batch at the sale-time unit cost.
        batchCostingService.createReturnBatch(product, quantity, unitCost, "Return " + returnNumber);
    }

    /**
     * Settles what the shop owes the customer for the return. Customer credit the
     * customer currently owes is cleared first (reducing "due"); any remainder is
     * refunded as cash out. The ledger records only the cash movement.
     */
    private void settleRefund(Sale sale, BigDecimal totalRefund, CashBankTransaction.AccountType refundAccount,
                              SaleReturn saleReturn) {
        // A refund of 0.00, as for items sold at a final price of zero, changes no balance or
        // ledger.
        if (totalRefund.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        BigDecimal remaining = totalRefund;

        Customer customer = sale.getCustomer();
        // Only a positive customer balance is reduced, by the smaller of refund and balance. For
        // example, a refund of 20.00 against a balance of 15.00 clears the balance and leaves 5.00
        // to pay out.
        if (customer != null && customer.getCurrentBalance().compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal applied = remaining.min(customer.getCurrentBalance());
            customer.setCurrentBalance(customer.getCurrentBalance().subtract(applied));
            customerRepository.save(customer);
            remaining = remaining.subtract(applied);
        }

        // Only the remainder reaches the ledger as money out, referencing the return's id; if the
        // balance absorbed the whole refund, no entry is written.
        if (remaining.compareTo(BigDecimal.ZERO) > 0) {
            cashBankService.recordOut(refundAccount, remaining, "SALE_RETURN",
                    saleReturn.getId(),
                    "Refund for return " + saleReturn.getReturnNumber() + " against sale " + sale.getSaleNumber());
        }
    }

    private Sale getSale(Long saleId) {
        return saleRepository.findById(saleId)
                .orElseThrow(() -> new IllegalArgumentException("Sale not found: " + saleId));
    }

    /**
     * Built from the current time in milliseconds with a RET- prefix.
     */
    private String generateReturnNumber() {
        return "RET-" + System.currentTimeMillis();
    }

    public boolean saleHasReturns(Long saleId) {
        return saleReturnRepository.hasReturnsForSale(saleId);
    }

    /**
     * Sum over all returns for one sale line; 0 when there are none.
     */
    public BigDecimal returnedQuantityForSaleItem(Long saleItemId) {
        return saleReturnRepository.totalReturnedForSaleItem(saleItemId);
    }
}
