/*
 * Manages the quotation life cycle: creating version 1, editing drafts, revising into new
 * versions, status changes, follow-ups, automatic expiry and conversion to a sale. Versions share
 * a group number and are numbered "<group>-vN". Each revision is a separate row linked to its
 * predecessor through parentQuotationId. Line requests are turned into QuotationItems by
 * applyLines, and totals are recomputed before every save. Every mutating method runs in a
 * transaction, saves, and then writes an audit entry under the current username. Only the two
 * convertToSale overloads hand work to SalesService.
 */
package com.ixrelio.quotation;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SecurityUtils;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerRepository;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SalesService;
import com.ixrelio.security.UserRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Business logic for the Quotation (proforma estimate) module. A quotation never affects stock or
 * cash/bank itself - that only happens through {@link SalesService#createSale} when a quotation is
 * converted into a sale.
 */
@Service
public class QuotationService {

    private final QuotationRepository quotationRepository;
    private final CustomerRepository customerRepository;
    private final ProductRepository productRepository;
    private final SalesService salesService;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;
    private final UserRepository userRepository;

    public QuotationService(QuotationRepository quotationRepository, CustomerRepository customerRepository,
                            ProductRepository productRepository, SalesService salesService,
                            AuditLogService auditLogService, SecurityUtils securityUtils,
                            UserRepository userRepository) {
        this.quotationRepository = quotationRepository;
        this.customerRepository = customerRepository;
        this.productRepository = productRepository;
        this.salesService = salesService;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
        this.userRepository = userRepository;
    }

    /**
     * A line with a productId becomes a stocked item, and its customDescription is ignored. A line
     * without one must carry a description and becomes a custom item, whose unitDiscount is never
     * passed on.
     */
    public record QuotationLineRequest(Long productId, String customDescription, String unitOfMeasure,
                                        int quantity, BigDecimal unitPrice, BigDecimal unitDiscount) {}

    public List<Quotation> findAll() { return quotationRepository.findAllWithItemsOrderByQuotationDateDesc(); }

    public List<Quotation> revisionHistory(String quotationGroupNumber) {
        return quotationRepository.findByQuotationGroupNumberOrderByVersionAsc(quotationGroupNumber);
    }

    /**
     * The JPQL BETWEEN is inclusive at both ends. With withinDays = 7, a quotation expiring
     * exactly seven days from today is included, and so is one expiring today.
     */
    public List<Quotation> nearingExpiry(int withinDays) {
        return quotationRepository.findNearingExpiry(LocalDate.now(), LocalDate.now().plusDays(withinDays));
    }

    // ==================== Create (brand-new quotation, version 1) ====================

    @Transactional
    public Quotation createQuotation(Long customerId, Long salespersonId, LocalDate expiryDate, String paymentTerms,
                                     String deliveryTerms, String notes, String internalNotes,
                                     List<QuotationLineRequest> lines) {
        // The customer is looked up before anything else, so an unknown id fails before a group
        // number is generated or any line is resolved.
        Customer customer = customerRepository.findById(customerId)
                .orElseThrow(() -> new IllegalArgumentException("Customer not found: " + customerId));

        Quotation quotation = new Quotation();
        // The group number has to be known before the first save, so it is generated up front.
        String provisionalGroup = generateGroupNumber();
        quotation.setQuotationGroupNumber(provisionalGroup);
        // A first version is always numbered like "Q-123-v1", where "Q-123" is the group number.
        quotation.setQuotationNumber(provisionalGroup + "-v1");
        quotation.setVersion(1);
        quotation.setCustomer(customer);
        quotation.setSalesperson(salespersonId != null ? userRepository.findById(salespersonId).orElse(null) : null);
        // With no expiry date supplied, the quotation is valid for 14 days from today.
        quotation.setExpiryDate(expiryDate != null ? expiryDate : LocalDate.now().plusDays(14));
        quotation.setPaymentTerms(paymentTerms);
        quotation.setDeliveryTerms(deliveryTerms);
        quotation.setNotes(notes);
        quotation.setInternalNotes(internalNotes);

        // applyLines throws on an empty or invalid line list before the save, so a bad request
        // leaves nothing persisted.
        applyLines(quotation, lines);
        // Totals are recomputed after the items are attached, so the saved row and the audit text
        // both see the final figures.
        quotation.recalculateTotals();

        Quotation saved = quotationRepository.save(quotation);
        // The audit entry is written after the save so it can record the generated id.
        auditLogService.log(securityUtils.currentUsername(), "QUOTATION_CREATE",
                "Created quotation " + saved.getQuotationNumber() + " for " + customer.getName()
                        + ", total: " + saved.getTotal(), "Quotation", saved.getId());
        return saved;
    }

    // ==================== Edit (in-place, drafts only) ====================

    @Transactional
    public Quotation updateDraft(Long quotationId, LocalDate expiryDate, String paymentTerms, String deliveryTerms,
                                 String notes, String internalNotes, List<QuotationLineRequest> lines) {
        Quotation quotation = get(quotationId);
        // Non-drafts are refused here. For those, reviseQuotation creates a new row instead of
        // changing a version a customer may already hold.
        if (!quotation.isEditableInPlace()) {
            throw new IllegalStateException("Only a Draft quotation can be edited directly - use Revise instead.");
        }

        // Unlike createQuotation, this does not default the expiry date; the value passed in is
        // stored as given.
        quotation.setExpiryDate(expiryDate);
        quotation.setPaymentTerms(paymentTerms);
        quotation.setDeliveryTerms(deliveryTerms);
        quotation.setNotes(notes);
        quotation.setInternalNotes(internalNotes);

        // The items are cleared first so the new lines replace the old ones instead of being
        // appended. If applyLines then throws, the transaction rolls back and the draft keeps its
        // old lines.
        quotation.getItems().clear();
        applyLines(quotation, lines);
        quotation.recalculateTotals();

        Quotation saved = quotationRepository.save(quotation);
        auditLogService.log(securityUtils.currentUsername(), "QUOTATION_UPDATE_DRAFT",
                "Updated draft quotation " + saved.getQuotationNumber(), "Quotation", saved.getId());
        return saved;
    }

    // ==================== Revise (new version) ====================

    /** Creates a brand-new version (same group number) linked back to the previous version via
     * {@code parentQuotationId} - not an in-place edit of any existing row. */
    @Transactional
    public Quotation reviseQuotation(Long quotationId, String revisionReason, LocalDate expiryDate, String paymentTerms,
                                     String deliveryTerms, String notes, String internalNotes,
                                     List<QuotationLineRequest> lines) {
        // The source version can be in any status, and it is read without being modified.
        Quotation previous = get(quotationId);

        Quotation revised = new Quotation();
        revised.setQuotationGroupNumber(previous.getQuotationGroupNumber());
        // The new version is one more than the highest version in the group. For example, revising
        // Q-123-v1 when v2 exists produces Q-123-v3 with its parent id pointing at the v1 row.
        revised.setVersion(quotationRepository.findFirstByQuotationGroupNumberOrderByVersionDesc(
                previous.getQuotationGroupNumber()).getVersion() + 1);
        revised.setQuotationNumber(previous.getQuotationGroupNumber() + "-v" + revised.getVersion());
        revised.setParentQuotationId(previous.getId());
        revised.setCustomer(previous.getCustomer());
        revised.setSalesperson(previous.getSalesperson());
        // The expiry date, terms and notes are stored as given by the Revise form.
        revised.setExpiryDate(expiryDate);
        revised.setPaymentTerms(paymentTerms);
        revised.setDeliveryTerms(deliveryTerms);
        revised.setNotes(notes);
        // For example, revising v2 with reason "price drop" gives "Revised from v2: price drop".
        // The given internal notes follow after a "\n---\n" separator, so the chain of reasons
        // builds up newest first.
        String reasonNote = "Revised from v" + previous.getVersion() + (revisionReason != null && !revisionReason.isBlank() ? ": " + revisionReason : "");
        revised.setInternalNotes(reasonNote + (internalNotes != null && !internalNotes.isBlank() ? "\n---\n" + internalNotes : ""));

        // Null lines means "keep the previous lines", which are copied through toLineRequests. An
        // explicitly empty list is not null, so it reaches applyLines and is rejected.
        applyLines(revised, lines != null ? lines : toLineRequests(previous));
        revised.recalculateTotals();

        Quotation saved = quotationRepository.save(revised);
        auditLogService.log(securityUtils.currentUsername(), "QUOTATION_REVISE",
                "Revised quotation " + previous.getQuotationNumber() + " to new version " + saved.getVersion()
                        + " (reason: " + (revisionReason != null ? revisionReason : "N/A") + ")",
                "Quotation", saved.getId());
        return saved;
    }

    // ==================== Status transitions ====================

    @Transactional
    public Quotation markSent(Long quotationId) {
        Quotation quotation = get(quotationId);
        // There is no status check, and each call overwrites sentAt with the current time.
        quotation.setStatus(Quotation.Status.SENT);
        quotation.setSentAt(LocalDateTime.now());
        Quotation saved = quotationRepository.save(quotation);
        auditLogService.log(securityUtils.currentUsername(), "QUOTATION_MARK_SENT",
                "Marked quotation " + saved.getQuotationNumber() + " as Sent", "Quotation", saved.getId());
        return saved;
    }

    @Transactional
    public Quotation recordFollowUp(Long quotationId) {
        Quotation quotation = get(quotationId);
        quotation.setLastFollowUpAt(LocalDateTime.now());
        // Each call adds one and stamps the time. For example, a count of 2 becomes 3, and the
        // audit text reads "follow-up #3".
        quotation.setFollowUpCount(quotation.getFollowUpCount() + 1);
        Quotation saved = quotationRepository.save(quotation);
        auditLogService.log(securityUtils.currentUsername(), "QUOTATION_FOLLOWUP",
                "Recorded follow-up #" + saved.getFollowUpCount() + " for quotation " + saved.getQuotationNumber(),
                "Quotation", saved.getId());
        return saved;
    }

    @Transactional
    public Quotation markAccepted(Long quotationId) {
        Quotation quotation = get(quotationId);
        quotation.setStatus(Quotation.Status.ACCEPTED);
        Quotation saved = quotationRepository.save(quotation);
        auditLogService.log(securityUtils.currentUsername(), "QUOTATION_ACCEPTED",
                "Accepted quotation " + saved.getQuotationNumber(), "Quotation", saved.getId());
        return saved;
    }

    @Transactional
    public Quotation markRejected(Long quotationId) {
        Quotation quotation = get(quotationId);
        quotation.setStatus(Quotation.Status.REJECTED);
        Quotation saved = quotationRepository.save(quotation);
        auditLogService.log(securityUtils.currentUsername(), "QUOTATION_REJECTED",
                "Rejected quotation " + saved.getQuotationNumber(), "Quotation", saved.getId());
        return saved;
    }

    @Transactional
    public Quotation cancel(Long quotationId) {
        Quotation quotation = get(quotationId);
        quotation.setStatus(Quotation.Status.CANCELLED);
        Quotation saved = quotationRepository.save(quotation);
        auditLogService.log(securityUtils.currentUsername(), "QUOTATION_CANCEL",
                "Cancelled quotation " + saved.getQuotationNumber(), "Quotation", saved.getId());
        return saved;
    }

    // ==================== Auto-expiry ====================

    /** Flips every SENT quotation past its expiry date to EXPIRED. Never touches stock or debtors. */
    @Transactional
    public int expireOverdue() {
        // Drafts and quotations expiring today are excluded by the repository query, and each
        // match is set to EXPIRED in memory before the batch save.
        List<Quotation> overdue = quotationRepository.findOverdueForExpiry(LocalDate.now());
        for (Quotation quotation : overdue) {
            quotation.setStatus(Quotation.Status.EXPIRED);
        }
        // saveAll on an empty list does nothing, and the audit entry is written only when at least
        // one row changed. Its entity id is null because it covers many rows.
        quotationRepository.saveAll(overdue);
        if (!overdue.isEmpty()) {
            auditLogService.log(securityUtils.currentUsername(), "QUOTATION_EXPIRE",
                    "Auto-expired " + overdue.size() + " overdue quotation(s)", "Quotation", null);
        }
        // The return value is the number of quotations expired, which is zero when none were
        // overdue.
        return overdue.size();
    }

    // ==================== Convert to Sale ====================

    /**
     * Converts a convertible quotation into a credit {@link Sale} by delegating to
     * {@link SalesService#createSale} - the only point where a quotation touches stock or cash/bank.
     * Only stocked products (those with a real {@link Product}) become sale lines; custom line items
     * are skipped here and must be entered separately. Throws if the quotation isn't convertible, has
     * expired, or has no convertible lines.
     */
    @Transactional
    public Sale convertToSale(Long quotationId, BigDecimal amountPaid, CashBankTransaction.AccountType paymentChannel) {
        Quotation quotation = get(quotationId);
        // The convertibility check comes before the expiry check. A rejected or cancelled
        // quotation therefore reports its status even if it is also past its expiry date.
        if (!quotation.isConvertible()) {
            throw new IllegalStateException("Only an Accepted (or Sent) quotation can be converted to a sale. Current status: " + quotation.getStatus());
        }
        if (quotation.isExpired()) {
            throw new IllegalStateException("This quotation expired on " + quotation.getExpiryDate() + " - revise it before converting.");
        }

        // Only stocked items become sale lines, each carrying product id, quantity and the quoted
        // unit price less its per-unit discount (the price the customer was quoted), and custom
        // items are left out entirely.
        List<SalesService.SaleLineRequest> saleLines = quotation.getItems().stream()
                .filter(QuotationItem::isStockedProduct)
                .map(item -> new SalesService.SaleLineRequest(item.getProduct().getId(), item.getQuantity().intValue(), item.getUnitPrice().subtract(item.getUnitDiscount())))
                .toList();

        if (saleLines.isEmpty()) {
            throw new IllegalStateException("This quotation has no stocked products to convert - custom/service lines must be recorded separately (e.g. as an Expense or manual invoice).");
        }

        // A missing payment amount is treated as zero, and a missing channel defaults to CASH. The
        // sale type is always CREDIT in this overload.
        Sale sale = salesService.createSale(
                quotation.getCustomer().getId(),
                Sale.SaleType.CREDIT,
                saleLines,
                amountPaid != null ? amountPaid : BigDecimal.ZERO,
                paymentChannel != null ? paymentChannel : CashBankTransaction.AccountType.CASH,
                "Converted from Quotation " + quotation.getQuotationNumber());

        // The status changes only after createSale returns. If the sale fails, its exception
        // propagates first and the quotation is not marked CONVERTED or linked to a sale id.
        quotation.setStatus(Quotation.Status.CONVERTED);
        quotation.setConvertedSaleId(sale.getId());
        quotation.setConvertedAt(LocalDateTime.now());
        quotationRepository.save(quotation);

        auditLogService.log(securityUtils.currentUsername(), "QUOTATION_CONVERT",
                "Converted quotation " + quotation.getQuotationNumber() + " to sale " + sale.getSaleNumber(),
                "Quotation", quotation.getId());

        return sale;
    }

    // ==================== Helpers ====================

    private Quotation get(Long id) {
        // An unknown id throws IllegalArgumentException, which every public method that loads a
        // quotation relies on.
        return quotationRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Quotation not found: " + id));
    }

    /** Resolves each {@link QuotationLineRequest} into a {@link QuotationItem} - stocked products are
     * looked up by ID, other lines become custom items and need a description. */
    private void applyLines(Quotation quotation, List<QuotationLineRequest> lines) {
        // Both null and empty lists are rejected, so every saved quotation has at least one item.
        if (lines == null || lines.isEmpty()) {
            throw new IllegalArgumentException("A quotation needs at least one line item");
        }
        for (QuotationLineRequest line : lines) {
            // A product id takes priority. An unknown product id throws instead of falling back to
            // a custom line.
            if (line.productId() != null) {
                Product product = productRepository.findById(line.productId())
                        .orElseThrow(() -> new IllegalArgumentException("Product not found: " + line.productId()));
                quotation.addItem(QuotationItem.forProduct(product, line.quantity(), line.unitPrice(), line.unitDiscount()));
            } else if (line.customDescription() != null && !line.customDescription().isBlank()) {
                quotation.addItem(QuotationItem.custom(line.customDescription(), line.unitOfMeasure(), line.quantity(), line.unitPrice()));
            } else {
                throw new IllegalArgumentException("Custom line items need a description");
            }
        }
    }

    /** Snapshots a quotation's current lines as line requests - used when revising without
     * supplying a fresh set of lines explicitly. */
    private List<QuotationLineRequest> toLineRequests(Quotation quotation) {
        // Stocked items keep their product id and so are resolved again by id in applyLines.
        // Custom items get a null id, so their stored description decides the line type.
        return quotation.getItems().stream()
                .map(item -> new QuotationLineRequest(
                        item.isStockedProduct() ? item.getProduct().getId() : null,
                        item.getCustomDescription(),
                        item.getUnitOfMeasure(),
                        item.getQuantity(),
                        item.getUnitPrice(),
                        item.getUnitDiscount()))
                .toList();
    }

    private final AtomicLong lastGroupMillis = new AtomicLong();

    /** Generates a new group number for the first version of a brand-new quotation. Revisions
     * reuse their parent's group number instead. */
    private String generateGroupNumber() {
        // The group number is "Q-" followed by the current epoch milliseconds, moved forward past
        // the last value handed out when that millisecond is already taken. The service adds the
        // "-vN" suffix.
        return "Q-" + lastGroupMillis.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis()));
    }

    // ==================== Typed conversion (with SaleType choice) ====================

    /** Same as {@link #convertToSale(Long, BigDecimal, CashBankTransaction.AccountType)} but lets the
     * caller choose the sale type instead of defaulting to CREDIT. */
    @Transactional
    public Sale convertToSale(Long quotationId, BigDecimal amountPaid, CashBankTransaction.AccountType paymentChannel, Sale.SaleType saleType) {
        // This follows the same checks and steps as the CREDIT-only overload, except that saleType
        // is passed to createSale unchanged. Unlike amount and channel, a null sale type gets no
        // default here. The audit text also records the chosen type in brackets.
        Quotation quotation = get(quotationId);
        if (!quotation.isConvertible()) {
            throw new IllegalStateException("Only an Accepted (or Sent) quotation can be converted to a sale. Current status: " + quotation.getStatus());
        }
        if (quotation.isExpired()) {
            throw new IllegalStateException("This quotation expired on " + quotation.getExpiryDate() + " - revise it before converting.");
        }

        List<SalesService.SaleLineRequest> saleLines = quotation.getItems().stream()
                .filter(QuotationItem::isStockedProduct)
                .map(item -> new SalesService.SaleLineRequest(item.getProduct().getId(), item.getQuantity().intValue(), item.getUnitPrice().subtract(item.getUnitDiscount())))
                .toList();

        if (saleLines.isEmpty()) {
            throw new IllegalStateException("This quotation has no stocked products to convert - custom/service lines must be recorded separately.");
        }

        Sale sale = salesService.createSale(
                quotation.getCustomer().getId(),
                saleType,
                saleLines,
                amountPaid != null ? amountPaid : BigDecimal.ZERO,
                paymentChannel != null ? paymentChannel : CashBankTransaction.AccountType.CASH,
                "Converted from Quotation " + quotation.getQuotationNumber());

        quotation.setStatus(Quotation.Status.CONVERTED);
        quotation.setConvertedSaleId(sale.getId());
        quotation.setConvertedAt(LocalDateTime.now());
        quotationRepository.save(quotation);

        auditLogService.log(securityUtils.currentUsername(), "QUOTATION_CONVERT",
                "Converted quotation " + quotation.getQuotationNumber() + " to sale " + sale.getSaleNumber() + " (" + saleType + ")",
                "Quotation", quotation.getId());

        return sale;
    }
}
