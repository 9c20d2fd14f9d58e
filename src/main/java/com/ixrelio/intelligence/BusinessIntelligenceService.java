/*
 * Computes read-only reports from repository and service queries, folding the rows in memory. The
 * reports cover product, category, brand and bundle profitability, dead stock, a net-worth
 * snapshot, a linear sales projection, customer and supplier rankings, and filtered sales
 * summaries. Most date-range methods turn a LocalDate pair into a window from midnight of from to
 * midnight after to. They then sum per key into a LinkedHashMap, so results keep first-seen order
 * before any sort. Small mutable accumulator classes live only inside one call, and public records
 * carry results out. Beyond its injected collaborators the service holds no state, so calls are
 * independent and may come in any order.
 */
package com.ixrelio.intelligence;

import com.ixrelio.asset.AssetService;
import com.ixrelio.bundle.BundleSaleRecord;
import com.ixrelio.bundle.BundleSaleRecordRepository;
import com.ixrelio.bundle.ProductBundle;
import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.expense.ExpenseService;
import com.ixrelio.inventory.StockMovementRepository;
import com.ixrelio.loan.LoanService;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.purchase.PurchaseRepository;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleItem;
import com.ixrelio.sales.SaleRepository;
import com.ixrelio.supplier.SupplierService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Read-only business intelligence built on direct repository/service queries.
 */
@Service
public class BusinessIntelligenceService {

    /**
     * Collaborators supplied once through the constructor; every report is recomputed from these
     * on each call.
     */
    private final SaleRepository saleRepository;
    private final ProductService productService;
    private final StockMovementRepository stockMovementRepository;
    private final CashBankService cashBankService;
    private final CustomerService customerService;
    private final SupplierService supplierService;
    private final LoanService loanService;
    private final BundleSaleRecordRepository bundleSaleRecordRepository;
    private final PurchaseRepository purchaseRepository;
    private final ExpenseService expenseService;
    private final AssetService assetService;

    /**
     * Single constructor, so Spring uses it for injection; all eleven collaborators are needed to
     * build the service.
     */
    public BusinessIntelligenceService(SaleRepository saleRepository,
                                       ProductService productService,
                                       StockMovementRepository stockMovementRepository,
                                       CashBankService cashBankService,
                                       CustomerService customerService,
                                       SupplierService supplierService,
                                       LoanService loanService,
                                       BundleSaleRecordRepository bundleSaleRecordRepository,
                                       PurchaseRepository purchaseRepository,
                                       ExpenseService expenseService,
                                       AssetService assetService) {
        this.saleRepository = saleRepository;
        this.productService = productService;
        this.stockMovementRepository = stockMovementRepository;
        this.cashBankService = cashBankService;
        this.customerService = customerService;
        this.supplierService = supplierService;
        this.loanService = loanService;
        this.bundleSaleRecordRepository = bundleSaleRecordRepository;
        this.purchaseRepository = purchaseRepository;
        this.expenseService = expenseService;
        this.assetService = assetService;
    }

    // ------------------------------------------------------------------
    // Value objects
    // ------------------------------------------------------------------

    public record ProductPerformance(
            Product product,
            BigDecimal unitsSold,
            BigDecimal revenue,
            BigDecimal profit) {

        /**
         * Profit as a percentage of revenue, rounded half-up to one decimal; zero revenue returns
         * 0 instead of dividing by zero. For example profit 1 on revenue 3 gives 100/3 = 33.333,
         * reported as 33.3.
         */
        public BigDecimal marginPercent() {
            if (revenue.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
            return profit.multiply(BigDecimal.valueOf(100))
                    .divide(revenue, 1, RoundingMode.HALF_UP);
        }
    }

    /**
     * Totals for one category or brand label as produced by groupBy.
     */
    public record GroupProfit(
            String groupName,
            BigDecimal unitsSold,
            BigDecimal revenue,
            BigDecimal profit) {

        /**
         * Same margin rule as ProductPerformance: profit 25 on revenue 200 gives 2500/200 = 12.5,
         * and zero revenue yields 0.
         */
        public BigDecimal marginPercent() {
            if (revenue.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
            return profit.multiply(BigDecimal.valueOf(100))
                    .divide(revenue, 1, RoundingMode.HALF_UP);
        }
    }

    /**
     * One product with stock on hand that deadStock judged unsold; daysSinceLastSale is -1 exactly
     * when lastSaleDate is null.
     */
    public record DeadStockItem(
            Product product,
            LocalDateTime lastSaleDate,
            long daysSinceLastSale,
            BigDecimal stockValue) {

        /**
         * True for products with no sale movement at all, the same case in which deadStock stores
         * -1 days.
         */
        public boolean neverSold() {
            return lastSaleDate == null;
        }
    }

    /**
     * Totals from businessValueSnapshot; totalAssets, totalLiabilities and netBusinessValue are
     * derived from the other eight fields rather than queried.
     */
    public record BusinessValueSnapshot(
            BigDecimal stockValue,
            BigDecimal cashBalance,
            BigDecimal bankBalance,
            BigDecimal mobileMoneyBalance,
            BigDecimal customerDebtsOwed,
            BigDecimal fixedAssetsValue,
            BigDecimal supplierDebtsOwed,
            BigDecimal loanLiabilitiesOwed,
            BigDecimal totalAssets,
            BigDecimal totalLiabilities,
            BigDecimal netBusinessValue) {
    }

    public record BundlePerformance(
            ProductBundle bundle,
            int bundlesSold,
            BigDecimal revenue,
            BigDecimal profit) {
        /**
         * Margin on bundle revenue at one decimal, half-up, with 0 for zero revenue, matching the
         * product and group records.
         */
        public BigDecimal marginPercent() {
            if (revenue.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
            return profit.multiply(BigDecimal.valueOf(100))
                    .divide(revenue, 1, RoundingMode.HALF_UP);
        }
    }

    /**
     * One day's totals, used both for fitted history and for projected days in BusinessProjection.
     */
    public record DailyPerformance(LocalDate date, BigDecimal sales, BigDecimal profit) {}

    /**
     * Historical holds the query rows in date order, projected holds one entry per day after the
     * last historical date, and the averages cover historical days only, rounded to whole units.
     */
    public record BusinessProjection(
            List<DailyPerformance> historical,
            List<DailyPerformance> projected,
            BigDecimal totalProjectedSales,
            BigDecimal totalProjectedProfit,
            BigDecimal avgDailySales,
            BigDecimal avgDailyProfit,
            int projectionDays) {
    }

    /** Customer ranking with profit data. */
    public record CustomerRanking(Long customerId, String name, String phone, String email,
                                   BigDecimal totalSales, BigDecimal totalProfit, int saleCount) {}

    /** Supplier ranking with total purchased and purchase count. */
    public record SupplierRanking(Long supplierId, String name, String phone, String email,
                                   BigDecimal totalPurchased, int purchaseCount) {}

    // ------------------------------------------------------------------
    // Product performance
    // ------------------------------------------------------------------

    /** Aggregates units, revenue and profit per product over a date range. */
    public List<ProductPerformance> productPerformance(LocalDate from, LocalDate to) {
        // Keyed by product id so every sale line of a product lands in one accumulator;
        // LinkedHashMap keeps first-appearance order, and since sales arrive newest first,
        // products from the latest sale come first.
        Map<Long, ProductAccumulator> byProduct = new LinkedHashMap<>();

        for (Sale sale : salesInRange(from, to)) {
            for (SaleItem item : sale.getItems()) {
                Product product = item.getProduct();
                // The first line for a product creates its accumulator holding that line's Product
                // instance; later lines only add to the sums.
                ProductAccumulator acc = byProduct.computeIfAbsent(
                        product.getId(), id -> new ProductAccumulator(product));
                // Quantities, final prices and profits are summed as stored on each line, so
                // negative line values lower the totals.
                acc.units = acc.units.add(item.getQuantity());
                acc.revenue = acc.revenue.add(item.getFinalPrice());
                acc.profit = acc.profit.add(item.getProfit());
            }
        }

        // Returned unsorted; the ranking methods apply their own comparator to this list.
        return byProduct.values().stream()
                .map(acc -> new ProductPerformance(acc.product, acc.units, acc.revenue, acc.profit))
                .toList();
    }

    /**
     * Ranks by total profit, highest first; BigDecimal comparison ignores scale, and ties keep
     * productPerformance order because sorting a list stream is stable. A limit of 0 gives an
     * empty list, and a negative limit makes Stream.limit throw IllegalArgumentException.
     */
    public List<ProductPerformance> mostProfitableProducts(LocalDate from, LocalDate to, int limit) {
        return productPerformance(from, to).stream()
                .sorted(Comparator.comparing(ProductPerformance::profit).reversed())
                .limit(limit)
                .toList();
    }

    /**
     * Ranks by units sold, highest first, with the same tie and limit rules as
     * mostProfitableProducts.
     */
    public List<ProductPerformance> bestSellingProducts(LocalDate from, LocalDate to, int limit) {
        return productPerformance(from, to).stream()
                .sorted(Comparator.comparing(ProductPerformance::unitsSold).reversed())
                .limit(limit)
                .toList();
    }

    /**
     * Slowest-moving products: those with sales in the range, ordered by fewest units sold.
     */
    public List<ProductPerformance> slowestMovingProducts(LocalDate from, LocalDate to, int limit) {
        // Only products with at least one sale line in the range are present at all, and this
        // filter also drops those whose summed units are zero or below.
        return productPerformance(from, to).stream()
                .filter(p -> p.unitsSold().compareTo(BigDecimal.ZERO) > 0)
                .sorted(Comparator.comparing(ProductPerformance::unitsSold))
                .limit(limit)
                .toList();
    }

    // ------------------------------------------------------------------
    // Dead stock
    // ------------------------------------------------------------------

    /**
     * Items with stock still on hand that haven't sold in at least {@code thresholdDays}.
     */
    public List<DeadStockItem> deadStock(int thresholdDays) {
        // Each row is read as product id at index 0 and last sale time at index 1;
        // Collectors.toMap expects one row per id and throws IllegalStateException if an id
        // repeats.
        Map<Long, LocalDateTime> lastSaleByProduct = stockMovementRepository.lastSoldDatePerProduct().stream()
                .collect(Collectors.toMap(row -> (Long) row[0], row -> (LocalDateTime) row[1]));

        // A product counts as dead if its last sale is strictly before this instant; with
        // thresholdDays 30, a sale 31 days ago qualifies and one 29 days ago does not.
        LocalDateTime cutoff = LocalDateTime.now().minusDays(thresholdDays);
        List<DeadStockItem> results = new ArrayList<>();

        for (Product product : productService.findAll()) {
            // Products with no quantity, or with zero or negative quantity, are skipped because no
            // stock value is tied up in them.
            if (product.getQuantityOnHand() == null
                    || product.getQuantityOnHand().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            LocalDateTime lastSale = lastSaleByProduct.get(product.getId());
            // A product with no recorded sale is always dead, whatever the threshold.
            boolean isDead = lastSale == null || lastSale.isBefore(cutoff);
            if (!isDead) {
                continue;
            }
            // Whole days from the last sale to now, truncated, so a sale 31.5 days ago reports 31;
            // never-sold products get -1, which neverSold reports as true.
            long days = lastSale == null
                    ? -1L
                    : ChronoUnit.DAYS.between(lastSale, LocalDateTime.now());
            results.add(new DeadStockItem(product, lastSale, days, product.stockValue()));
        }

        // Largest stock value first, so the most capital tied up heads the list.
        results.sort(Comparator.comparing(DeadStockItem::stockValue).reversed());
        return results;
    }

    /** Total value tied up in dead stock for the given threshold. */
    public BigDecimal totalDeadStockValue(int thresholdDays) {
        // Recomputes the full dead-stock list and sums stockValue; an empty list gives zero.
        return deadStock(thresholdDays).stream()
                .map(DeadStockItem::stockValue)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    // ------------------------------------------------------------------
    // Category / brand profitability
    // ------------------------------------------------------------------

    public List<GroupProfit> profitByCategory(LocalDate from, LocalDate to) {
        // Products without a category fall under Uncategorized, and categories that share a name
        // are merged into one group.
        return groupBy(from, to, p -> p.getCategory() != null
                ? p.getCategory().getName() : "Uncategorized");
    }

    public List<GroupProfit> profitByBrand(LocalDate from, LocalDate to) {
        // Null or blank brands are grouped as Unbranded; brand strings are keyed exactly, so
        // spellings differing only in case form separate groups.
        return groupBy(from, to, p -> p.getBrand() != null && !p.getBrand().isBlank()
                ? p.getBrand() : "Unbranded");
    }

    /**
     * Shared by the category and brand reports: keyFn maps each sold product to a group label, and
     * lines are summed per label over the sales that salesInRange returns.
     */
    private List<GroupProfit> groupBy(LocalDate from, LocalDate to,
                                      Function<Product, String> keyFn) {
        Map<String, GroupAccumulator> byGroup = new LinkedHashMap<>();

        for (Sale sale : salesInRange(from, to)) {
            for (SaleItem item : sale.getItems()) {
                String key = keyFn.apply(item.getProduct());
                // GroupAccumulator::new receives the key as its name, so the label in the result
                // is exactly the key.
                GroupAccumulator acc = byGroup.computeIfAbsent(key, GroupAccumulator::new);
                acc.units = acc.units.add(item.getQuantity());
                acc.revenue = acc.revenue.add(item.getFinalPrice());
                acc.profit = acc.profit.add(item.getProfit());
            }
        }

        // Ordered by total profit, highest first, with ties keeping first-seen order.
        return byGroup.values().stream()
                .map(acc -> new GroupProfit(acc.name, acc.units, acc.revenue, acc.profit))
                .sorted(Comparator.comparing(GroupProfit::profit).reversed())
                .toList();
    }

    // ------------------------------------------------------------------
    // Bundle performance
    // ------------------------------------------------------------------

    public List<BundlePerformance> bundlePerformance(LocalDate from, LocalDate to) {
        // Start is midnight of from and end is midnight after to, so the whole final day falls
        // inside the query window.
        java.time.LocalDateTime start = from.atStartOfDay();
        java.time.LocalDateTime end = to.plusDays(1).atStartOfDay();

        Map<Long, BundleAccumulator> byBundle = new LinkedHashMap<>();

        // Records come with their bundle attached and are grouped by bundle id; each record adds
        // its bundle quantity, revenue and profit.
        for (BundleSaleRecord record : bundleSaleRecordRepository.findWithBundleBySaleDateBetween(start, end)) {
            ProductBundle bundle = record.getBundle();
            BundleAccumulator acc = byBundle.computeIfAbsent(
                    bundle.getId(), id -> new BundleAccumulator(bundle));
            acc.bundlesSold += record.getBundleQuantity();
            acc.revenue = acc.revenue.add(record.getTotalRevenue());
            acc.profit = acc.profit.add(record.getTotalProfit());
        }

        // Left in first-seen order; the two ranking methods below sort it.
        return byBundle.values().stream()
                .map(acc -> new BundlePerformance(
                        acc.bundle, acc.bundlesSold, acc.revenue, acc.profit))
                .toList();
    }

    /**
     * Highest bundle count first; a negative limit makes Stream.limit throw.
     */
    public List<BundlePerformance> bestSellingBundles(LocalDate from, LocalDate to, int limit) {
        return bundlePerformance(from, to).stream()
                .sorted(Comparator.comparingInt(BundlePerformance::bundlesSold).reversed())
                .limit(limit).toList();
    }

    /**
     * Highest total profit first, with the same limit rule.
     */
    public List<BundlePerformance> mostProfitableBundles(LocalDate from, LocalDate to, int limit) {
        return bundlePerformance(from, to).stream()
                .sorted(Comparator.comparing(BundlePerformance::profit).reversed())
                .limit(limit).toList();
    }

    // ------------------------------------------------------------------
    // Business value snapshot
    // ------------------------------------------------------------------

    /**
     * Point-in-time business value: everything the business currently owns (assets) minus
     * everything it owes (liabilities). This is a current snapshot, not a date-range query.
     */
    public BusinessValueSnapshot businessValueSnapshot() {
        // Each figure is a current total read from its owning service one after another, so this
        // method takes no dates.
        BigDecimal stockValue = productService.totalInventoryValue();
        BigDecimal cash = cashBankService.cashBalance();
        BigDecimal bank = cashBankService.bankBalance();
        BigDecimal mobileMoney = cashBankService.mobileMoneyBalance();
        BigDecimal customerDebts = customerService.totalOutstandingBalance();
        BigDecimal supplierDebts = supplierService.totalOutstandingBalance();
        BigDecimal loanLiabilities = loanService.totalOutstandingBalance();
        BigDecimal fixedAssets = assetService.totalCurrentValue();

        // Money owed by customers counts as an asset, money owed to suppliers and lenders as
        // liabilities. For example stock 1000, cash 200, bank 300, mobile money 50, customer debts
        // 150 and fixed assets 500 give assets 2200; supplier debts 400 plus loans 600 give
        // liabilities 1000, so net value is 1200.
        BigDecimal totalAssets = stockValue.add(cash).add(bank).add(mobileMoney).add(customerDebts).add(fixedAssets);
        BigDecimal totalLiabilities = supplierDebts.add(loanLiabilities);
        // Net value goes negative when liabilities exceed assets; no clamping is applied here.
        BigDecimal netValue = totalAssets.subtract(totalLiabilities);

        return new BusinessValueSnapshot(stockValue, cash, bank, mobileMoney, customerDebts,
                fixedAssets, supplierDebts, loanLiabilities, totalAssets, totalLiabilities, netValue);
    }

    // ------------------------------------------------------------------
    // Business projection
    // ------------------------------------------------------------------

    /**
     * Projects future daily sales and profit by a least-squares linear fit over the
     * historical daily totals within the selected date range. Needs at least 2 days of data.
     */
    public BusinessProjection projectBusiness(LocalDate from, LocalDate to, int projectionDays) {
        // Same whole-day window as salesInRange, but the query returns one pre-aggregated row per
        // day.
        java.time.LocalDateTime start = from.atStartOfDay();
        java.time.LocalDateTime end = to.plusDays(1).atStartOfDay();

        List<Object[]> rows = saleRepository
                .findDailyTotalsAndProfitBetween(start, end);

        // Each row is read as a java.sql.Date day, then sales and profit totals; sorting by date
        // fixes the x order of the fit whatever order the query used.
        List<DailyPerformance> historical = rows.stream()
                .map(row -> new DailyPerformance(
                        ((Date) row[0]).toLocalDate(), (BigDecimal) row[1], (BigDecimal) row[2]))
                .sorted(Comparator.comparing(DailyPerformance::date))
                .toList();

        // With fewer than two points the slope denominator n*sumX2 - sumX*sumX is zero, so the
        // method refuses instead of dividing by zero.
        if (historical.size() < 2) {
            throw new IllegalStateException("Need at least 2 days of data to project.");
        }

        // n counts rows, not calendar days: x is each row's position, so a day without a row
        // leaves no gap on the x axis.
        int n = historical.size();

        double sumX = 0, sumY_sales = 0, sumY_profit = 0;
        double sumXY_sales = 0, sumXY_profit = 0, sumX2 = 0;

        // Accumulates the least-squares sums with x running 0 to n-1 and separate y series for
        // sales and profit.
        for (int i = 0; i < n; i++) {
            double x = i;
            double ySales = historical.get(i).sales().doubleValue();
            double yProfit = historical.get(i).profit().doubleValue();
            sumX += x;
            sumY_sales += ySales;
            sumY_profit += yProfit;
            sumXY_sales += x * ySales;
            sumXY_profit += x * yProfit;
            sumX2 += x * x;
        }

        // Ordinary least-squares slope and intercept. For sales 10, 20, 30 on x = 0, 1, 2: sumX 3,
        // sumY 60, sumXY 80, sumX2 5, so slope = (240 - 180) / (15 - 9) = 10 and intercept = (60 -
        // 30) / 3 = 10.
        double slopeSales = (n * sumXY_sales - sumX * sumY_sales) / (n * sumX2 - sumX * sumX);
        double interceptSales = (sumY_sales - slopeSales * sumX) / n;
        double slopeProfit = (n * sumXY_profit - sumX * sumY_profit) / (n * sumX2 - sumX * sumX);
        double interceptProfit = (sumY_profit - slopeProfit * sumX) / n;

        List<DailyPerformance> projected = new ArrayList<>();
        LocalDate lastDate = historical.get(historical.size() - 1).date();
        BigDecimal totalSales = BigDecimal.ZERO;
        BigDecimal totalProfit = BigDecimal.ZERO;
        // Projection day i sits at x = n + i - 1, the first index after the data, so in the
        // example above day 1 is x = 3, predicting 40. A projectionDays of zero or less leaves the
        // list empty and both totals zero.
        for (int i = 1; i <= projectionDays; i++) {
            double x = n + i - 1;
            double predSales = slopeSales * x + interceptSales;
            double predProfit = slopeProfit * x + interceptProfit;
            // Negative predictions are clamped to zero
            BigDecimal sales = BigDecimal.valueOf(Math.max(predSales, 0));
            BigDecimal profit = BigDecimal.valueOf(Math.max(predProfit, 0));
            projected.add(new DailyPerformance(lastDate.plusDays(i), sales, profit));
            totalSales = totalSales.add(sales);
            totalProfit = totalProfit.add(profit);
        }

        // Averages divide by n and round half-up to whole units: totals of 25 over 2 days give
        // 12.5, reported as 13.
        BigDecimal avgSales = historical.stream()
                .map(DailyPerformance::sales)
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(n), 0, RoundingMode.HALF_UP);
        BigDecimal avgProfit = historical.stream()
                .map(DailyPerformance::profit)
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(n), 0, RoundingMode.HALF_UP);

        return new BusinessProjection(historical, projected,
                totalSales, totalProfit, avgSales, avgProfit, projectionDays);
    }

    // ------------------------------------------------------------------
    // Customer & supplier rankings
    // ------------------------------------------------------------------

    /**
     * Customers with their aggregate sales, profit and sale count over the range.
     */
    public List<CustomerRanking> customerRankings(LocalDate from, LocalDate to) {
        // The query returns one row per customer with aggregates already computed, and the list
        // keeps the query's own order.
        java.time.LocalDateTime start = from.atStartOfDay();
        java.time.LocalDateTime end = to.plusDays(1).atStartOfDay();
        // Columns are cast by position, so the query's column order must match; row[6] goes
        // through Number so an Integer or Long count both become an int.
        return saleRepository.findCustomerRankingsBetween(start, end).stream()
                .map(row -> new CustomerRanking(
                        (Long) row[0],           // customer id
                        (String) row[1],         // name
                        (String) row[2],         // phone
                        (String) row[3],         // email
                        (BigDecimal) row[4],     // total sales
                        (BigDecimal) row[5],     // total profit
                        ((Number) row[6]).intValue() // sale count
                ))
                .collect(Collectors.toList());
    }

    /** Suppliers with their total purchase value and purchase count in the given date range. */
    public List<SupplierRanking> supplierRankings(LocalDate from, LocalDate to) {
        java.time.LocalDateTime start = from.atStartOfDay();
        java.time.LocalDateTime end = to.plusDays(1).atStartOfDay();
        // Row layout is id, name, phone, email, total purchased, then a count read through Number
        // as in customerRankings.
        List<Object[]> rows = purchaseRepository.findSupplierRankingsBetween(start, end);
        return rows.stream()
                .map(row -> new SupplierRanking(
                        (Long) row[0],           // supplier id
                        (String) row[1],         // name
                        (String) row[2],         // phone
                        (String) row[3],         // email
                        (BigDecimal) row[4],     // total purchased
                        ((Number) row[5]).intValue() // purchase count
                ))
                .collect(Collectors.toList());
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private List<Sale> salesInRange(LocalDate from, LocalDate to) {
        // From the start of from to the start of the day after to, so from equal to to still
        // covers that whole day; sales come newest first with items loaded, which sets the
        // first-seen order of the accumulating reports. Voided sales are left out.
        java.time.LocalDateTime start = from.atStartOfDay();
        java.time.LocalDateTime end = to.plusDays(1).atStartOfDay();
        return saleRepository
                .findAllWithItemsBySaleDateBetweenOrderBySaleDateDesc(start, end)
                .stream().filter(s -> !s.isVoided()).toList();
    }

    /**
     * Mutable running totals for one product within a single productPerformance call; sums start
     * at zero so the first add needs no null check.
     */
    private static class ProductAccumulator {
        final Product product;
        BigDecimal units = BigDecimal.ZERO;
        BigDecimal revenue = BigDecimal.ZERO;
        BigDecimal profit = BigDecimal.ZERO;

        ProductAccumulator(Product product) {
            this.product = product;
        }
    }

    /**
     * Running totals for one group label inside groupBy, also starting at zero.
     */
    private static class GroupAccumulator {
        final String name;
        BigDecimal units = BigDecimal.ZERO;
        BigDecimal revenue = BigDecimal.ZERO;
        BigDecimal profit = BigDecimal.ZERO;

        GroupAccumulator(String name) {
            this.name = name;
        }
    }

    /**
     * Running totals for one bundle inside bundlePerformance; the count is an int, unlike the
     * BigDecimal unit totals for products.
     */
    private static class BundleAccumulator {
        final ProductBundle bundle;
        int bundlesSold = 0;
        BigDecimal revenue = BigDecimal.ZERO;
        BigDecimal profit = BigDecimal.ZERO;

        BundleAccumulator(ProductBundle bundle) {
            this.bundle = bundle;
        }
    }

    // ------------------------------------------------------------------
    // Sales & profit summary
    // ------------------------------------------------------------------

    public record SalesProfitSummary(
            BigDecimal totalSales,
            BigDecimal totalProfit,
            BigDecimal totalExpenses,
            BigDecimal netProfit,
            int saleCount) {}

    /**
     * One calendar day of getDailySummary; all three amounts are zero rather than null when
     * nothing happened that day.
     */
    public record DailySummary(
            LocalDate date,
            BigDecimal sales,
            BigDecimal profit,
            BigDecimal expenses) {}

    /**
     * High-level sales and profit summary for the selected date range and optional product filter.
     * Total expenses are always subtracted from gross profit to provide a net profit view.
     */
    public SalesProfitSummary getSalesProfitSummary(LocalDate from, LocalDate to,
                                                    String filterType, String filterValue) {
        // Sales are fetched once and filtered line by line, so a sale with some matching items
        // contributes only those items.
        List<Sale> salesInRange = salesInRange(from, to);

        BigDecimal totalSales = BigDecimal.ZERO;
        BigDecimal totalProfit = BigDecimal.ZERO;
        int saleCount = 0;

        for (Sale sale : salesInRange) {
            // Marks the sale for counting once any line passes the filter, so a sale with two
            // matching lines still adds one to saleCount.
            boolean hasMatchingItem = false;
            for (SaleItem item : sale.getItems()) {
                Product product = item.getProduct();
                if (!matchesFilter(product, filterType, filterValue)) continue;

                hasMatchingItem = true;
                totalSales = totalSales.add(item.getFinalPrice());
                totalProfit = totalProfit.add(item.getProfit());
            }
            if (hasMatchingItem) saleCount++;
        }

        // Expenses cover the whole date range and ignore the product filter. For example filtered
        // profit 500 against expenses 800 gives net -300.
        BigDecimal totalExpenses = expenseService.totalBetween(from, to);
        BigDecimal netProfit = totalProfit.subtract(totalExpenses);

        return new SalesProfitSummary(totalSales, totalProfit, totalExpenses, netProfit, saleCount);
    }

    /**
     * Daily summary: for each day in the range, aggregates sales, profit, and expenses.
     */
    public List<DailySummary> getDailySummary(LocalDate from, LocalDate to,
                                            String filterType, String filterValue) {
        // Same fetch as the summary; the filter is applied per line while bucketing by day.
        List<Sale> salesInRange = salesInRange(from, to);

        Map<LocalDate, BigDecimal[]> dailySalesProfit = new LinkedHashMap<>();

        for (Sale sale : salesInRange) {
            // Sales are bucketed by the date part of their sale time; a day whose sales have no
            // matching lines still gets an entry holding two zeros.
            LocalDate date = sale.getSaleDate().toLocalDate();
            // Index 0 holds that day's sales and index 1 its profit.
            BigDecimal[] arr = dailySalesProfit.computeIfAbsent(date, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});

            for (SaleItem item : sale.getItems()) {
                if (!matchesFilter(item.getProduct(), filterType, filterValue)) continue;
                arr[0] = arr[0].add(item.getFinalPrice());
                arr[1] = arr[1].add(item.getProfit());
            }
        }

        Map<LocalDate, BigDecimal> dailyExpenses = new LinkedHashMap<>();
        // Expense rows are read as a LocalDate and an amount; a repeated date keeps only the last
        // row's amount.
        for (Object[] row : expenseService.getDailyExpensesBetween(from, to)) {
            dailyExpenses.put((LocalDate) row[0], (BigDecimal) row[1]);
        }

        List<DailySummary> result = new ArrayList<>();
        // Walks every day from from to to inclusive, filling zeros where no sales or expenses
        // exist, so there is one entry per calendar day; if from is after to the list is empty.
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            BigDecimal sales = dailySalesProfit.containsKey(d) ? dailySalesProfit.get(d)[0] : BigDecimal.ZERO;
            BigDecimal profit = dailySalesProfit.containsKey(d) ? dailySalesProfit.get(d)[1] : BigDecimal.ZERO;
            BigDecimal expenses = dailyExpenses.getOrDefault(d, BigDecimal.ZERO);
            result.add(new DailySummary(d, sales, profit, expenses));
        }

        return result;
    }

    private boolean matchesFilter(Product product, String filterType, String filterValue) {
        // No filter type, the All Products label, or a null value means every product matches.
        if (filterType == null || "All Products".equals(filterType) || filterValue == null) {
            return true;
        }
        return switch (filterType) {
            // Product and Supplier compare ids parsed from filterValue with Long.valueOf, which
            // throws NumberFormatException for non-numeric text; Brand and Category compare names
            // ignoring case.
            case "Product" -> product.getId().equals(Long.valueOf(filterValue));
            case "Brand" -> product.getBrand() != null && product.getBrand().equalsIgnoreCase(filterValue);
            case "Category" -> product.getCategory() != null &&
                    product.getCategory().getName().equalsIgnoreCase(filterValue);
            case "Supplier" -> product.getSupplierId() != null &&
                    product.getSupplierId().equals(Long.valueOf(filterValue));
            // Unrecognised filter types match every product rather than none.
            default -> true;
        };
    }

    /**
     * Provides the distinct list of brands registered in products.
     */
    public List<String> getDistinctBrands() {
        // Returned as ProductService supplies it, with no sorting or filtering added here.
        return productService.findDistinctBrands();
    }

    /**
     * Provides the distinct list of categories registered in products.
     */
    public List<String> getDistinctCategories() {
        // Returned as ProductService supplies it, with no sorting or filtering added here.
        return productService.findDistinctCategoryNames();
    }

}
