/*
 * Spring Boot tests of BusinessIntelligenceService. Seeded sales, purchases and bundle sales are
 * moved by SQL onto a day chosen at random in the past. The tests create products, a customer,
 * credit sales, a bundle and purchases, then check each report's totals, counts and ordering for
 * that day and the next. Product names, brands, categories and customers carry a nanoTime tag, and
 * results are filtered to the seeded ids. The second test voids one of two sales and checks that
 * the summary, product and brand figures leave it out.
 */
package com.ixrelio.intelligence;

import com.ixrelio.EbosApplication;
import com.ixrelio.bundle.BundleService;
import com.ixrelio.bundle.ProductBundle;
import com.ixrelio.cashbank.CashBankTransaction.AccountType;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.intelligence.BusinessIntelligenceService.*;
import com.ixrelio.product.CategoryService;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.purchase.Purchase;
import com.ixrelio.purchase.PurchaseService;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleItem;
import com.ixrelio.sales.SaleRepository;
import com.ixrelio.sales.SalesService;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Function;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Business intelligence over two days of their own in the past, so other tests' data stay out of the figures. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class BusinessIntelligenceTest {

    @Autowired BusinessIntelligenceService bi;
    @Autowired ProductService productService;
    @Autowired CategoryService categoryService;
    @Autowired CustomerService customerService;
    @Autowired SupplierService supplierService;
    @Autowired SalesService salesService;
    @Autowired SaleRepository saleRepository;
    @Autowired PurchaseService purchaseService;
    @Autowired BundleService bundleService;
    @Autowired JdbcTemplate jdbc;

    /**
     * 1960-01-01 plus 0 to 19,999 days, which falls between 1960 and late 2014. floorMod keeps the
     * offset non-negative even if nanoTime is negative.
     */
    private final LocalDate day = LocalDate.of(1960, 1, 1).plusDays(Math.floorMod(System.nanoTime(), 20000));
    private final String tag = String.valueOf(System.nanoTime());

    /**
     * Creates a product with a unique name and code. When a category name is given, a new category
     * is created for it.
     */
    private Product product(String price, String cost, String brand, String category, String stock) {
        Product p = new Product();
        p.setName("BI item " + System.nanoTime());
        p.setCode("BI" + System.nanoTime());
        p.setUnitOfMeasure("pcs");
        p.setBuyingPrice(new BigDecimal(cost));
        p.setSellingPrice(new BigDecimal(price));
        p.setQuantityOnHand(new BigDecimal(stock));
        p.setBrand(brand);
        if (category != null) p.setCategory(categoryService.createCategory(category, null));
        return productService.save(p);
    }

    /**
     * Records a credit sale with nothing paid, moves its sale_date to 11:00 on the given date with
     * SQL, and reloads it with its items, so getItems and expectedProfit can be read afterwards.
     */
    private Sale sale(Long customerId, LocalDate date, SalesService.SaleLineRequest... lines) {
        Sale s = salesService.createSale(customerId, Sale.SaleType.CREDIT, List.of(lines), BigDecimal.ZERO,
                AccountType.CASH, "bi test", false, null, null);
        jdbc.update("update sales set sale_date = ? where id = ?", date.atTime(11, 0), s.getId());
        return saleRepository.findByIdWithItems(s.getId()).orElseThrow();
    }

    private static BigDecimal sum(List<Sale> sales, Function<Sale, BigDecimal> f) {
        return sales.stream().map(f).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Test
    void everyTabAddsUpTheSalesOfItsRangeEvenWhenASaleHasSeveralItems() {
        // Tea sells at 100 (cost 60) and is the only product with a brand and a category. Cup
        // sells at 30 (cost 20). Unsold is never sold.
        Product tea = product("100", "60", "Brand" + tag, "Drinks" + tag, "50");
        Product cup = product("30", "20", null, null, "50");
        Product unsold = product("10", "7", null, null, "5");
        Customer c = new Customer();
        c.setName("Ranked customer " + tag);
        Customer customer = customerService.save(c);
        // First day: 3 tea + 2 cup = 360, and 4 cup = 120, giving 480. Second day: 1 tea = 100.
        // That is 580 in total over three sales.
        List<Sale> sales = List.of(
                sale(customer.getId(), day, new SalesService.SaleLineRequest(tea.getId(), 3, null),
                        new SalesService.SaleLineRequest(cup.getId(), 2, null)),
                sale(customer.getId(), day, new SalesService.SaleLineRequest(cup.getId(), 4, null)),
                sale(customer.getId(), day.plusDays(1), new SalesService.SaleLineRequest(tea.getId(), 1, null)));
        LocalDate to = day.plusDays(1);

        assertThat(bi.customerRankings(day, to)).filteredOn(r -> r.customerId().equals(customer.getId()))
                .singleElement().satisfies(r -> {
                    assertThat(r.saleCount()).isEqualTo(3);
                    assertThat(r.totalSales()).isEqualByComparingTo("580");
                    assertThat(r.totalProfit()).isEqualByComparingTo(sum(sales, Sale::expectedProfit));
                });

        // A two-day range with two days projected. The projection starts the day after the range
        // ends.
        BusinessProjection projection = bi.projectBusiness(day, to, 2);
        assertThat(projection.historical()).extracting(DailyPerformance::sales)
                .usingElementComparator(BigDecimal::compareTo)
                .containsExactly(new BigDecimal("480"), new BigDecimal("100"));
        assertThat(projection.historical().get(0).profit()).isEqualByComparingTo(sum(sales.subList(0, 2), Sale::expectedProfit));
        assertThat(projection.projected()).hasSize(2);
        assertThat(projection.projected().get(0).date()).isEqualTo(to.plusDays(1));
        // A one-day range is refused, since projecting needs at least two days of history.
        assertThatThrownBy(() -> bi.projectBusiness(day, day, 2)).hasMessage("Need at least 2 days of data to project.");

        BigDecimal teaProfit = sales.stream().flatMap(s -> s.getItems().stream())
                .filter(i -> i.getProduct().getId().equals(tea.getId())).map(SaleItem::getProfit)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Filtered to tea: 300 + 100 = 400 over two sales. Each sale that holds tea counts once,
        // whatever its other lines.
        SalesProfitSummary teaOnly = bi.getSalesProfitSummary(day, to, "Product", tea.getId().toString());
        assertThat(teaOnly.totalSales()).isEqualByComparingTo("400");
        assertThat(teaOnly.saleCount()).isEqualTo(2);
        assertThat(teaOnly.totalProfit()).isEqualByComparingTo(teaProfit);
        // The filter value uses a lowercase "brand" while the product's brand is "Brand"+tag, so a
        // match means the brand filter ignores case. Only tea's share counts: 300, then 100.
        assertThat(bi.getDailySummary(day, to, "Brand", "brand" + tag)).extracting(DailySummary::sales)
                .usingElementComparator(BigDecimal::compareTo)
                .containsExactly(new BigDecimal("300"), new BigDecimal("100"));

        // Cup sold 6 units but earned less revenue (180) than tea's 4 units (400), so cup coming
        // first shows that ranking is by units. The unsold product is absent.
        assertThat(bi.bestSellingProducts(day, to, 10)).extracting(p -> p.product().getId()).containsExactly(cup.getId(), tea.getId());
        assertThat(bi.productPerformance(day, to)).filteredOn(p -> p.product().getId().equals(cup.getId()))
                .singleElement().satisfies(p -> {
                    assertThat(p.unitsSold()).isEqualByComparingTo("6");
                    assertThat(p.revenue()).isEqualByComparingTo("180");
                });
        // Only tea has this brand, so the brand's revenue equals tea's 400.
        assertThat(bi.profitByBrand(day, to)).filteredOn(g -> g.groupName().equals("Brand" + tag))
                .singleElement().satisfies(g -> assertThat(g.revenue()).isEqualByComparingTo("400"));
        // Category units come only from tea: 3 + 1 = 4.
        assertThat(bi.profitByCategory(day, to)).filteredOn(g -> g.groupName().equals("Drinks" + tag))
                .singleElement().satisfies(g -> assertThat(g.unitsSold()).isEqualByComparingTo("4"));

        // The unsold product has 5 in stock at a cost of 7 each, so its stock value is 35, taken
        // at buying price.
        assertThat(bi.deadStock(30)).filteredOn(d -> d.product().getId().equals(unsold.getId()))
                .singleElement().satisfies(d -> {
                    assertThat(d.neverSold()).isTrue();
                    assertThat(d.stockValue()).isEqualByComparingTo("35");
                });

        ProductBundle bundle = new ProductBundle();
        bundle.setName("Tea set " + tag);
        bundle.setCode("TS" + tag);
        bundle.setFixedPrice(new BigDecimal("150"));
        bundle = bundleService.create(bundle, List.of(new BundleService.ComponentRequest(tea.getId(), BigDecimal.ONE, "pcs", false, null)));
        // Two bundles, then one bundle, are tied to existing sale ids. The expected profit of 150
        // is (300 − 200) + (150 − 100), and the revenue is 300 + 150 = 450.
        bundleService.recordBundleSale(bundle.getId(), 2, sales.get(0).getId(), "S1", day.atTime(11, 0), new BigDecimal("300"), new BigDecimal("200"));
        bundleService.recordBundleSale(bundle.getId(), 1, sales.get(2).getId(), "S3", to.atTime(11, 0), new BigDecimal("150"), new BigDecimal("100"));
        Long bundleId = bundle.getId();
        assertThat(bi.bestSellingBundles(day, to, 10)).filteredOn(b -> b.bundle().getId().equals(bundleId))
                .singleElement().satisfies(b -> {
                    assertThat(b.bundlesSold()).isEqualTo(3);
                    assertThat(b.revenue()).isEqualByComparingTo("450");
                    assertThat(b.profit()).isEqualByComparingTo("150");
                });

        Supplier supplier = new Supplier();
        supplier.setName("Ranked supplier " + tag);
        Long supplierId = supplierService.save(supplier).getId();
        // Two purchases of 5 cups at 20 each, 100 apiece, both moved to 09:00 on the first day, so
        // the supplier totals 200 over two purchases.
        for (int i = 0; i < 2; i++) {
            Purchase p = purchaseService.createPurchase(supplierId, "BI-" + System.nanoTime(),
                    List.of(new PurchaseService.PurchaseLineRequest(cup.getId(), new BigDecimal("5"), new BigDecimal("20"))),
                    BigDecimal.ZERO, false, null);
            jdbc.update("update purchases set purchase_date = ? where id = ?", day.atTime(9, 0), p.getId());
        }
        assertThat(bi.supplierRankings(day, to)).filteredOn(r -> r.supplierId().equals(supplierId))
                .singleElement().satisfies(r -> {
                    assertThat(r.purchaseCount()).isEqualTo(2);
                    assertThat(r.totalPurchased()).isEqualByComparingTo("200");
                });

        // The snapshot covers the whole business and not the range, so it is only checked to add
        // up: assets are the sum of their parts, and net value is assets minus supplier debts and
        // loans.
        BusinessValueSnapshot v = bi.businessValueSnapshot();
        assertThat(v.totalAssets()).isEqualByComparingTo(v.stockValue().add(v.cashBalance()).add(v.bankBalance())
                .add(v.mobileMoneyBalance()).add(v.customerDebtsOwed()).add(v.fixedAssetsValue()));
        assertThat(v.netBusinessValue()).isEqualByComparingTo(v.totalAssets().subtract(v.supplierDebtsOwed()).subtract(v.loanLiabilitiesOwed()));

    }

    @Test
    void aVoidedSaleLeavesTheSummaryProductAndBrandFigures() {
        // Tea is given the same tagged brand but no category. Because of the tag, only this test's
        // sales fall under the brand.
        Product tea = product("100", "60", "Brand" + tag, null, "50");
        Customer c = new Customer();
        c.setName("Voided sale customer " + tag);
        Long customerId = customerService.save(c).getId();
        sale(customerId, day, new SalesService.SaleLineRequest(tea.getId(), 1, null));
        // Two tea are sold and then voided. Only the first sale's single tea should remain: 100 in
        // sales and 1 unit.
        Sale voided = sale(customerId, day, new SalesService.SaleLineRequest(tea.getId(), 2, null));
        salesService.voidSale(voided.getId(), "entered twice");

        assertThat(bi.getSalesProfitSummary(day, day, "Product", tea.getId().toString()).totalSales()).isEqualByComparingTo("100");
        assertThat(bi.productPerformance(day, day)).filteredOn(p -> p.product().getId().equals(tea.getId()))
                .singleElement().satisfies(p -> assertThat(p.unitsSold()).isEqualByComparingTo("1"));
        assertThat(bi.profitByBrand(day, day)).filteredOn(g -> g.groupName().equals("Brand" + tag))
                .singleElement().satisfies(g -> assertThat(g.revenue()).isEqualByComparingTo("100"));
    }
}
