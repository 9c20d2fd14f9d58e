/*
 * Drives the sales jobs through SalesService, SaleReturnService, ReceiptService,
 * InvoiceNumberGenerator, bundle, service pricing and batch costing services in the standalone
 * context, then reads back through repositories to check the stock, customer balances and cash and
 * bank ledger rows each step moves. The helpers make uniquely named products and customers and
 * read current stock, balance and ledger rows by source type and id. Refused operations are
 * checked to leave stock and money as they were. The invoice test runs the number generator on a
 * thread pool, and the last test points DiscordService at a local HttpServer standing in for the
 * Discord API.
 */
package com.ixrelio.sales;

import com.ixrelio.EbosApplication;
import com.ixrelio.bundle.BundleSaleRecordRepository;
import com.ixrelio.bundle.BundleService;
import com.ixrelio.bundle.ProductBundle;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.cashbank.CashBankTransaction.AccountType;
import com.ixrelio.cashbank.CashBankTransactionRepository;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerRepository;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.integration.DiscordService;
import com.ixrelio.inventory.BatchCostingService;
import com.ixrelio.messaging.MessagingSettings;
import com.ixrelio.messaging.MessagingSettingsService;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;
import com.ixrelio.product.ProductService;
import com.ixrelio.services.MarkupType;
import com.ixrelio.services.PricingModel;
import com.ixrelio.services.ServiceCatalogService;
import com.ixrelio.services.ServiceOffering;
import com.ixrelio.services.ServicePricingService;
import com.sun.net.httpserver.HttpServer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/** The Sales jobs, through the services as NewSaleView, SalesHistoryView and their dialogs call them. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class SalesJobsTest {

    @Autowired SalesService salesService;
    @Autowired SaleRepository saleRepository;
    @Autowired SaleReturnService saleReturnService;
    @Autowired ReceiptService receiptService;
    @Autowired InvoiceNumberGenerator invoiceNumberGenerator;
    @Autowired ProductService productService;
    @Autowired ProductRepository productRepository;
    @Autowired CustomerService customerService;
    @Autowired CustomerRepository customerRepository;
    @Autowired CashBankTransactionRepository cashBankRepository;
    @Autowired ServiceCatalogService serviceCatalogService;
    @Autowired ServicePricingService servicePricingService;
    @Autowired BundleService bundleService;
    @Autowired BundleSaleRecordRepository bundleSaleRecordRepository;
    @Autowired BatchCostingService batchCostingService;

    /**
     * Name and code carry System.nanoTime, so products from repeated runs on the same database do
     * not clash.
     */
    private Product product(String name, String buy, String sell, String min, String qty) {
        Product p = new Product();
        p.setName(name + " " + System.nanoTime());
        p.setCode("S" + System.nanoTime());
        p.setUnitOfMeasure("pcs");
        p.setBuyingPrice(new BigDecimal(buy));
        p.setSellingPrice(new BigDecimal(sell));
        p.setMinSellingPrice(new BigDecimal(min));
        p.setQuantityOnHand(new BigDecimal(qty));
        return productService.save(p);
    }

    private Customer customer() {
        Customer c = new Customer();
        c.setName("Sales customer " + System.nanoTime());
        return customerService.save(c);
    }

    /**
     * Read fresh from the repository, since the Product object held by the test is not updated by
     * the sales that move its stock.
     */
    private BigDecimal stock(Product p) {
        return productRepository.findById(p.getId()).orElseThrow().getQuantityOnHand();
    }

    private BigDecimal balance(Customer c) {
        return customerRepository.findById(c.getId()).orElseThrow().getCurrentBalance();
    }

    /**
     * Ledger rows whose source type and id point at one sale, payment, void or return, newest
     * first.
     */
    private List<CashBankTransaction> ledger(String source, Long id) {
        return cashBankRepository.findBySourceTypeAndSourceIdOrderByTransactionDateDesc(source, id);
    }

    @Test
    void aCashSaleInAnExtraUnitOnMobileMoneyAndItsRefusals() {
        Product soap = product("Soap", "60", "100", "80", "30");
        Product rice = product("Rice", "20", "50", "40", "10");

        // Twelve soap units at 90 under the display unit "Dozen" with a factor of ONE, plus three
        // rice at the default price of 50, paid with 5000 on mobile money.
        Sale sale = salesService.createSale(null, Sale.SaleType.CASH, List.of(
                        new SalesService.SaleLineRequest(soap.getId(), new BigDecimal("12"), new BigDecimal("90"), "Dozen", BigDecimal.ONE),
                        new SalesService.SaleLineRequest(rice.getId(), 3, null)),
                new BigDecimal("5000"), AccountType.MOBILE_MONEY, "walk-in", true, null, null);

        Sale found = saleRepository.findByIdWithItems(sale.getId()).orElseThrow();
        assertThat(found.getStatus()).isEqualTo(Sale.SaleStatus.COMPLETED);
        assertThat(found.getTotal()).isEqualByComparingTo("1230");          // 12 x 90 + 3 x 50
        assertThat(found.getAmountPaid()).isEqualByComparingTo("1230");     // capped at the total
        assertThat(found.isInvoiceGenerated()).isFalse();                   // invoices are for credit sales only
        assertThat(found.getItems().get(0).getDisplayUnitName()).isEqualTo("Dozen");
        assertThat(found.getItems().get(0).getUnitCostAtSale()).isEqualByComparingTo("720"); // 12 x 60, the line's cost
        // Stock falls by the quantities given: 30 - 12 = 18 soap and 10 - 3 = 7 rice.
        assertThat(stock(soap)).isEqualByComparingTo("18");
        assertThat(stock(rice)).isEqualByComparingTo("7");
        // The single ledger row records the capped 1230, not the 5000 offered.
        assertThat(ledger("SALE", sale.getId())).singleElement().satisfies(t -> {
            assertThat(t.getAccountType()).isEqualTo(AccountType.MOBILE_MONEY);
            assertThat(t.getAmount()).isEqualByComparingTo("1230");
        });

        // Below the minimum price, or more than is on hand: refused, nothing moves.
        assertThatThrownBy(() -> salesService.createSale(null, Sale.SaleType.CASH,
                List.of(new SalesService.SaleLineRequest(soap.getId(), 1, new BigDecimal("79"))),
                new BigDecimal("79"), AccountType.CASH, null))
                .hasMessageContaining("below the minimum");
        // Rice is available, but 19 soap exceeds the 18 left, so the whole sale is refused and the
        // rice is not taken either.
        assertThatThrownBy(() -> salesService.createSale(null, Sale.SaleType.CASH,
                List.of(new SalesService.SaleLineRequest(rice.getId(), 1, null),
                        new SalesService.SaleLineRequest(soap.getId(), 19, null)),
                new BigDecimal("1950"), AccountType.CASH, null))
                .hasMessageContaining("Insufficient stock");
        assertThat(stock(soap)).isEqualByComparingTo("18");
        assertThat(stock(rice)).isEqualByComparingTo("7");
    }

    @Test
    void aServiceLineAndABundleInOneCreditSale() {
        Product oil = product("Oil", "200", "400", "300", "20");
        Product filter = product("Filter", "500", "900", "700", "5");
        Customer customer = customer();

        // A fixed-price service at 15000 that uses 4 units of oil as material with no markup.
        ServiceOffering header = new ServiceOffering();
        header.setName("Oil change " + System.nanoTime());
        header.setCode("SV" + System.nanoTime());
        header.setPricingModel(PricingModel.FIXED);
        header.setBasePrice(new BigDecimal("15000"));
        ServiceOffering service = serviceCatalogService.create(header, new ServiceCatalogService.ServiceDetails(
                List.of(), List.of(),
                List.of(new ServiceCatalogService.MaterialRequest(oil.getId(), null, new BigDecimal("4"), null,
                        MarkupType.NONE, BigDecimal.ZERO, false, null)),
                List.of()));
        var input = new ServicePricingService.ServiceLineInput(service.getId(), BigDecimal.ONE, null, Map.of(),
                null, null, null, null);
        // With no options or overrides, the quote's standard price is the base price.
        assertThat(servicePricingService.quote(input).standardPrice()).isEqualByComparingTo("15000");

        // A fixed-price bundle of one oil and one filter at 1600.
        ProductBundle bundle = new ProductBundle();
        bundle.setName("Service kit " + System.nanoTime());
        bundle.setCode("BK" + System.nanoTime());
        bundle.setPricingMethod(ProductBundle.PricingMethod.FIXED);
        bundle.setFixedPrice(new BigDecimal("1600"));
        bundle = bundleService.create(bundle, List.of(
                new BundleService.ComponentRequest(oil.getId(), BigDecimal.ONE, "pcs", false, null),
                new BundleService.ComponentRequest(filter.getId(), BigDecimal.ONE, "pcs", false, null)));
        // Expanding two bundles spreads the fixed price across the component lines, so allocated
        // price times quantity sums to 2 x 1600 = 3200.
        List<BundleService.BundleSaleLine> bundleLines = bundleService.expandForSale(bundle.getId(), 2);
        assertThat(bundleLines.stream().map(l -> l.allocatedUnitPrice().multiply(l.quantity()))
                .reduce(BigDecimal.ZERO, BigDecimal::add)).isEqualByComparingTo("3200");

        List<SalesService.SaleLineRequest> lines = new ArrayList<>();
        // Each bundle component becomes an ordinary sale line at its allocated price.
        bundleLines.forEach(l -> lines.add(new SalesService.SaleLineRequest(l.product().getId(), l.quantity(), l.allocatedUnitPrice())));
        // Credit sale of the bundle lines plus the service line, with 8200 paid by bank: 3200 +
        // 15000 = 18200 in total, leaving the customer owing 10000.
        Sale sale = salesService.createSale(customer.getId(), Sale.SaleType.CREDIT, lines, List.of(input),
                new BigDecimal("8200"), AccountType.BANK, null, true, null, "Net 7");
        // The bundle record is written by its own call after the sale, linking the bundle to the
        // sale's id, number and date.
        bundleService.recordBundleSale(bundle.getId(), 2, sale.getId(), sale.getSaleNumber(), sale.getSaleDate(),
                new BigDecimal("3200"), new BigDecimal("1400"));

        Sale found = saleRepository.findByIdWithItems(sale.getId()).orElseThrow();
        assertThat(found.getServiceLines()).singleElement()
                .satisfies(l -> assertThat(l.getFinalPrice()).isEqualByComparingTo("15000"));
        assertThat(found.getTotal()).isEqualByComparingTo("18200");
        assertThat(balance(customer)).isEqualByComparingTo("10000");
        assertThat(stock(oil)).isEqualByComparingTo("14");               // 2 in the bundles + 4 in the service
        // Two bundles take 2 filters from the 5 on hand.
        assertThat(stock(filter)).isEqualByComparingTo("3");
        assertThat(bundleSaleRecordRepository.findAll()).anyMatch(r -> sale.getId().equals(r.getSaleId()));
    }

    @Test
    void aDraftIsConfirmedOrDeletedAndABalanceIsPaid() {
        Product tea = product("Tea", "30", "50", "40", "10");
        Customer customer = customer();

        Sale draft = salesService.createDraftSale(customer.getId(), Sale.SaleType.CREDIT,
                List.of(new SalesService.SaleLineRequest(tea.getId(), 4, null)), "later");
        // Creating a draft moves no stock.
        assertThat(stock(tea)).isEqualByComparingTo("10");
        // Confirming takes the 4 tea units, 4 x 50 = 200, with 50 paid by bank, so the customer
        // owes 150.
        Sale confirmed = salesService.confirmDraft(draft.getId(), new BigDecimal("50"), AccountType.BANK);
        assertThat(confirmed.getStatus()).isEqualTo(Sale.SaleStatus.COMPLETED);
        assertThat(stock(tea)).isEqualByComparingTo("6");
        assertThat(balance(customer)).isEqualByComparingTo("150");
        // Once confirmed, the sale is no longer a draft, so neither confirming again nor deleting
        // is allowed.
        assertThatThrownBy(() -> salesService.confirmDraft(draft.getId(), null, null)).hasMessageContaining("Only drafts");
        assertThatThrownBy(() -> salesService.deleteDraft(draft.getId())).hasMessageContaining("Only drafts");

        // 500 is offered but only the 150 still due is recorded, clearing both the sale's balance
        // and the customer's.
        salesService.recordPaymentAgainstSale(draft.getId(), new BigDecimal("500"), AccountType.MOBILE_MONEY);
        assertThat(saleRepository.findById(draft.getId()).orElseThrow().getBalanceDue()).isEqualByComparingTo("0");
        assertThat(balance(customer)).isEqualByComparingTo("0");
        assertThat(ledger("SALE_PAYMENT", draft.getId())).singleElement()
                .satisfies(t -> assertThat(t.getAmount()).isEqualByComparingTo("150"));
        // A zero payment is refused.
        assertThatThrownBy(() -> salesService.recordPaymentAgainstSale(draft.getId(), BigDecimal.ZERO, AccountType.CASH))
                .hasMessageContaining("positive");

        // A draft for 20 is accepted although only 6 are on hand; the stock check happens at
        // confirmation.
        Sale other = salesService.createDraftSale(null, Sale.SaleType.CASH,
                List.of(new SalesService.SaleLineRequest(tea.getId(), 20, null)), null);
        assertThatThrownBy(() -> salesService.confirmDraft(other.getId(), null, null)).hasMessageContaining("Insufficient stock");
        // Deleting the refused draft removes its row and leaves stock at 6.
        salesService.deleteDraft(other.getId());
        assertThat(saleRepository.findById(other.getId())).isEmpty();
        assertThat(stock(tea)).isEqualByComparingTo("6");
    }

    @Test
    void aConfirmedDraftDrawsDownItsBatchesAndItsVoidPutsThemBack() {
        Product tea = product("Tea", "30", "50", "40", "10");
        Sale draft = salesService.createDraftSale(null, Sale.SaleType.CASH,
                List.of(new SalesService.SaleLineRequest(tea.getId(), 4, null)), null);
        salesService.confirmDraft(draft.getId(), new BigDecimal("200"), AccountType.CASH);
        // Confirming 4 of the 10 units leaves 6 in the product's batches.
        assertThat(batchCostingService.totalBatchQuantity(tea.getId())).isEqualByComparingTo("6");
        salesService.voidSale(draft.getId(), null);
        // Voiding restores the batch quantity to the full 10.
        assertThat(batchCostingService.totalBatchQuantity(tea.getId())).isEqualByComparingTo("10");
        // The line's cost (4 x 30) goes back at 30 a unit.
        assertThat(batchCostingService.batchesForProduct(tea.getId()))
                .allSatisfy(b -> assertThat(b.getUnitCost()).isEqualByComparingTo("30"));
    }

    @Test
    void aDraftIsNeitherVoidedNorPaidSoNoStockOrMoneyMoves() {
        Product tea = product("Tea", "30", "50", "40", "10");
        Sale draft = salesService.createDraftSale(null, Sale.SaleType.CASH,
                List.of(new SalesService.SaleLineRequest(tea.getId(), 6, null)), null);
        // A draft can neither be voided nor paid against, and neither refusal moves stock or
        // writes a payment row.
        assertThatThrownBy(() -> salesService.voidSale(draft.getId(), null)).hasMessageContaining("draft");
        assertThatThrownBy(() -> salesService.recordPaymentAgainstSale(draft.getId(), new BigDecimal("300"), AccountType.CASH))
                .hasMessageContaining("draft");
        assertThat(stock(tea)).isEqualByComparingTo("10");
        assertThat(ledger("SALE_PAYMENT", draft.getId())).isEmpty();
    }

    @Test
    void voidingASaleReversesStockMoneyAndBalanceOnce() {
        Product pen = product("Pen", "5", "10", "8", "100");
        Customer customer = customer();
        // 30 pens at 10 is 300 on credit with 100 paid by bank, so the customer owes 200.
        Sale sale = salesService.createSale(customer.getId(), Sale.SaleType.CREDIT,
                List.of(new SalesService.SaleLineRequest(pen.getId(), 30, null)),
                new BigDecimal("100"), AccountType.BANK, null);
        assertThat(balance(customer)).isEqualByComparingTo("200");

        // The reason is stored trimmed, and voiding puts back the 30 pens and clears the 200 owed.
        Sale voided = salesService.voidSale(sale.getId(), " typo ");
        assertThat(voided.getStatus()).isEqualTo(Sale.SaleStatus.CANCELLED);
        assertThat(voided.getVoidReason()).isEqualTo("typo");
        assertThat(stock(pen)).isEqualByComparingTo("100");
        assertThat(balance(customer)).isEqualByComparingTo("0");
        // One outgoing row on the bank account the 100 was paid into, returning that amount.
        assertThat(ledger("SALE_VOID", sale.getId())).singleElement().satisfies(t -> {
            assertThat(t.getAccountType()).isEqualTo(AccountType.BANK);
            assertThat(t.getDirection()).isEqualTo(CashBankTransaction.Direction.OUT);
            assertThat(t.getAmount()).isEqualByComparingTo("100");
        });
        // A second void and any further payment are refused, and stock is not restored twice.
        assertThatThrownBy(() -> salesService.voidSale(sale.getId(), null)).hasMessageContaining("already been voided");
        assertThatThrownBy(() -> salesService.recordPaymentAgainstSale(sale.getId(), BigDecimal.TEN, AccountType.CASH))
                .hasMessageContaining("voided");
        assertThat(stock(pen)).isEqualByComparingTo("100");
    }

    @Test
    void aPartialReturnRefundsBalanceFirstThenCashAndCannotExceedWhatWasSold() {
        Product cup = product("Cup", "40", "100", "90", "10");
        Product plate = product("Plate", "50", "200", "150", "10");
        Customer customer = customer();
        // 5 cups x 100 + 2 plates x 200 = 900 on credit with 800 paid, so the customer owes 100.
        Sale sale = salesService.createSale(customer.getId(), Sale.SaleType.CREDIT, List.of(
                        new SalesService.SaleLineRequest(cup.getId(), 5, null),
                        new SalesService.SaleLineRequest(plate.getId(), 2, null)),
                new BigDecimal("800"), AccountType.CASH, null);
        assertThat(balance(customer)).isEqualByComparingTo("100");
        Sale found = saleRepository.findByIdWithItems(sale.getId()).orElseThrow();
        // The items are taken in the order they were requested: cups first, then plates.
        Long cupLine = found.getItems().get(0).getId();
        Long plateLine = found.getItems().get(1).getId();

        // Returning 2 cups and 1 plate is worth 200 + 200 = 400.
        SaleReturn ret = saleReturnService.createReturn(sale.getId(), List.of(
                        new SaleReturnService.ReturnLineRequest(cupLine, new BigDecimal("2")),
                        new SaleReturnService.ReturnLineRequest(plateLine, BigDecimal.ONE)),
                "damaged", null, AccountType.CASH);
        assertThat(ret.getTotalRefund()).isEqualByComparingTo("400");
        // The refund clears the 100 owed first, and only the remaining 300 is paid out as cash.
        assertThat(balance(customer)).isEqualByComparingTo("0");
        assertThat(ledger("SALE_RETURN", ret.getId())).singleElement()
                .satisfies(t -> assertThat(t.getAmount()).isEqualByComparingTo("300"));
        // Returned units go back into stock: 10 - 5 + 2 = 7 cups and 10 - 2 + 1 = 9 plates.
        assertThat(stock(cup)).isEqualByComparingTo("7");
        assertThat(stock(plate)).isEqualByComparingTo("9");
        assertThat(saleReturnService.returnedQuantityForSaleItem(cupLine)).isEqualByComparingTo("2");
        assertThat(salesService.recentSales()).anyMatch(s -> s.getId().equals(sale.getId()));

        // Of 5 cups sold, 2 are already returned, so asking for 4 more is refused with 3 still
        // returnable.
        assertThatThrownBy(() -> saleReturnService.createReturn(sale.getId(),
                List.of(new SaleReturnService.ReturnLineRequest(cupLine, new BigDecimal("4"))), null, null, null))
                .hasMessageContaining("only 3 still returnable");
        // A sale with a return against it can no longer be voided.
        assertThatThrownBy(() -> salesService.voidSale(sale.getId(), null)).hasMessageContaining("return recorded");
        assertThat(stock(cup)).isEqualByComparingTo("7");
    }

    @Test
    void twoLinesForOneSaleItemInOneReturnCannotTogetherExceedWhatWasSold() {
        Product cup = product("Cup", "40", "100", "90", "10");
        Sale sale = salesService.createSale(null, Sale.SaleType.CASH,
                List.of(new SalesService.SaleLineRequest(cup.getId(), 5, null)),
                new BigDecimal("500"), AccountType.CASH, null);
        Long cupLine = saleRepository.findByIdWithItems(sale.getId()).orElseThrow().getItems().get(0).getId();

        // The first line's 3 counts against the 5 sold before the second is checked, leaving 2, so
        // the whole return is refused and stock stays at 10 - 5 = 5.
        assertThatThrownBy(() -> saleReturnService.createReturn(sale.getId(), List.of(
                        new SaleReturnService.ReturnLineRequest(cupLine, new BigDecimal("3")),
                        new SaleReturnService.ReturnLineRequest(cupLine, new BigDecimal("3"))), null, null, null))
                .hasMessageContaining("only 2 still returnable");
        assertThat(stock(cup)).isEqualByComparingTo("5");
    }

    @Test
    void theReceiptPdfAndTextNameTheSaleAndItsLines() throws Exception {
        Product lamp = product("Lamp", "300", "500", "400", "5");
        Customer customer = customer();
        // 2 lamps at 500 on credit with 200 paid.
        Sale sale = salesService.createSale(customer.getId(), Sale.SaleType.CREDIT,
                List.of(new SalesService.SaleLineRequest(lamp.getId(), 2, null)),
                new BigDecimal("200"), AccountType.CASH, null, true, null, "Net 14");
        Sale found = saleRepository.findByIdWithItems(sale.getId()).orElseThrow();

        File pdf = receiptService.generateReceipt(found);
        String pdfText;
        // The PDF is loaded with PDFBox and its text extracted, so the assertion can search for
        // the invoice number, product and customer names.
        try (PDDocument doc = PDDocument.load(pdf)) {
            pdfText = new PDFTextStripper().getText(doc);
        }
        assertThat(pdfText).contains(found.getInvoiceNumber(), lamp.getName(), customer.getName());
        // The text receipt also shows 800, which is the 1000 total less the 200 paid.
        assertThat(receiptService.getTextReceiptContent(found)).contains(found.getInvoiceNumber(), lamp.getName(), "800");
    }

    @Test
    void invoiceNumbersRunInSequenceWithoutGapsOrRepeatsUnderConcurrency() throws Exception {
        Product box = product("Box", "10", "20", "15", "5");
        Customer customer = customer();
        // Taking a number here consumes it, so the next invoice sale should get exactly one more.
        String before = invoiceNumberGenerator.generateNext();
        // A credit invoice sale that is refused (price below the minimum) must not use up a number.
        assertThatThrownBy(() -> salesService.createSale(customer.getId(), Sale.SaleType.CREDIT,
                List.of(new SalesService.SaleLineRequest(box.getId(), 1, new BigDecimal("1"))),
                BigDecimal.ZERO, AccountType.CASH, null, true, null, null)).hasMessageContaining("below the minimum");
        Sale next = salesService.createSale(customer.getId(), Sale.SaleType.CREDIT,
                List.of(new SalesService.SaleLineRequest(box.getId(), 1, null)),
                BigDecimal.ZERO, AccountType.CASH, null, true, null, null);
        assertThat(number(next.getInvoiceNumber())).isEqualTo(number(before) + 1);

        // Twenty-four requests for numbers are spread over six threads at once.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        List<Future<String>> futures = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            futures.add(pool.submit(invoiceNumberGenerator::generateNext));
        }
        Set<Integer> numbers = new HashSet<>();
        for (Future<String> f : futures) {
            String n = f.get();
            assertThat(n).matches("INV-" + java.time.Year.now().getValue() + "-\\d{4,}");
            numbers.add(number(n));
        }
        pool.shutdown();
        int min = numbers.stream().min(Integer::compare).orElseThrow();
        int max = numbers.stream().max(Integer::compare).orElseThrow();
        // Twenty-four distinct numbers spanning exactly 23 form one unbroken run, with no repeats
        // and no gaps.
        assertThat(numbers).hasSize(24);
        assertThat(max - min).isEqualTo(23);
    }

    /**
     * Parses the digits after the last hyphen, so a number ending in -0042 gives 42.
     */
    private static int number(String invoiceNumber) {
        return Integer.parseInt(invoiceNumber.substring(invoiceNumber.lastIndexOf('-') + 1));
    }

    @Test
    void aPickRequestIsSentAsADiscordDirectMessageAndCleared() throws Exception {
        Map<String, String> seen = new ConcurrentHashMap<>();
        List<String> bodies = new ArrayList<>();
        // A local HTTP server on a free port stands in for the Discord API.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v10/", ex -> {
            // The method plus the path after the eight-character "/api/v10" prefix, so a GET of
            // /api/v10/users/@me becomes "GET /users/@me".
            String key = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring(8);
            // Each request's Authorization header is kept per key; a repeated key keeps the latest
            // value.
            seen.put(key, ex.getRequestHeaders().getFirst("Authorization"));
            // The list is guarded because the handler writes to it while the test thread reads it.
            synchronized (bodies) {
                bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            // Canned replies: direct-message channel 77, the bot's own user id 1, and two
            // messages, 5 written by user 1 and 6 by user 2.
            String reply = switch (key) {
                case "POST /users/@me/channels" -> "{\"id\":\"77\"}";
                case "GET /users/@me" -> "{\"id\":\"1\"}";
                case "GET /channels/77/messages" -> "[{\"id\":\"5\",\"author\":{\"id\":\"1\"}},{\"id\":\"6\",\"author\":{\"id\":\"2\"}}]";
                default -> "{}";
            };
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            MessagingSettings settings = new MessagingSettings();
            settings.setDiscordBotToken("test-token");
            MessagingSettingsService settingsService = mock(MessagingSettingsService.class);
            when(settingsService.getSettings()).thenReturn(settings);
            // Built directly with mocked settings and the local base URL in place of the real API
            // address.
            DiscordService discord = new DiscordService(settingsService,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v10");

            discord.sendDirectMessage("123456", "**Pick request**\n2 x Soap");
            // The message is posted to channel 77 with the token sent as "Bot test-token".
            assertThat(seen).containsEntry("POST /channels/77/messages", "Bot test-token");
            assertThat(bodies).anyMatch(b -> b.contains("\"recipient_id\":\"123456\""))
                    .anyMatch(b -> b.contains("2 x Soap"));

            discord.clearBotMessages("123456", 100);
            // Only message 5, written by the bot's own id, is deleted; message 6 from another
            // author is left alone.
            assertThat(seen).containsKey("DELETE /channels/77/messages/5").doesNotContainKey("DELETE /channels/77/messages/6");

            // A non-numeric user id is refused, and so is a token that is only whitespace.
            assertThatThrownBy(() -> discord.sendDirectMessage("not-a-number", "x")).hasMessageContaining("Invalid Discord user ID");
            settings.setDiscordBotToken(" ");
            assertThatThrownBy(() -> discord.sendDirectMessage("123456", "x")).hasMessageContaining("No Discord bot token");
        } finally {
            // In finally, so the local server is stopped even when an assertion fails.
            server.stop(0);
        }
    }
}
