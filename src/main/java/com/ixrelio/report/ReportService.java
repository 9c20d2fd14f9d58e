/*
 * Builds sales, purchase, stock, profit-and-loss and customer or supplier statement reports by
 * loading records from repositories and services and summing them in memory. Each date-ranged
 * method turns the LocalDate pair into a start at midnight of from and an end at midnight after
 * to, so the last day is covered in full. The two statement methods gather charges and payments
 * into one RawEvent list. They pass it to buildStatement, which sorts it, computes the balances
 * and hands them to a StatementFactory lambda that builds the matching statement record.
 */
package com.ixrelio.report;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.cashbank.CashBankTransactionRepository;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerRepository;
import com.ixrelio.expense.ExpenseService;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.purchase.Purchase;
import com.ixrelio.purchase.PurchaseRepository;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleRepository;
import com.ixrelio.sales.SalesService;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class ReportService {

    /**
     * Set once in the constructor and never reassigned; the service holds no other state, so every
     * report is computed afresh per call.
     */
    private final SaleRepository saleRepository;
    private final PurchaseRepository purchaseRepository;
    private final SalesService salesService;
    private final ExpenseService expenseService;
    private final ProductService productService;
    private final CustomerRepository customerRepository;
    private final SupplierRepository supplierRepository;
    private final CashBankTransactionRepository cashBankTransactionRepository;

    public ReportService(SaleRepository saleRepository,
                         PurchaseRepository purchaseRepository,
                         SalesService salesService,
                         ExpenseService expenseService,
                         ProductService productService,
                         CustomerRepository customerRepository,
                         SupplierRepository supplierRepository,
                         CashBankTransactionRepository cashBankTransactionRepository) {
        this.saleRepository = saleRepository;
        this.purchaseRepository = purchaseRepository;
        this.salesService = salesService;
        this.expenseService = expenseService;
        this.productService = productService;
        this.customerRepository = customerRepository;
        this.supplierRepository = supplierRepository;
        this.cashBankTransactionRepository = cashBankTransactionRepository;
    }

    /**
     * Each total is a reduce starting at ZERO, so a range with no sales still yields a report: an
     * empty list and all totals zero.
     */
    public SalesReport salesReport(LocalDate from, LocalDate to) {
        LocalDateTime start = from.atStartOfDay();
        // Midnight after the last day, so a range where from equals to still spans that whole day.
        LocalDateTime end = to.plusDays(1).atStartOfDay();

        // Fetch all matching sales once (with their items), leaving voided ones out; all
        // aggregations happen in memory.
        List<Sale> sales = saleRepository.findAllWithItemsBySaleDateBetweenOrderBySaleDateDesc(start, end)
                .stream().filter(s -> !s.isVoided()).toList();

        BigDecimal totalSales         = sales.stream().map(Sale::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalDiscount      = sales.stream().map(Sale::getDiscountTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Realised and expected profit come from two different Sale methods; profitAndLossReport
        // does not reuse either, taking its gross profit from SalesService instead.
        BigDecimal totalProfit        = sales.stream().map(Sale::totalProfit).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalExpectedProfit = sales.stream().map(Sale::expectedProfit).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalCashCollected = sales.stream().map(Sale::getAmountPaid).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalOutstanding   = sales.stream().map(Sale::getBalanceDue).reduce(BigDecimal.ZERO, BigDecimal::add);

        return new SalesReport(from, to, sales, totalSales, totalDiscount, totalProfit, totalExpectedProfit,
                totalCashCollected, totalOutstanding);
    }

    /**
     * page is zero-based, and PageRequest.of rejects a negative page or a size below one with
     * IllegalArgumentException.
     */
    public Page<Sale> getSalesPage(LocalDate from, LocalDate to, int page, int size) {
        LocalDateTime start = from.atStartOfDay();
        LocalDateTime end = to.plusDays(1).atStartOfDay();
        return saleRepository.findPagedBySaleDateBetween(start, end, PageRequest.of(page, size));
    }

    public ProfitAndLossReport profitAndLossReport(LocalDate from, LocalDate to) {
        BigDecimal revenue     = salesService.totalSalesBetween(from, to);
        BigDecimal grossProfit = salesService.expectedProfitBetween(from, to);
        // Cost of goods sold is backed out rather than fetched, e.g. revenue 1000 and gross profit
        // 300 give 700.
        BigDecimal costOfGoodsSold = revenue.subtract(grossProfit);
        BigDecimal totalExpenses   = expenseService.totalBetween(from, to);
        // Continuing the example, expenses of 120 leave 300 − 120 = 180; a loss shows as a
        // negative net profit.
        BigDecimal netProfit       = grossProfit.subtract(totalExpenses);
        return new ProfitAndLossReport(from, to, revenue, costOfGoodsSold, grossProfit, totalExpenses, netProfit);
    }

    /**
     * totalProducts is the list size and lowStockCount counts products whose isLowStock is true;
     * the stock value comes from a separate ProductService call, not from this list.
     */
    public StockReport stockReport() {
        List<Product> products = productService.findAll();
        BigDecimal totalStockValue = productService.totalInventoryValue();
        long lowStockCount = products.stream()
                .filter(Product::isLowStock)
                .count();
        return new StockReport(
                LocalDateTime.now(),
                products,
                totalStockValue,
                products.size(),
                lowStockCount
        );
    }

    /**
     * Same shape as salesReport: one fetch with items, then sums from ZERO, so an empty window
     * gives zero totals.
     */
    public PurchaseReport purchaseReport(LocalDate from, LocalDate to) {
        LocalDateTime start = from.atStartOfDay();
        LocalDateTime end = to.plusDays(1).atStartOfDay();

        // Loads the purchases together with their items.
        List<Purchase> purchases = purchaseRepository
                .findAllWithItemsByPurchaseDateBetweenOrderByPurchaseDateDesc(start, end);

        BigDecimal totalPurchases  = purchases.stream().map(Purchase::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalPaid       = purchases.stream().map(Purchase::getAmountPaid).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalBalanceDue = purchases.stream().map(Purchase::getBalanceDue).reduce(BigDecimal.ZERO, BigDecimal::add);

        return new PurchaseReport(from, to, purchases, totalPurchases, totalPaid, totalBalanceDue);
    }

    public Page<Purchase> getPurchasePage(LocalDate from, LocalDate to, int page, int size) {
        LocalDateTime start = from.atStartOfDay();
        LocalDateTime end   = to.plusDays(1).atStartOfDay();
        return purchaseRepository.findPagedByPurchaseDateBetween(start, end, PageRequest.of(page, size));
    }

    // ── Customer statement ────────────────────────────────────────────────────

    public CustomerStatement customerStatement(Long customerId, LocalDate from, LocalDate to) {
        // An unknown id fails with IllegalArgumentException before any sales or payments are
        // loaded.
        Customer customer = customerRepository.findById(customerId)
                .orElseThrow(() -> new IllegalArgumentException("Customer not found: " + customerId));

        // Charges: only sales with outstanding balance (fully paid and voided sales don't appear)
        List<Sale> creditSales = saleRepository.findByCustomerId(customerId).stream()
                .filter(s -> !s.isVoided() && s.getBalanceDue().compareTo(BigDecimal.ZERO) > 0)
                .toList();

        // Payments received from this customer
        List<CashBankTransaction> payments = cashBankTransactionRepository
                .findBySourceTypeAndSourceIdOrderByTransactionDateDesc("CUSTOMER_PAYMENT", customerId);

        // Build a unified event list
        List<RawEvent> events = new ArrayList<>();
        // Sales and payments are loaded for all time, not just the period, because buildStatement
        // needs earlier events to derive the opening balance; each sale becomes a charge of its
        // balance due with a zero payment.
        for (Sale sale : creditSales) {
            events.add(new RawEvent(sale.getSaleDate(), "Sale " + sale.getSaleNumber(),
                    sale.getBalanceDue(), BigDecimal.ZERO));
        }
        for (CashBankTransaction payment : payments) {
            events.add(new RawEvent(payment.getTransactionDate(),
                    paymentDescription(payment, "Payment received"),
                    BigDecimal.ZERO, payment.getAmount()));
        }

        // The lambda captures customer, from and to, and receives the three computed figures back
        // from buildStatement.
        return buildStatement(events, from, to,
            (opening, entries, closing) ->
                new CustomerStatement(customer, from, to, opening, entries, closing));
    }

    // ── Supplier statement ────────────────────────────────────────────────────

    public SupplierStatement supplierStatement(Long supplierId, LocalDate from, LocalDate to) {
        Supplier supplier = supplierRepository.findById(supplierId)
                .orElseThrow(() -> new IllegalArgumentException("Supplier not found: " + supplierId));

        // Charges: purchases with outstanding balance
        List<Purchase> creditPurchases = purchaseRepository.findBySupplierId(supplierId).stream()
                .filter(p -> p.getBalanceDue().compareTo(BigDecimal.ZERO) > 0)
                .toList();

        // Payments made to this supplier
        List<CashBankTransaction> payments = cashBankTransactionRepository
                .findBySourceTypeAndSourceIdOrderByTransactionDateDesc("SUPPLIER_PAYMENT", supplierId);

        List<RawEvent> events = new ArrayList<>();
        for (Purchase purchase : creditPurchases) {
            // Prefers the invoice number and falls back to the id, e.g. id 42 with no invoice
            // number reads "Purchase #42".
            String desc = "Purchase" + (purchase.getInvoiceNumber() != null
                    ? " " + purchase.getInvoiceNumber() : " #" + purchase.getId());
            events.add(new RawEvent(purchase.getPurchaseDate(), desc,
                    purchase.getBalanceDue(), BigDecimal.ZERO));
        }
        for (CashBankTransaction payment : payments) {
            events.add(new RawEvent(payment.getTransactionDate(),
                    paymentDescription(payment, "Payment made"),
                    BigDecimal.ZERO, payment.getAmount()));
        }

        return buildStatement(events, from, to,
            (opening, entries, closing) ->
                new SupplierStatement(supplier, from, to, opening, entries, closing));
    }

    // ── Shared helpers ────────────────────────────────────────────────────────

    private record RawEvent(LocalDateTime date, String description, BigDecimal charge, BigDecimal payment) {}

    /**
     * Lets one balance routine serve both statement types: each caller supplies how to wrap the
     * opening balance, entries and closing balance.
     */
    @FunctionalInterface
    private interface StatementFactory<T> {
        T build(BigDecimal openingBalance, List<StatementEntry> entries, BigDecimal closingBalance);
    }

    /**
     * Keeps one running balance over all events, where charges add and payments subtract. Example:
     * a charge of 100 and a payment of 40 before the period give an opening balance of 60. A
     * charge of 50 inside the period then becomes an entry with balance 110, which is also the
     * closing balance.
     */
    private <T> T buildStatement(List<RawEvent> events, LocalDate from, LocalDate to, StatementFactory<T> factory) {
        LocalDateTime periodStart = from.atStartOfDay();
        LocalDateTime periodEnd   = to.plusDays(1).atStartOfDay();

        // Sort events chronologically
        events.sort(Comparator.comparing(RawEvent::date));

        BigDecimal runningBalance = BigDecimal.ZERO;
        BigDecimal openingBalance = BigDecimal.ZERO;
        List<StatementEntry> entries = new ArrayList<>();

        for (RawEvent event : events) {
            runningBalance = runningBalance.add(event.charge()).subtract(event.payment());
            if (event.date().isBefore(periodStart)) {
                // Overwritten on each earlier event, so it ends as the balance after the last
                // pre-period event, or ZERO if there is none.
                openingBalance = runningBalance;
            } else if (event.date().isBefore(periodEnd)) {
                entries.add(new StatementEntry(event.date(), event.description(),
                        event.charge(), event.payment(), runningBalance));
            }
        }

        // With no in-period entries the closing balance equals the opening one; events after the
        // period still moved runningBalance but never reach this value.
        BigDecimal closingBalance = entries.isEmpty() ? openingBalance : entries.get(entries.size() - 1).runningBalance();
        return factory.build(openingBalance, entries, closingBalance);
    }

    /**
     * With a non-null description the result reads verb, a dash, then that description; with null
     * only the verb is used.
     */
    private String paymentDescription(CashBankTransaction payment, String verb) {
        return verb + (payment.getDescription() != null ? " - " + payment.getDescription() : "");
    }
}
