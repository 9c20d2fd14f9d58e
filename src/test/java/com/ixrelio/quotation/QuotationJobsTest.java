/*
 * Integration tests that take quotations through their life under the ebos-standalone profile:
 * create a draft, edit it, send it, revise it into new versions within one group, record status
 * changes and follow-ups, expire it, convert it into a sale, and render it as a PDF. Helpers save
 * a fresh product and customer for each test, with nanoTime names and codes, and build stocked or
 * custom quote lines. Totals are checked against sums worked by hand, and stock and customer
 * balances are read back through the repositories after a conversion. One test opens the quotation
 * form on the JavaFX thread to check which modes lock the customer choice.
 */
package com.ixrelio.quotation;

import com.ixrelio.EbosApplication;
import com.ixrelio.cashbank.CashBankTransaction.AccountType;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerRepository;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;
import com.ixrelio.product.ProductService;
import com.ixrelio.quotation.ui.NewQuotationView;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleRepository;
import com.ixrelio.security.User;
import com.ixrelio.security.UserService;
import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The Quotation jobs, through QuotationService and QuotationPdfService as the quotation views call them. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class QuotationJobsTest {

    /**
     * The repositories read state back directly, bypassing the service, to check what was stored.
     */
    @Autowired QuotationService quotationService;
    @Autowired QuotationRepository quotationRepository;
    @Autowired QuotationPdfService quotationPdfService;
    @Autowired ProductService productService;
    @Autowired ProductRepository productRepository;
    @Autowired CustomerService customerService;
    @Autowired CustomerRepository customerRepository;
    @Autowired SaleRepository saleRepository;
    @Autowired UserService userService;

    /**
     * Buying price 50 and minimum selling price 60 are fixed, and every caller passes a selling
     * price above 60. The product is saved here, so the returned product already has an id.
     */
    private Product product(String sell, String qty) {
        Product p = new Product();
        p.setName("Quoted item " + System.nanoTime());
        p.setCode("Q" + System.nanoTime());
        p.setUnitOfMeasure("pcs");
        p.setBuyingPrice(new BigDecimal("50"));
        p.setSellingPrice(new BigDecimal(sell));
        p.setMinSellingPrice(new BigDecimal("60"));
        p.setQuantityOnHand(new BigDecimal(qty));
        return productService.save(p);
    }

    private Customer customer() {
        Customer c = new Customer();
        c.setName("Quote customer " + System.nanoTime());
        return customerService.save(c);
    }

    /**
     * Fixed payment, delivery and note texts, no salesperson, and the given lines. With no lines
     * the varargs become an empty list, which the service refuses.
     */
    private Quotation create(Customer customer, LocalDate expiry, QuotationService.QuotationLineRequest... lines) {
        return quotationService.createQuotation(customer.getId(), null, expiry, "50% upfront", "Pickup",
                "Thank you", "internal", List.of(lines));
    }

    /**
     * Quotes the product at its current selling price. The discount is an amount per unit, not a
     * percentage: 3 at 100 less 10 comes to 270.
     */
    private static QuotationService.QuotationLineRequest stocked(Product p, int qty, String discount) {
        return new QuotationService.QuotationLineRequest(p.getId(), null, null, qty, p.getSellingPrice(), new BigDecimal(discount));
    }

    /**
     * A custom line has no product id, uses the unit "job" and has no discount.
     */
    private static QuotationService.QuotationLineRequest custom(String text, int qty, String price) {
        return new QuotationService.QuotationLineRequest(null, text, "job", qty, new BigDecimal(price), null);
    }

    @Test
    void createEditAndReviseAQuotation() {
        Product chair = product("100", "50");
        Customer customer = customer();
        Quotation q = create(customer, null, stocked(chair, 3, "10"), custom("Delivery", 1, "500"));
        assertThat(q.getVersion()).isEqualTo(1);
        assertThat(q.getQuotationNumber()).isEqualTo(q.getQuotationGroupNumber() + "-v1");
        assertThat(q.getTotal()).isEqualByComparingTo("770");              // 3 x (100 - 10) + 500
        // With no expiry given, the quotation expires 14 days from today.
        assertThat(q.getExpiryDate()).isEqualTo(LocalDate.now().plusDays(14));

        // Editing a draft replaces all of its lines: one line of 4 at 100 gives 400, and the
        // stored quotation then has one item.
        Quotation edited = quotationService.updateDraft(q.getId(), LocalDate.now().plusDays(5), "cash", null, null, null,
                List.of(stocked(chair, 4, "0")));
        assertThat(edited.getTotal()).isEqualByComparingTo("400");
        assertThat(quotationService.findAll()).filteredOn(x -> x.getId().equals(q.getId())).singleElement()
                .satisfies(x -> assertThat(x.getItems()).hasSize(1));

        // Once the quotation is sent it can no longer be edited in place, only revised.
        quotationService.markSent(q.getId());
        assertThatThrownBy(() -> quotationService.updateDraft(q.getId(), null, null, null, null, null,
                List.of(stocked(chair, 1, "0")))).hasMessageContaining("use Revise");
        // 6 at (100 - 5) gives 570. The revision is a new draft in the same group, numbered 2,
        // that points back to v1 and records the reason in its internal notes.
        Quotation v2 = quotationService.reviseQuotation(q.getId(), "more chairs", LocalDate.now().plusDays(5), "cash",
                null, null, null, List.of(stocked(chair, 6, "5")));
        assertThat(v2.getQuotationGroupNumber()).isEqualTo(q.getQuotationGroupNumber());
        assertThat(v2.getVersion()).isEqualTo(2);
        assertThat(v2.getParentQuotationId()).isEqualTo(q.getId());
        assertThat(v2.getStatus()).isEqualTo(Quotation.Status.DRAFT);
        assertThat(v2.getTotal()).isEqualByComparingTo("570");
        assertThat(v2.getInternalNotes()).startsWith("Revised from v1: more chairs");
        assertThat(quotationService.revisionHistory(q.getQuotationGroupNumber())).extracting(Quotation::getVersion)
                .containsExactly(1, 2);

        // The salesperson given at creation is kept, and a revision carries it on.
        User rep = userService.createUser("rep" + System.nanoTime(), "rep-pass-12", "Sales Rep", User.Role.CASHIER);
        // Made with a salesperson; the revision passes null for the reason, the terms and the
        // lines, and still carries the salesperson over.
        Quotation byRep = quotationService.createQuotation(customer.getId(), rep.getId(), null, null, null, null, null,
                List.of(custom("Fitting", 1, "200")));
        assertThat(quotationService.reviseQuotation(byRep.getId(), null, LocalDate.now().plusDays(5), null, null, null,
                null, null).getSalesperson()).extracting(User::getId).isEqualTo(rep.getId());

        // A custom line with no description, or no lines at all: refused, nothing stored.
        long count = quotationRepository.count();
        assertThatThrownBy(() -> create(customer, null, custom(" ", 1, "10"))).hasMessageContaining("need a description");
        assertThatThrownBy(() -> create(customer, null)).hasMessageContaining("at least one line");
        assertThat(quotationRepository.count()).isEqualTo(count);
    }

    @Test
    void aDraftOrARevisionOpensWithItsCustomerFixedAsTheServiceKeepsIt() throws Exception {
        // Only a draft is needed; the view factories below take the quotation object as it is.
        Quotation q = create(customer(), null, custom("Fitting", 1, "200"));
        try {
            // Catching IllegalStateException lets this test run whether or not another test
            // already started the toolkit.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        CompletableFuture<List<Boolean>> fixed = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Reads each view's private customerBox. The expected result is locked for a draft
                // edit and for a revision, and open for a new quotation.
                fixed.complete(Stream.of(NewQuotationView.forEditingDraft(q), NewQuotationView.forRevision(q), new NewQuotationView())
                        .map(view -> ((ComboBox<?>) ReflectionTestUtils.getField(view, "customerBox")).isDisabled()).toList());
            } catch (Throwable e) {
                fixed.completeExceptionally(e);
            }
        });
        assertThat(fixed.get(30, TimeUnit.SECONDS)).containsExactly(true, true, false);
    }

    @Test
    void anExpiredVersionIsRevisedPastTheNewestToTheFormsDateTermsAndNotes() {
        Product chair = product("100", "50");
        // Created with yesterday as its expiry date, so it is already overdue.
        Quotation q = create(customer(), LocalDate.now().minusDays(1), stocked(chair, 2, "0"));
        // This unstored revision takes version 2 and keeps the past expiry date.
        quotationService.reviseQuotation(q.getId(), null, q.getExpiryDate(), null, null, null, null, null);
        LocalDate until = LocalDate.now().plusDays(7);
        // Revising v1 again gets v3, not a second v2, so numbering continues past the newest
        // version in the group; the expiry date, terms and notes come from the arguments.
        Quotation v3 = quotationService.reviseQuotation(q.getId(), "new date", until, "cash", "Deliver", "Thanks", null, null);
        assertThat(v3.getQuotationNumber()).isEqualTo(q.getQuotationGroupNumber() + "-v3");
        assertThat(v3).extracting(Quotation::getExpiryDate, Quotation::getPaymentTerms, Quotation::getDeliveryTerms,
                Quotation::getNotes).containsExactly(until, "cash", "Deliver", "Thanks");
        quotationService.markSent(v3.getId());
        // Converting after sending gives 2 at 100 = 200.
        assertThat(quotationService.convertToSale(v3.getId(), null, null).getTotal()).isEqualByComparingTo("200");
    }

    @Test
    void statusChangesFollowUpsAndExpiryShowInTheAnalyticsList() {
        Product desk = product("300", "10");
        Customer customer = customer();
        Quotation q = create(customer, null, stocked(desk, 1, "0"));

        // Sending stamps sentAt, and each follow-up adds one to the count, so two calls give 2.
        assertThat(quotationService.markSent(q.getId()).getSentAt()).isNotNull();
        quotationService.recordFollowUp(q.getId());
        assertThat(quotationService.recordFollowUp(q.getId()).getFollowUpCount()).isEqualTo(2);
        // This shown sequence allows accepted, then rejected, then cancelled.
        assertThat(quotationService.markAccepted(q.getId()).getStatus()).isEqualTo(Quotation.Status.ACCEPTED);
        assertThat(quotationService.markRejected(q.getId()).getStatus()).isEqualTo(Quotation.Status.REJECTED);
        assertThat(quotationService.cancel(q.getId()).getStatus()).isEqualTo(Quotation.Status.CANCELLED);

        // Both quotations are past their expiry date, but only the one that was sent is expected
        // to expire; the draft stays DRAFT.
        Quotation overdue = create(customer, LocalDate.now().minusDays(1), stocked(desk, 2, "0"));
        Quotation draft = create(customer, LocalDate.now().minusDays(1), stocked(desk, 2, "0"));
        quotationService.markSent(overdue.getId());
        // Other tests' overdue quotations may be expired by the same call, hence at least 1 rather
        // than exactly 1.
        assertThat(quotationService.expireOverdue()).isGreaterThanOrEqualTo(1);

        List<Quotation> all = quotationService.findAll();
        // The checks read the customer and items from findAll's results, so it must return them
        // filled in.
        assertThat(all).filteredOn(x -> x.getId().equals(overdue.getId())).singleElement().satisfies(x -> {
            assertThat(x.getStatus()).isEqualTo(Quotation.Status.EXPIRED);
            assertThat(x.getCustomer().getName()).isEqualTo(customer.getName());
            assertThat(x.getItems()).hasSize(1);
        });
        assertThat(all).filteredOn(x -> x.getId().equals(draft.getId())).singleElement()
                .satisfies(x -> assertThat(x.getStatus()).isEqualTo(Quotation.Status.DRAFT));
        // An expired quotation cannot be converted, and the message names its status.
        assertThatThrownBy(() -> quotationService.convertToSale(overdue.getId(), null, null))
                .hasMessageContaining("Current status: EXPIRED");
    }

    @Test
    void anAcceptedQuotationBecomesASaleAtTheQuotedPrices() {
        Product bed = product("1000", "5");
        Product lamp = product("200", "8");
        Customer customer = customer();
        Quotation q = create(customer, null, stocked(bed, 2, "100"), stocked(lamp, 3, "0"), custom("Assembly", 1, "300"));
        // A draft cannot be converted; it must be accepted or sent first.
        assertThatThrownBy(() -> quotationService.convertToSale(q.getId(), null, null)).hasMessageContaining("Current status: DRAFT");
        quotationService.markAccepted(q.getId());

        // Pays 1000 into the bank account on a credit sale against a quoted total of 2400, which
        // leaves 1400 due.
        Sale sale = quotationService.convertToSale(q.getId(), new BigDecimal("1000"), AccountType.BANK, Sale.SaleType.CREDIT);
        Sale found = saleRepository.findByIdWithItems(sale.getId()).orElseThrow();
        assertThat(found.getItems()).hasSize(2);                          // the custom line stays out
        assertThat(found.getTotal()).isEqualByComparingTo("2400");        // 2 x 900 + 3 x 200, as quoted
        assertThat(found.getBalanceDue()).isEqualByComparingTo("1400");
        // Stock goes from 5 to 3 for the two beds sold; the new customer's balance goes from
        // nothing to the 1400 due.
        assertThat(productRepository.findById(bed.getId()).orElseThrow().getQuantityOnHand()).isEqualByComparingTo("3");
        assertThat(customerRepository.findById(customer.getId()).orElseThrow().getCurrentBalance()).isEqualByComparingTo("1400");

        // Read back through the repository to check that the quotation now records the conversion
        // and its sale id.
        Quotation converted = quotationRepository.findById(q.getId()).orElseThrow();
        assertThat(converted.getStatus()).isEqualTo(Quotation.Status.CONVERTED);
        assertThat(converted.getConvertedSaleId()).isEqualTo(sale.getId());
        // A second conversion is refused because the status is now CONVERTED.
        assertThatThrownBy(() -> quotationService.convertToSale(q.getId(), null, null)).hasMessageContaining("CONVERTED");

        // A quotation with only custom lines cannot become a sale, even after it has been sent.
        Quotation onlyCustom = create(customer, null, custom("Consulting", 2, "1000"));
        quotationService.markSent(onlyCustom.getId());
        assertThatThrownBy(() -> quotationService.convertToSale(onlyCustom.getId(), null, null))
                .hasMessageContaining("no stocked products");
    }

    @Test
    void theQuotationPdfCarriesItsNumberLinesAndTotal() throws Exception {
        Product shelf = product("750", "4");
        Customer customer = customer();
        Quotation q = create(customer, null, stocked(shelf, 2, "50"), custom("Wall fixing", 1, "400"));
        // Passes the instance returned by findAll rather than q itself.
        File pdf = quotationPdfService.generateQuotationPdf(quotationService.findAll().stream()
                .filter(x -> x.getId().equals(q.getId())).findFirst().orElseThrow());
        String text;
        // Try-with-resources closes the loaded PDF after its text is extracted.
        try (PDDocument doc = PDDocument.load(pdf)) {
            text = new PDFTextStripper().getText(doc);
        }
        // 2 at (750 - 50) plus 400 comes to 1800, which the PDF prints with a thousands separator
        // as "1,800".
        assertThat(text).contains(q.getQuotationNumber(), shelf.getName(), "Wall fixing", customer.getName(), "1,800");
    }
}
