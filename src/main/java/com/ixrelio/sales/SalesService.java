/*
 * Runs the sale lifecycle. A sale can be saved as a draft, with priced items and no stock effect,
 * and later confirmed, or it can be created as a completed sale in one step. Either way the
 * service subtracts product stock, writes SOLD movements, settles service-line component stock
 * through ServiceSaleLineService, books any payment into the cash/bank ledger and adds the unpaid
 * balance to the customer's account. Follow-up payments raise amountPaid, lower the customer
 * balance and record a ledger inflow. voidSale reverses stock, payment and balance effects and
 * marks the sale CANCELLED. Every state change is written to the audit log, and the remaining
 * methods are read-only lookups and date-range sums delegated to SaleRepository.
 */
package com.ixrelio.sales;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerRepository;
import com.ixrelio.inventory.BatchCostingService;
import com.ixrelio.inventory.StockMovement;
import com.ixrelio.inventory.StockMovementRepository;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;
import com.ixrelio.security.SessionContext;
import com.ixrelio.services.ServicePricingService;
import com.ixrelio.services.ServiceSaleLineService;
import com.ixrelio.vendor.VendorProductChangeRecorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SalesService {

    private static final Logger log = LoggerFactory.getLogger(SalesService.class);
    
    /**
     * Receives every product whose quantityOnHand this service changes, right after that product
     * is saved: on confirmation, on direct creation and on void.
     */
    private final VendorProductChangeRecorder vendorChanges;
    private final SaleRepository saleRepository;
    private final ProductRepository productRepository;
    private final CustomerRepository customerRepository;
    private final StockMovementRepository stockMovementRepository;
    private final CashBankService cashBankService;
    /**
     * consumeFifo draws down batches for each line of a completed sale, whether created directly or
     * confirmed from a draft, and createReturnBatch puts voided quantities back into a batch.
     */
    private final BatchCostingService batchCostingService;
    /**
     * Read only by voidSale. A sale with any return recorded against it is refused there.
     */
    private final SaleReturnRepository saleReturnRepository;
    private final AuditLogService auditLogService;
    /**
     * Supplies the user name written to audit entries. Every audit call here falls back to SYSTEM
     * when no user is logged in.
     */
    private final SessionContext sessionContext;
    /**
     * Called only for a CREDIT sale that asks for an invoice, so other sales never consume an
     * invoice number.
     */
    private final InvoiceNumberGenerator invoiceNumberGenerator;
    /** Builds service lines and settles / restores their stock. */
    private final ServiceSaleLineService serviceSaleLines;

    public SalesService(SaleRepository saleRepository,
                        ProductRepository productRepository,
                        CustomerRepository customerRepository,
                        StockMovementRepository stockMovementRepository,
                        CashBankService cashBankService,
                        BatchCostingService batchCostingService,
                        SaleReturnRepository saleReturnRepository,
                        AuditLogService auditLogService,
                        SessionContext sessionContext,
                        InvoiceNumberGenerator invoiceNumberGenerator,
                        VendorProductChangeRecorder vendorChanges,
                        ServiceSaleLineService serviceSaleLines) {
        this.vendorChanges = vendorChanges;
        this.serviceSaleLines = serviceSaleLines;
        this.saleRepository = saleRepository;
        this.productRepository = productRepository;
        this.customerRepository = customerRepository;
        this.stockMovementRepository = stockMovementRepository;
        this.cashBankService = cashBankService;
        this.batchCostingService = batchCostingService;
        this.saleReturnRepository = saleReturnRepository;
        this.auditLogService = auditLogService;
        this.sessionContext = sessionContext;
        this.invoiceNumberGenerator = invoiceNumberGenerator;
    }

    /**
     * A product line of a sale request.
     */
    public record SaleLineRequest(Long productId, BigDecimal quantity, BigDecimal negotiatedUnitPrice,
                                  String displayUnitName, BigDecimal displayUnitQuantity) {
        /**
         * For lines without a display unit. Both display fields are null, so the item gets no
         * display unit.
         */
        public SaleLineRequest(Long productId, BigDecimal quantity, BigDecimal negotiatedUnitPrice) {
            this(productId, quantity, negotiatedUnitPrice, null, null);
        }

        /**
         * Accepts a whole-number quantity. For example, 3 becomes BigDecimal 3 with scale 0, and
         * the other fields match the three-argument form.
         */
        public SaleLineRequest(Long productId, int quantity, BigDecimal negotiatedUnitPrice) {
            this(productId, BigDecimal.valueOf(quantity), negotiatedUnitPrice, null, null);
        }
    }

    /**
     * Saves a draft without affecting inventory.
     */
    @Transactional
    public Sale createDraftSale(Long customerId,
                                Sale.SaleType saleType,
                                List<SaleLineRequest> lines,
                                String notes) {
        // Passes an empty service-line list, so a draft created this way carries product items
        // only.
        return createDraftSale(customerId, saleType, lines, List.of(), notes);
    }

    /**
     * Saves a draft that may carry product lines and service lines, none of which
     * touches stock until {@link #confirmDraft}.
     */
    @Transactional
    public Sale createDraftSale(Long customerId,
                                Sale.SaleType saleType,
                                List<SaleLineRequest> lines,
                                List<ServicePricingService.ServiceLineInput> serviceLines,
                                String notes) {
        // A new draft starts with nothing paid and no payment account. Both are set only when
        // confirmDraft runs.
        Sale sale = new Sale();
        sale.setSaleNumber(generateSaleNumber());
        sale.setSaleType(saleType);
        sale.setNotes(notes);
        sale.setStatus(Sale.SaleStatus.DRAFT);
        sale.setAmountPaid(BigDecimal.ZERO);

        // A null customerId leaves the draft as a walk-in sale. An unknown id throws before
        // anything is saved.
        if (customerId != null) {
            Customer customer = customerRepository.findById(customerId)
                    .orElseThrow(() -> new IllegalArgumentException("Customer not found"));
            sale.setCustomer(customer);
        }

        for (SaleLineRequest line : lines) {
            Product product = productRepository.findById(line.productId())
                    .orElseThrow(() -> new IllegalArgumentException("Product not found"));
            // Same pricing rule as updateDraftSale and createSale. The item keeps the list selling
            // price and stores the difference from the negotiated price as a per-unit discount.
            // For example, list price 100 and negotiated 90 give a discount of 10. Negotiated 110
            // gives -10, and no negotiated price gives 0.
            BigDecimal unitPrice = line.negotiatedUnitPrice() != null
                    ? line.negotiatedUnitPrice()
                    : product.getSellingPrice();
            BigDecimal unitDiscount = product.getSellingPrice().subtract(unitPrice);
            // The draft item's unit cost is the product's buying price at the time of drafting. No
            // FIFO batches are consumed for a draft.
            SaleItem item = new SaleItem(product, line.quantity(), product.getSellingPrice(),
                    unitDiscount, product.getBuyingPrice());
            // A display unit is attached only when both its name and its quantity are present. A
            // line with just one of them is stored without a display unit.
            if (line.displayUnitName() != null && line.displayUnitQuantity() != null) {
                item.setDisplayUnit(line.displayUnitName(), line.displayUnitQuantity());
            }
            sale.addItem(item);
        }

        // Service lines are built here; their stock is settled on confirmation.
        if (serviceLines != null) {
            // Each service input is turned into a line by ServiceSaleLineService.buildLine. Its
            // component stock stays untouched until confirmDraft calls settleStock.
            for (ServicePricingService.ServiceLineInput input : serviceLines) {
                sale.addServiceLine(serviceSaleLines.buildLine(input));
            }
        }

        // Totals cover both items and service lines. With amountPaid still zero, the whole total
        // is due on the draft.
        sale.recalculateTotals();
        // The save comes before the audit entry so that the entry can reference the generated sale
        // id.
        Sale saved = saleRepository.save(sale);
        
        // Log creation
        auditLogService.log(sessionContext.getCurrentUser() != null ? sessionContext.getCurrentUser().getUsername() : "SYSTEM",
            "SALE_DRAFT_CREATED", "Draft sale " + saved.getSaleNumber() + " created", "SALE", saved.getId());
            
        return saved;
    }

    /**
     * Updates a draft.
     */
    @Transactional
    public Sale updateDraftSale(Long draftId,
                                Long customerId,
                                List<SaleLineRequest> lines,
                                String notes) {
        // Loads the sale together with its items, because the items list is cleared and rebuilt
        // below.
        Sale draft = saleRepository.findByIdWithItems(draftId)
                .orElseThrow(() -> new IllegalArgumentException("Draft not found"));

        // Confirmed or cancelled sales are rejected here before any field is changed.
        if (draft.getStatus() != Sale.SaleStatus.DRAFT) {
            throw new IllegalStateException("Only drafts can be updated");
        }

        // Unlike creation, a null customerId here removes any customer already set, turning the
        // draft into a walk-in sale.
        if (customerId != null) {
            Customer customer = customerRepository.findById(customerId)
                    .orElseThrow(() -> new IllegalArgumentException("Customer not found"));
            draft.setCustomer(customer);
        } else {
            draft.setCustomer(null);
        }

        // Notes are replaced outright, so passing null erases existing notes.
        draft.setNotes(notes);

        // Replace the existing items
        draft.getItems().clear();

        // Only product items are rebuilt, and service lines already on the draft are kept. Prices
        // are re-read from the product, so a re-saved line picks up the current selling and buying
        // prices rather than those captured earlier.
        for (SaleLineRequest line : lines) {
            Product product = productRepository.findById(line.productId())
                    .orElseThrow(() -> new IllegalArgumentException("Product not found"));
            BigDecimal unitPrice = line.negotiatedUnitPrice() != null
                    ? line.negotiatedUnitPrice()
                    : product.getSellingPrice();
            BigDecimal unitDiscount = product.getSellingPrice().subtract(unitPrice);
            SaleItem item = new SaleItem(product, line.quantity(), product.getSellingPrice(),
                    unitDiscount, product.getBuyingPrice());
            if (line.displayUnitName() != null && line.displayUnitQuantity() != null) {
                item.setDisplayUnit(line.displayUnitName(), line.displayUnitQuantity());
            }
            draft.addItem(item);
        }

        // Totals are recomputed after the replacement, so removed items no longer count toward the
        // total.
        draft.recalculateTotals();
        Sale updated = saleRepository.save(draft);

        auditLogService.log(sessionContext.getCurrentUser() != null ? sessionContext.getCurrentUser().getUsername() : "SYSTEM",
            "SALE_DRAFT_UPDATED", "Draft " + updated.getSaleNumber() + " updated", "SALE", updated.getId());

        return updated;
    }

    /**
     * Confirms a draft: deducts stock, records the payment and the customer balance.
     */
    @Transactional
    public Sale confirmDraft(Long draftId, BigDecimal amountPaid, CashBankTransaction.AccountType paymentChannel) {
        // Items are loaded with the sale so that both the availability check and the deduction
        // loop can walk them.
        Sale draft = saleRepository.findByIdWithItems(draftId)
                .orElseThrow(() -> new IllegalArgumentException("Draft not found"));
        if (draft.getStatus() != Sale.SaleStatus.DRAFT) {
            throw new IllegalStateException("Only drafts can be confirmed");
        }

        // Validate availability with user-friendly messages before touching stock
        for (SaleItem item : draft.getItems()) {
            // Every item is checked before any product is changed, so one short item aborts
            // confirmation with no stock deducted. stripTrailingZeros makes the message read
            // "Available: 2, required: 5" instead of "2.00" and "5.00", and it advises reducing
            // the quantity to 2.
            Product product = item.getProduct();
            BigDecimal available = product.getQuantityOnHand();
            BigDecimal required = item.getQuantity();
            if (available.compareTo(required) < 0) {
                throw new IllegalStateException("Insufficient stock for '" + product.getName() + "' (SKU: " + product.getCode()
                        + "). Available: " + available.stripTrailingZeros().toPlainString()
                        + ", required: " + required.stripTrailingZeros().toPlainString()
                        + ". Please reduce the quantity to "
                        + available.stripTrailingZeros().toPlainString()
                        + " or remove this item from the draft.");
            }
        }

        // Cap payment at total (no overpayments)
        if (amountPaid != null && amountPaid.compareTo(draft.getTotal()) > 0) {
            // Worked case: a total of 500 with amountPaid 600 logs a warning and records 500. A
            // null amount is stored as zero, so the whole total stays due.
            log.warn("Overpayment of {} for draft {}, capping to total {}",
                    amountPaid, draft.getSaleNumber(), draft.getTotal());
            amountPaid = draft.getTotal();
        }
        draft.setAmountPaid(amountPaid != null ? amountPaid : BigDecimal.ZERO);
        // A null channel defaults to CASH, so the ledger entry below always has an account.
        draft.setPaymentAccount(paymentChannel != null ? paymentChannel : CashBankTransaction.AccountType.CASH);
        draft.setStatus(Sale.SaleStatus.COMPLETED);

        // Recompute totals with the payment applied
        draft.recalculateTotals();

        // Stock deduction
        for (SaleItem item : draft.getItems()) {
            // The check above ensured on-hand is at least the item quantity, so the subtraction
            // never goes below zero. Each item writes a SOLD movement with the negated quantity
            // referencing the sale id; for example, 3 sold is recorded as -3.
            Product product = item.getProduct();
            product.setQuantityOnHand(product.getQuantityOnHand().subtract(item.getQuantity()));
            product.touch();
            productRepository.save(product);
            vendorChanges.recordAfterCommit(product);
            stockMovementRepository.save(new StockMovement(product, StockMovement.MovementType.SOLD, item.getQuantity().negate(), "SALE", draft.getId(), null));
            batchCostingService.consumeFifo(product.getId(), item.getQuantity());
        }

        // Service lines settle their component parts' stock at confirmation,
        // mirroring the per-product deduction above.
        serviceSaleLines.settleStock(draft);

        // Cash ledger
        if (draft.getAmountPaid().compareTo(BigDecimal.ZERO) > 0) {
            // Only a positive amount reaches the ledger, so a fully credited confirmation writes
            // no cash entry.
            cashBankService.recordIn(draft.getPaymentAccount(), draft.getAmountPaid(), "SALE", draft.getId(), "Sale " + draft.getSaleNumber());
        }

        // Customer balance
        if (draft.getCustomer() != null && draft.getBalanceDue().compareTo(BigDecimal.ZERO) > 0) {
            // The customer is reloaded by id, and only the unpaid part is added to their balance.
            // For example, a total of 500 with 200 paid adds 300. A fully paid sale or a walk-in
            // sale leaves balances untouched.
            Customer customer = customerRepository.findById(draft.getCustomer().getId())
                    .orElseThrow(() -> new IllegalStateException("Customer vanished"));
            customer.setCurrentBalance(customer.getCurrentBalance().add(draft.getBalanceDue()));
            customerRepository.save(customer);
        }

        // The save persists the payment fields and recalculated totals set above.
        Sale confirmed = saleRepository.save(draft);
        
        // Audit confirmation
        auditLogService.log(sessionContext.getCurrentUser() != null ? sessionContext.getCurrentUser().getUsername() : "SYSTEM",
            "SALE_CONFIRMED", "Draft " + confirmed.getSaleNumber() + " confirmed as sale", "SALE", confirmed.getId());
            
        return confirmed;
    }

    /**
     * Deletes a draft; other sales cannot be deleted.
     */
    @Transactional
    public void deleteDraft(Long draftId) {
        // Only DRAFT sales can be removed. The audit entry reads the sale number from the entity
        // already loaded, so it can still name the draft after the delete.
        Sale draft = saleRepository.findById(draftId)
                .orElseThrow(() -> new IllegalArgumentException("Draft not found"));
        if (draft.getStatus() != Sale.SaleStatus.DRAFT) {
            throw new IllegalStateException("Only drafts can be deleted");
        }
        saleRepository.delete(draft);
        
        auditLogService.log(sessionContext.getCurrentUser() != null ? sessionContext.getCurrentUser().getUsername() : "SYSTEM",
            "SALE_DRAFT_DELETED", "Draft " + draft.getSaleNumber() + " deleted", "SALE", draftId);
    }

    /**
     * Creates a completed sale, consuming FIFO batches and recording ledger entries and balances.
     */
    @Transactional
    public Sale createSale(Long customerId,
                           Sale.SaleType saleType,
                           List<SaleLineRequest> lines,
                           BigDecimal amountPaid,
                           CashBankTransaction.AccountType paymentChannel,
                           String notes,
                           boolean generateInvoice,
                           java.time.LocalDate dueDate,
                           String paymentTerms) {
        // Passes an empty service-line list and keeps every other argument, including the invoice
        // options.
        return createSale(customerId, saleType, lines, List.of(), amountPaid, paymentChannel, notes,
                generateInvoice, dueDate, paymentTerms);
    }

    /**
     * Creates a completed sale with product and service lines: product lines deduct stock and
     * service lines settle their component stock, all within this one transaction.
     */
    @Transactional
    public Sale createSale(Long customerId,
                           Sale.SaleType saleType,
                           List<SaleLineRequest> lines,
                           List<ServicePricingService.ServiceLineInput> serviceLines,
                           BigDecimal amountPaid,
                           CashBankTransaction.AccountType paymentChannel,
                           String notes,
                           boolean generateInvoice,
                           java.time.LocalDate dueDate,
                           String paymentTerms) {
        // The payment account is stored exactly as passed. amountPaid starts at zero until the
        // total is known and the payment can be capped against it.
        Sale sale = new Sale();
        sale.setSaleNumber(generateSaleNumber());
        sale.setSaleType(saleType);
        sale.setNotes(notes);
        sale.setPaymentAccount(paymentChannel);
        sale.setAmountPaid(BigDecimal.ZERO);

        // Handle Invoice generation for CREDIT sales
        if (generateInvoice && saleType == Sale.SaleType.CREDIT) {
            // Invoice fields are filled only for a CREDIT sale that asks for one. A missing due
            // date becomes 30 days after today, and the tax amount is set to zero.
            sale.setInvoiceGenerated(true);
            sale.setInvoiceNumber(invoiceNumberGenerator.generateNext());
            sale.setDueDate(dueDate != null ? dueDate : java.time.LocalDate.now().plusDays(30));
            sale.setPaymentTerms(paymentTerms);
            sale.setTaxAmount(BigDecimal.ZERO); // Explicitly no tax
        } else {
            // Any other combination leaves the sale without an invoice, including an invoice
            // request on a non-credit sale, and the due date and terms arguments are ignored.
            sale.setInvoiceGenerated(false);
        }

        // The customer is optional. A null id makes a walk-in sale, while an unknown id throws and
        // rolls the call back.
        Customer customer = null;
        if (customerId != null) {
            customer = customerRepository.findById(customerId)
                    .orElseThrow(() -> new IllegalArgumentException("Customer not found: " + customerId));
            sale.setCustomer(customer);
        }

        for (SaleLineRequest line : lines) {
            // Each line is checked against on-hand stock and the price floor before its FIFO
            // batches are consumed. A failure throws before this line's consumeFifo runs.
            Product product = productRepository.findById(line.productId())
                    .orElseThrow(() -> new IllegalArgumentException("Product not found: " + line.productId()));

            // Validate stock before touching anything
            if (product.getQuantityOnHand().compareTo(line.quantity()) < 0) {
                throw new IllegalStateException("Insufficient stock for " + product.getName()
                        + " (have " + product.getQuantityOnHand() + ", need " + line.quantity() + ")");
            }

            // A null negotiated price means the line sells at the list price, which always passes
            // the floor check below when the list price itself is acceptable.
            BigDecimal unitPrice = line.negotiatedUnitPrice() != null
                    ? line.negotiatedUnitPrice()
                    : product.getSellingPrice();

            // Enforce minimum selling price floor
            if (!product.isPriceAcceptable(unitPrice)) {
                // Product.isPriceAcceptable decides the floor. Rejection throws
                // IllegalArgumentException naming the product, the offered price and
                // getMinSellingPrice.
                throw new IllegalArgumentException(
                        "Price for " + product.getName() + " (" + unitPrice
                        + ") is below the minimum allowed price ("
                        + product.getMinSellingPrice() + ")");
            }

            // The discount is list price minus the price used. For example, list 100 sold at 95
            // stores a discount of 5 per unit on the item.
            BigDecimal unitDiscount = product.getSellingPrice().subtract(unitPrice);

            // Cost the line at the average unit cost of the consumed FIFO batches
            BatchCostingService.ConsumptionResult consumption = batchCostingService.consumeFifo(product.getId(), line.quantity());
            // A completed sale costs the line at the average unit cost of the batches consumed,
            // not at the buying price a draft uses. quantityOnHand is only lowered later, after
            // the sale is saved.
            SaleItem item = new SaleItem(product, line.quantity(), product.getSellingPrice(), unitDiscount, consumption.averageUnitCost());
            
            // Carry display unit metadata if present
            if (line.displayUnitName() != null && line.displayUnitQuantity() != null) {
                item.setDisplayUnit(line.displayUnitName(), line.displayUnitQuantity());
            }

            sale.addItem(item);
        }

        // Build the service lines before totals compute; their stock settles after the save below,
        // inside this transaction.
        if (serviceLines != null) {
            // Service lines are added before totals are computed so that they count toward the
            // total the payment is capped against.
            for (ServicePricingService.ServiceLineInput input : serviceLines) {
                sale.addServiceLine(serviceSaleLines.buildLine(input));
            }
        }

        // The first recalculation gives the total used for the payment cap, and the second, after
        // amountPaid is set, gives the balance due. For example, a total of 500 paid with 600 is
        // capped to 500 with balance 0, while paid 200 leaves 300 due.
        sale.recalculateTotals();

        // A payment may not exceed the invoice total
        if (amountPaid != null && amountPaid.compareTo(sale.getTotal()) > 0) {
            log.warn("Overpayment of {} for sale {}, capping to total {}",
                    amountPaid, sale.getSaleNumber(), sale.getTotal());
            amountPaid = sale.getTotal();
        }
        sale.setAmountPaid(amountPaid != null ? amountPaid : BigDecimal.ZERO);
        sale.recalculateTotals();

        // Saving first gives the sale its id. Stock movements, the ledger entry and service-line
        // settlement below all reference that id.
        Sale saved = saleRepository.save(sale);

        // Decrement stock for the saved items (required checks passed above)
        for (SaleItem item : saved.getItems()) {
            // The stock checks above ensure each subtraction stays at or above zero. Each item
            // writes a SOLD movement of the negated quantity against the saved sale's id.
            Product product = item.getProduct();
            product.setQuantityOnHand(product.getQuantityOnHand().subtract(item.getQuantity()));
            product.touch();
            productRepository.save(product);
            vendorChanges.recordAfterCommit(product);
            stockMovementRepository.save(new StockMovement(product, StockMovement.MovementType.SOLD, item.getQuantity().negate(), "SALE", saved.getId(), null));
        }

        // Settle each service line's component parts' stock now (sale-time).
        serviceSaleLines.settleStock(saved);

        // Cash & Mobile Money Ledger Transaction
        if (saved.getAmountPaid().compareTo(BigDecimal.ZERO) > 0) {
            // The paymentChannel argument goes straight to the ledger, and only a positive amount
            // is recorded. A purely credit sale writes nothing here.
            cashBankService.recordIn(
                paymentChannel,
                saved.getAmountPaid(),
                "SALE",
                saved.getId(),
                "Sale " + saved.getSaleNumber()
            );
        }

        // Add only the unpaid balance to the customer's account
        if (saved.getCustomer() != null && saved.getBalanceDue().compareTo(BigDecimal.ZERO) > 0) {
            // The customer is reloaded by id, and only the unpaid part is added. For example, a
            // total of 500 with 150 paid raises the balance by 350.
            Customer managedCustomer = customerRepository.findById(saved.getCustomer().getId())
                    .orElseThrow(() -> new IllegalStateException("Customer vanished after sale creation"));
            managedCustomer.setCurrentBalance(managedCustomer.getCurrentBalance().add(saved.getBalanceDue()));
            customerRepository.save(managedCustomer);
        }
        
        // Audit Log for creation
        String username = sessionContext.getCurrentUser() != null ? sessionContext.getCurrentUser().getUsername() : "SYSTEM";
        // The audit detail includes the final total and sale type, so credit and cash sales can be
        // told apart in the log.
        auditLogService.log(username, "SALE_CREATED", "Sale " + saved.getSaleNumber() + " total " + saved.getTotal() + " type " + saleType, "SALE", saved.getId());

        return saved;
    }

    /**
     * Creates a sale without an invoice.
     */
    public Sale createSale(Long customerId,
                           Sale.SaleType saleType,
                           List<SaleLineRequest> lines,
                           BigDecimal amountPaid,
                           CashBankTransaction.AccountType paymentChannel,
                           String notes) {
        // Creates a sale with no invoice, no due date and no payment terms, and no service lines.
        return createSale(customerId, saleType, lines, amountPaid, paymentChannel, notes, false, null, null);
    }

    public Sale createSale(Long customerId,
                           Sale.SaleType saleType,
                           List<SaleLineRequest> lines,
                           BigDecimal amountPaid,
                           String notes) {
        // Payment is recorded to CASH. Otherwise this behaves like the six-argument form.
        return createSale(customerId, saleType, lines, amountPaid, CashBankTransaction.AccountType.CASH, notes);
    }

    /**
     * Records a follow-up payment against an existing (credit/partial) sale.
     */
    @Transactional
    public void recordPaymentAgainstSale(Long saleId, BigDecimal amount, CashBankTransaction.AccountType account) {
        // Items are loaded with the sale so that recalculateTotals below works on the complete
        // sale.
        Sale sale = saleRepository.findByIdWithItems(saleId)
                .orElseThrow(() -> new IllegalArgumentException("Sale not found: " + saleId));

        // The voided check runs first, so a voided sale reports that error even when the amount is
        // also invalid.
        if (sale.isVoided()) {
            throw new IllegalStateException("Cannot make a payment on a voided sale.");
        }
        if (sale.getStatus() == Sale.SaleStatus.DRAFT) {
            throw new IllegalStateException("A draft is paid when it is confirmed.");
        }

        // A null, zero or negative amount skips all of the work below and throws the exception at
        // the end.
        if (amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal currentBalance = sale.getBalanceDue();

            // A payment may not exceed the amount still owed
            if (amount.compareTo(currentBalance) > 0) {
                // Worked case: 300 offered against 200 due is recorded as 200. The cash ledger and
                // customer balance move by the capped amount, not the offered one.
                log.warn("Payment amount {} exceeds balance due {} for sale {}. Capping to balance.",
                        amount, currentBalance, sale.getSaleNumber());
                amount = currentBalance;
            }

            // If balance is zero after capping, nothing to collect
            if (amount.compareTo(BigDecimal.ZERO) == 0) {
                // Reached only when nothing is due. The method returns quietly with no ledger
                // entry, no save and no audit entry.
                return;
            }

            // Update amountPaid on the sale and recompute totals
            sale.setAmountPaid(sale.getAmountPaid().add(amount));
            // Recalculation after raising amountPaid lowers the sale's balance due by the same
            // amount.
            sale.recalculateTotals();
            saleRepository.save(sale);

            // Update customer balance
            Customer customer = sale.getCustomer();
            if (customer != null) {
                // The customer's running balance drops by the amount collected and is floored at
                // zero. For example, a balance of 50 with a payment of 80 becomes 0, not -30.
                BigDecimal newBalance = customer.getCurrentBalance().subtract(amount);
                // Guard against negative balance
                customer.setCurrentBalance(newBalance.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : newBalance);
                customerRepository.save(customer);
            }

            // Record cash/mobile-money inflow — use account param, NOT sale.getPaymentAccount()
            cashBankService.recordIn(
                    account,
                    amount,
                    "SALE_PAYMENT",
                    saleId,
                    "Payment towards sale " + sale.getSaleNumber()
            );
            
            // audit trail
            String username = sessionContext.getCurrentUser() != null ? sessionContext.getCurrentUser().getUsername() : "SYSTEM";
            // The message reports the balance due after recalculation. Note that this entry uses
            // the entity type "Sale" where the other entries here use "SALE".
            auditLogService.log(username, "SALE_PAYMENT", "Payment of " + amount + " on sale " + sale.getSaleNumber() + " (new balance due: " + sale.getBalanceDue() + ")", "Sale", saleId);
            
            log.debug("Recorded payment of {} against sale {} (new balance due {})", amount, sale.getSaleNumber(), sale.getBalanceDue());
        } else {
            throw new IllegalArgumentException("Payment amount must be positive.");
        }
    }

    /**
     * Voids (cancels) a confirmed sale. Reverses every side effect of confirmation: stock is
     * returned (and re-added as a return batch), the cash/mobile money the customer handed over
     * is paid back out of the appropriate account ledger, and any credit balance the sale carried
     * is wiped off the customer's account.
     *
     * <p>Voiding is not allowed once a return has been recorded against the sale.
     */
    @Transactional
    public Sale voidSale(Long saleId, String reason) {
        // Items are needed to reverse each line's stock deduction.
        Sale sale = saleRepository.findByIdWithItems(saleId)
                .orElseThrow(() -> new IllegalArgumentException("Sale not found: " + saleId));

        // Voiding twice is refused, so stock and money are never reversed a second time by this
        // method.
        if (sale.isVoided()) {
            throw new IllegalStateException("This sale has already been voided.");
        }
        if (sale.getStatus() == Sale.SaleStatus.DRAFT) {
            throw new IllegalStateException("A draft took no stock or money; delete it instead.");
        }
        // This check runs before any reversal, so a blocked void changes nothing.
        if (!saleReturnRepository.findBySaleIdWithItems(saleId).isEmpty()) {
            throw new IllegalStateException("This sale has a return recorded against it and can no longer be voided.");
        }

        // 1. Reverse the stock deduction and re-add to a dedicated restock batch (Void is a special return)
        for (SaleItem item : sale.getItems()) {
            // Each item's quantity goes back on hand. A RETURN movement of the positive quantity,
            // tagged SALE_VOID, references the sale.
            Product product = item.getProduct();
            product.setQuantityOnHand(product.getQuantityOnHand().add(item.getQuantity()));
            product.touch();
            productRepository.save(product);
            vendorChanges.recordAfterCommit(product);
            stockMovementRepository.save(new StockMovement(
                    product,
                    StockMovement.MovementType.RETURN,
                    item.getQuantity(),
                    "SALE_VOID",
                    sale.getId(),
                    "Void of sale " + sale.getSaleNumber()
            ));

            // Create a restock batch to maintain strict inventory balances
            BigDecimal unitCost = item.getQuantity().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO 
                : item.getUnitCostAtSale().divide(item.getQuantity(), 4, RoundingMode.HALF_UP);
            batchCostingService.createReturnBatch(product, item.getQuantity(), unitCost, "Void of sale " + sale.getSaleNumber());
        }

        // Service lines restore their component consumables.
        serviceSaleLines.restoreStock(sale);

        // 2. Pay back out the cash / mobile money the customer handed over at the time of sale
        if (sale.getAmountPaid() != null && sale.getAmountPaid().compareTo(BigDecimal.ZERO) > 0) {
            // The refund leaves the account stored on the sale, or CASH when none was stored. The
            // amount is the sale's full amountPaid, which also includes payments added later by
            // recordPaymentAgainstSale.
            CashBankTransaction.AccountType account = sale.getPaymentAccount() != null
                    ? sale.getPaymentAccount()
                    : CashBankTransaction.AccountType.CASH;
            cashBankService.recordOut(
                    account,
                    sale.getAmountPaid(),
                    "SALE_VOID",
                    sale.getId(),
                    "Void of sale " + sale.getSaleNumber()
            );
        }

        // 3. Wipe the customer credit balance carried off this sale so they aren't still billed
        if (sale.getCustomer() != null && sale.getBalanceDue().compareTo(BigDecimal.ZERO) > 0) {
            // Only the sale's still-unpaid balance is removed, and the result is floored at zero.
            // For example, a customer balance of 400 with 300 due on this sale becomes 100.
            Customer customer = sale.getCustomer();
            BigDecimal newBalance = customer.getCurrentBalance().subtract(sale.getBalanceDue());
            customer.setCurrentBalance(newBalance.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : newBalance);
            customerRepository.save(customer);
        }

        // 4. Flip the sale to CANCELLED and stamp the audit fields
        sale.setStatus(Sale.SaleStatus.CANCELLED);
        // A null or blank reason is stored as "No reason given", and any other reason is stored
        // trimmed.
        sale.setVoidReason(reason != null && !reason.isBlank() ? reason.trim() : "No reason given");
        sale.setVoidedAt(LocalDateTime.now());
        Sale voidedSale = saleRepository.save(sale);

        // 5. Record the void in the audit log
        String username = sessionContext.getCurrentUser() != null ? sessionContext.getCurrentUser().getUsername() : "SYSTEM";
        auditLogService.log(
                username,
                "SALE_VOIDED",
                "Voided sale " + voidedSale.getSaleNumber() + " reason: " + (reason != null ? reason : "No reason given"),
                "SALE",
                voidedSale.getId()
        );

        return voidedSale;
    }

    /**
     * Most recent sales, newest first.
     */
    public List<Sale> recentSales() {
        // Returns every sale with its items, newest first. The limited overload below cuts this
        // list down.
        return saleRepository.findAllWithItemsOrderBySaleDateDesc();
    }

    /**
     * The first {@code limit} of the most recent sales.
     */
    public List<Sale> recentSales(int limit) {
        // subList returns a view of the loaded list. For example, 10 sales with limit 3 yields the
        // first three, and a limit at or above the size returns the list unchanged.
        List<Sale> all = recentSales();
        return all.size() > limit ? all.subList(0, limit) : all;
    }

    /**
     * Finds total sales amount between two dates (inclusive).
     */
    public BigDecimal totalSalesBetween(LocalDate startDate, LocalDate endDate) {
        // Converts the dates to a half-open range, from midnight at the start of startDate to
        // midnight after endDate, so the whole last day is covered. With both dates set to one day
        // D, the range runs from midnight of D to midnight of D+1.
        LocalDateTime start = startDate.atStartOfDay();
        LocalDateTime end = endDate.plusDays(1).atStartOfDay();
        return saleRepository.sumTotalBetween(start, end);
    }

    /** Cash + mobile money collected between two dates (inclusive). */
    public BigDecimal cashCollectedBetween(LocalDate startDate, LocalDate endDate) {
        // Same day-boundary conversion as totalSalesBetween. The sum of collected amounts comes
        // from the repository query.
        LocalDateTime start = startDate.atStartOfDay();
        LocalDateTime end = endDate.plusDays(1).atStartOfDay();
        return saleRepository.sumCashCollectedBetween(start, end);
    }

    /** Balance still outstanding on sales between two dates (inclusive). */
    public BigDecimal outstandingBetween(LocalDate startDate, LocalDate endDate) {
        // Same day-boundary conversion. The repository sums the balance still due on sales in the
        // range.
        LocalDateTime start = startDate.atStartOfDay();
        LocalDateTime end = endDate.plusDays(1).atStartOfDay();
        return saleRepository.sumBalanceOutstandingBetween(start, end);
    }

    /**
     * Profit for the range uses the same midnight-to-midnight boundaries as the other date-range
     * sums.
     */
    public BigDecimal totalProfitBetween(LocalDate startDate, LocalDate endDate) {
        LocalDateTime start = startDate.atStartOfDay();
        LocalDateTime end = endDate.plusDays(1).atStartOfDay();
        return saleRepository.sumProfitBetween(start, end);
    }

    /**
     * Same boundaries as totalProfitBetween. Only the repository query used differs.
     */
    public BigDecimal expectedProfitBetween(LocalDate startDate, LocalDate endDate) {
        LocalDateTime start = startDate.atStartOfDay();
        LocalDateTime end = endDate.plusDays(1).atStartOfDay();
        return saleRepository.sumExpectedProfitBetween(start, end);
    }

    /**
     * Convenience helpers for today's cards/views.
     */
    public BigDecimal todaysSalesTotal() {
        // LocalDate.now() uses the JVM's default time zone, so "today" follows the server clock.
        // Each of these helpers passes that one day as both start and end.
        LocalDate today = LocalDate.now();
        return totalSalesBetween(today, today);
    }

    public BigDecimal todaysCashCollected() {
        LocalDate today = LocalDate.now();
        return cashCollectedBetween(today, today);
    }

    public BigDecimal todaysOutstanding() {
        LocalDate today = LocalDate.now();
        return outstandingBetween(today, today);
    }

    public BigDecimal todaysProfit() {
        LocalDate today = LocalDate.now();
        return totalProfitBetween(today, today);
    }

    public BigDecimal todaysExpectedProfit() {
        LocalDate today = LocalDate.now();
        return expectedProfitBetween(today, today);
    }

    /**
     * Latest / top sales of a day, up to {@code limit}.
     */
    public List<Sale> findLastSalesOfDay(LocalDate date, int limit) {
        // Only the first page is requested, so limit is the page size. PageRequest.of rejects a
        // size below 1 with IllegalArgumentException.
        return saleRepository.findLastSalesOfDay(date, PageRequest.of(0, limit));
    }

    public List<Sale> findTopSalesOfDay(LocalDate date, int limit) {
        // Same paging as findLastSalesOfDay. The ordering of "top" sales comes from the repository
        // query.
        return saleRepository.findTopSalesOfDay(date, PageRequest.of(0, limit));
    }

    /**
     * Looks up a sale by its number, with its items loaded (the bot's /receipt renders them).
     */
    public Sale findSaleByNumber(String saleNumber) {
        // An unknown number throws rather than returning null, unlike the two lookup methods
        // below.
        return saleRepository.findBySaleNumber(saleNumber)
                .flatMap(sale -> saleRepository.findByIdWithItems(sale.getId()))
                .orElseThrow(() -> new IllegalArgumentException("Sale not found: " + saleNumber));
    }

    /**
     * Sale numbers are "S-" followed by System.currentTimeMillis(), so they grow with the clock.
     */
    private String generateSaleNumber() {
        return "S-" + System.currentTimeMillis();
    }

    /**
     * Resolves the customer name of a sale by id, returning {@code null} for a walk-in sale (no customer)
     * or an unknown sale.
     */
    @Transactional(readOnly = true)
    public String getCustomerName(Long saleId) {
        return saleRepository.findByIdWithItems(saleId)
                .map(Sale::getCustomer)
                .map(Customer::getName)
                .orElse(null);
    }

    /**
     * Returns a formatted string for the sale: "SALE #[NUMBER] - [CUSTOMER NAME]".
     * Uses invoice number if available, otherwise falls back to the sale number.
     * Walk-in sales are labelled as such; an unknown sale yields {@code null}.
     */
    @Transactional(readOnly = true)
    public String getSaleDisplayString(Long saleId) {
        return saleRepository.findByIdWithItems(saleId)
                .map(sale -> {
                    // A null or blank invoice number falls back to the sale number. A null or
                    // blank customer name produces the "Walk-in" suffix instead of a name.
                    String number = (sale.getInvoiceNumber() != null && !sale.getInvoiceNumber().isBlank())
                            ? sale.getInvoiceNumber()
                            : sale.getSaleNumber();
                    String customerName = (sale.getCustomer() != null) ? sale.getCustomer().getName() : null;
                    
                    if (customerName != null && !customerName.isBlank()) {
                        return "SALE #" + number + " - " + customerName;
                    }
                    return "SALE #" + number + " - Walk-in";
                })
                .orElse(null);
    }
}
