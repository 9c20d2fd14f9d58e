/*
 * Runs the standalone Spring context and checks ReportService figures, and the PDFs
 * ReportPdfService makes from them, against sales, purchases and expenses placed on one past day
 * chosen per test instance. The helpers create a product with 100 on hand and a sale that is moved
 * onto that day with direct SQL and then reloaded, so the day-bounded report queries see only this
 * test's records. Expected totals are worked from the line quantities and prices and cross-checked
 * against the sum of each Sale's own total and expected profit. The last two tests show a voided
 * sale dropping out of the profit and loss report, the sales report and the customer statement.
 */
package com.ixrelio.report;

import com.ixrelio.EbosApplication;
import com.ixrelio.cashbank.CashBankTransaction.AccountType;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.expense.Expense;
import com.ixrelio.expense.ExpenseService;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.purchase.Purchase;
import com.ixrelio.purchase.PurchaseService;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleRepository;
import com.ixrelio.sales.SalesService;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Function;

import static org.assertj.core.api.Assertions.assertThat;

/** Reports over a day of their own in the past, so other tests' data stay out of the figures. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class ReportServiceTest {

    @Autowired ReportService reportService;
    @Autowired ReportPdfService reportPdfService;
    @Autowired ProductService productService;
    @Autowired CustomerService customerService;
    @Autowired SupplierService supplierService;
    @Autowired SalesService salesService;
    @Autowired SaleRepository saleRepository;
    @Autowired PurchaseService purchaseService;
    @Autowired ExpenseService expenseService;
    @Autowired JdbcTemplate jdbc;

    /**
     * Days from 1960-01-01 by the remainder of System.nanoTime modulo 20000, which floorMod keeps
     * between 0 and 19999; a remainder of 365 gives 1960-12-31, since 1960 has 366 days.
     */
    private final LocalDate day = LocalDate.of(1960, 1, 1).plusDays(Math.floorMod(System.nanoTime(), 20000));

    /**
     * Starts with 100 on hand, enough stock for every sale these tests make.
     */
    private Product product(String price, String cost) {
        Product p = new Product();
        p.setName("Report item " + System.nanoTime());
        p.setCode("RI" + System.nanoTime());
        p.setUnitOfMeasure("pcs");
        p.setBuyingPrice(new BigDecimal(cost));
        p.setSellingPrice(new BigDecimal(price));
        p.setQuantityOnHand(new BigDecimal("100"));
        return productService.save(p);
    }

    private Sale sale(Long customerId, Sale.SaleType type, String paid, List<SalesService.SaleLineRequest> lines) {
        // The sale is recorded with the current date, then moved onto the test's day at 10:00 so
        // it falls inside the report range.
        Sale s = salesService.createSale(customerId, type, lines, new BigDecimal(paid), AccountType.CASH, "report test", false, null, null);
        jdbc.update("update sales set sale_date = ? where id = ?", day.atTime(10, 0), s.getId());
        // Reloaded with its items so the returned Sale carries the new date and the lines its
        // total and expected profit come from.
        return saleRepository.findByIdWithItems(s.getId()).orElseThrow();
    }

    /**
     * Adds up one BigDecimal per sale, starting from zero, so an empty list sums to 0.
     */
    private static BigDecimal sum(List<Sale> sales, Function<Sale, BigDecimal> f) {
        return sales.stream().map(f).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Test
    void salesProfitAndLossStockPurchasesAndStatementsAddUpTheDaysRecordsAndExportAsPdf() {
        Product a = product("100", "60");
        Product b = product("30", "20");
        Customer customer = new Customer();
        customer.setName("Statement customer " + System.nanoTime());
        customer = customerService.save(customer);
        // Credit 3 x 100 + 2 x 30 = 360 with 150 paid, credit 4 x 30 = 120 with nothing paid, cash
        // 1 x 100 paid in full: 580 in all, 250 collected and 330 still owed.
        List<Sale> sales = List.of(
                sale(customer.getId(), Sale.SaleType.CREDIT, "150", List.of(
                        new SalesService.SaleLineRequest(a.getId(), 3, null), new SalesService.SaleLineRequest(b.getId(), 2, null))),
                sale(customer.getId(), Sale.SaleType.CREDIT, "0", List.of(new SalesService.SaleLineRequest(b.getId(), 4, null))),
                sale(null, Sale.SaleType.CASH, "100", List.of(new SalesService.SaleLineRequest(a.getId(), 1, null))));
        Expense rent = new Expense();
        rent.setCategory("Rent");
        rent.setAmount(new BigDecimal("35"));
        rent.setExpenseDate(day);
        rent.setPaymentMethod(Expense.PaymentMethod.CASH);
        expenseService.save(rent);

        SalesReport report = reportService.salesReport(day, day);
        assertThat(report.sales()).hasSize(3);
        assertThat(report.totalSales()).isEqualByComparingTo("580").isEqualByComparingTo(sum(sales, Sale::getTotal));
        assertThat(report.totalCashCollected()).isEqualByComparingTo("250");
        assertThat(report.totalOutstanding()).isEqualByComparingTo("330");
        assertThat(report.totalExpectedProfit()).isEqualByComparingTo(sum(sales, Sale::expectedProfit));
        // A page size of 2 still reports all 3 matching sales as its total element count.
        assertThat(reportService.getSalesPage(day, day, 0, 2).getTotalElements()).isEqualTo(3);

        ProfitAndLossReport pl = reportService.profitAndLossReport(day, day);
        assertThat(pl.revenue()).isEqualByComparingTo("580");
        assertThat(pl.grossProfit()).isEqualByComparingTo(sum(sales, Sale::expectedProfit));
        // Cost of goods sold is whatever revenue is left after gross profit.
        assertThat(pl.costOfGoodsSold()).isEqualByComparingTo(pl.revenue().subtract(pl.grossProfit()));
        assertThat(pl.totalExpenses()).isEqualByComparingTo("35");
        assertThat(pl.netProfit()).isEqualByComparingTo(pl.grossProfit().subtract(new BigDecimal("35")));

        // The payment is dated today, after the test's day, so which statement contains it depends
        // on the start date.
        customerService.recordPayment(customer.getId(), new BigDecimal("50"));
        // From the day before, the statement opens at 0, lists the two credit sales and the
        // payment, and closes at 330 - 50 = 280.
        CustomerStatement whole = reportService.customerStatement(customer.getId(), day.minusDays(1), LocalDate.now());
        assertThat(whole.openingBalance()).isEqualByComparingTo("0");
        assertThat(whole.entries()).hasSize(3);
        assertThat(whole.closingBalance()).isEqualByComparingTo("280");
        // Starting after the day, both credit sales fall into the opening balance of 330, leaving
        // the payment as the only entry.
        CustomerStatement later = reportService.customerStatement(customer.getId(), day.plusDays(1), LocalDate.now());
        assertThat(later.openingBalance()).isEqualByComparingTo("330");
        assertThat(later.entries()).singleElement().satisfies(e -> assertThat(e.payment()).isEqualByComparingTo("50"));

        Supplier supplier = new Supplier();
        supplier.setName("Statement supplier " + System.nanoTime());
        supplier = supplierService.save(supplier);
        // Two purchases of 10 units at 20, worth 200 each, one paid 100 and one unpaid: 400
        // purchased, 100 paid, 300 due.
        for (String paid : List.of("100", "0")) {
            Purchase p = purchaseService.createPurchase(supplier.getId(), "INV-" + System.nanoTime(),
                    List.of(new PurchaseService.PurchaseLineRequest(b.getId(), new BigDecimal("10"), new BigDecimal("20"))),
                    new BigDecimal(paid), false, null);
            // Moved onto the test's day at 09:00, as the sales are, so the purchase report for
            // that day includes them.
            jdbc.update("update purchases set purchase_date = ? where id = ?", day.atTime(9, 0), p.getId());
        }
        PurchaseReport purchases = reportService.purchaseReport(day, day);
        assertThat(purchases.purchases()).hasSize(2);
        assertThat(purchases.totalPurchases()).isEqualByComparingTo("400");
        assertThat(purchases.totalPaid()).isEqualByComparingTo("100");
        assertThat(purchases.totalBalanceDue()).isEqualByComparingTo("300");
        supplierService.recordPayment(supplier.getId(), new BigDecimal("120"));
        // The two purchases plus the 120 payment are three entries, closing at 300 - 120 = 180.
        SupplierStatement owed = reportService.supplierStatement(supplier.getId(), day, LocalDate.now());
        assertThat(owed.entries()).hasSize(3);
        assertThat(owed.closingBalance()).isEqualByComparingTo("180");

        StockReport stock = reportService.stockReport();
        // The stock report takes no dates, so only membership of this test's products is checked,
        // not its totals.
        assertThat(stock.products()).extracting(Product::getId).contains(a.getId(), b.getId());

        // Each of the six reports is rendered to a non-empty file with a .pdf name.
        for (File pdf : List.of(reportPdfService.generateSalesReportPdf(report), reportPdfService.generateProfitAndLossPdf(pl),
                reportPdfService.generateStockReportPdf(stock), reportPdfService.generatePurchaseReportPdf(purchases),
                reportPdfService.generateCustomerStatementPdf(whole), reportPdfService.generateSupplierStatementPdf(owed))) {
            assertThat(pdf).exists().isNotEmpty();
            assertThat(pdf.getName()).endsWith(".pdf");
        }
    }

    @Test
    void aVoidedSaleLeavesTheProfitAndLossRevenueAndCostOfGoods() {
        Product a = product("100", "60");
        sale(null, Sale.SaleType.CASH, "100", List.of(new SalesService.SaleLineRequest(a.getId(), 1, null)));
        // The second sale, 2 x 100 = 200, is voided, leaving 100 of revenue and 1 x 60 of cost of
        // goods.
        Sale voided = sale(null, Sale.SaleType.CASH, "200", List.of(new SalesService.SaleLineRequest(a.getId(), 2, null)));
        salesService.voidSale(voided.getId(), "entered twice");

        ProfitAndLossReport pl = reportService.profitAndLossReport(day, day);
        assertThat(pl.revenue()).isEqualByComparingTo("100");
        assertThat(pl.costOfGoodsSold()).isEqualByComparingTo("60");
    }

    @Test
    void aVoidedSaleLeavesTheSalesReportAndTheCustomerStatement() {
        Product a = product("100", "60");
        Customer customer = new Customer();
        customer.setName("Voided sale customer " + System.nanoTime());
        customer = customerService.save(customer);
        sale(null, Sale.SaleType.CASH, "100", List.of(new SalesService.SaleLineRequest(a.getId(), 1, null)));
        // A credit sale of 2 x 100 with 50 paid would leave the customer owing 150; once it is
        // voided the totals come only from the cash sale and the customer's statement closes at 0.
        Sale voided = sale(customer.getId(), Sale.SaleType.CREDIT, "50", List.of(new SalesService.SaleLineRequest(a.getId(), 2, null)));
        salesService.voidSale(voided.getId(), "entered twice");

        SalesReport report = reportService.salesReport(day, day);
        assertThat(report.totalSales()).isEqualByComparingTo("100");
        assertThat(report.totalCashCollected()).isEqualByComparingTo("100");
        assertThat(report.totalOutstanding()).isEqualByComparingTo("0");
        assertThat(reportService.customerStatement(customer.getId(), day, day).closingBalance()).isEqualByComparingTo("0");
    }
}
