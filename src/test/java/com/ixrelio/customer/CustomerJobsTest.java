/*
 * Runs the customer jobs against the service and its repositories. It covers adding, editing with
 * a stored photo, delete and restore with paged searches, a credit sale paid off in parts, and a
 * bulk import that keeps good rows and reports bad ones. Names carry a nanoTime tag so the
 * searches count only this test's customers.
 */
package com.ixrelio.customer;

import com.ixrelio.EbosApplication;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.cashbank.CashBankTransactionRepository;
import com.ixrelio.core.ImageStorageService;
import com.ixrelio.customer.CustomerService.CustomerImportDto;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleRepository;
import com.ixrelio.sales.SalesService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.test.context.ActiveProfiles;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Customers: browse, add and edit with photo, delete and restore, payment, purchase history, import. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class CustomerJobsTest {

    @Autowired CustomerService customerService;
    @Autowired CustomerRepository customerRepository;
    @Autowired ImageStorageService imageStorageService;
    @Autowired ProductService productService;
    @Autowired SalesService salesService;
    @Autowired SaleRepository saleRepository;
    @Autowired CashBankTransactionRepository cashRepository;

    private static BigDecimal bd(String v) { return new BigDecimal(v); }

    private Customer customer(String name) {
        Customer c = new Customer();
        c.setName(name);
        return customerService.save(c);
    }

    @Test
    void browseAddEditWithPhotoDeleteAndRestore(@TempDir Path dir) throws Exception {
        String tag = "Cust" + System.nanoTime();
        Customer a = customer(tag + " Alice");
        customer(tag + " Bob");
        Customer c = customer(tag + " Carol");

        // Edit with a photo, stored the way the form stores it.
        Path photo = dir.resolve("p.png");
        // A blank 20 by 20 PNG is written as the source image, and storeCustomerPhoto returns the
        // path kept on the customer.
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", photo.toFile());
        a.setPhotoPath(imageStorageService.storeCustomerPhoto(photo));
        a.setEmail("alice@example.com");
        // Saving again persists the photo path and email, which are checked on a fresh load below.
        customerService.save(a);
        Customer reloaded = customerRepository.findById(a.getId()).orElseThrow();
        assertThat(reloaded.getEmail()).isEqualTo("alice@example.com");
        assertThat(imageStorageService.exists(reloaded.getPhotoPath())).isTrue();

        customerService.deleteCustomer(c.getId());
        // A page size of 1 shows that the total counts both remaining active customers while the
        // page itself holds only one.
        Page<Customer> active = customerService.searchActive(tag, PageRequest.of(0, 1));
        assertThat(active.getTotalElements()).isEqualTo(2);
        assertThat(active.getContent()).hasSize(1);
        // searchAll still counts the deleted customer, so deletion hides the row rather than
        // removing it.
        assertThat(customerService.searchAll(tag, PageRequest.of(0, 10)).getTotalElements()).isEqualTo(3);

        customerService.restoreCustomer(c.getId());
        assertThat(customerService.searchActive(tag, PageRequest.of(0, 10)).getTotalElements()).isEqualTo(3);
        // Restoring an already active customer is refused.
        assertThatThrownBy(() -> customerService.restoreCustomer(c.getId())).hasMessageContaining("already active");

        Customer blank = new Customer();
        blank.setName("  ");
        assertThatThrownBy(() -> customerService.save(blank)).hasMessage("Customer name is required");
        Customer negative = new Customer();
        negative.setName(tag + " Neg");
        negative.setCreditLimit(bd("-1"));
        assertThatThrownBy(() -> customerService.save(negative)).hasMessageContaining("cannot be negative");
        // Neither refused save added a customer, so the count is still the three tagged ones.
        assertThat(customerService.searchAll(tag, PageRequest.of(0, 10)).getTotalElements()).isEqualTo(3);
    }

    @Test
    void aPaymentAgainstACreditSaleLowersWhatIsOwedAndShowsInTheHistory() {
        Product p = new Product();
        p.setName("Cust product " + System.nanoTime());
        p.setCode("CP" + System.nanoTime());
        p.setUnitOfMeasure("pcs");
        p.setBuyingPrice(bd("8000"));
        p.setSellingPrice(bd("12000"));
        p.setMinSellingPrice(bd("10000"));
        p.setQuantityOnHand(bd("10"));
        p = productService.save(p);
        // The outstanding total is read as a baseline, since other tests leave balances of their
        // own.
        Customer alice = customer("Payer " + System.nanoTime());
        BigDecimal owedBefore = customerService.totalOutstandingBalance();

        // Two units at 12000 make 24000, and the 4000 paid now leaves 20000 owed on the customer's
        // balance.
        Sale sale = salesService.createSale(alice.getId(), Sale.SaleType.CREDIT,
                List.of(new SalesService.SaleLineRequest(p.getId(), 2, null)),
                bd("4000"), CashBankTransaction.AccountType.CASH, null, false, null, null);
        assertThat(customerRepository.findById(alice.getId()).orElseThrow().getCurrentBalance()).isEqualByComparingTo("20000");
        assertThat(customerService.totalOutstandingBalance().subtract(owedBefore)).isEqualByComparingTo("20000");

        // Paying 15000 by bank lowers the balance to 5000 on both the customer and the sale, and
        // books one SALE_PAYMENT ledger row for that amount.
        salesService.recordPaymentAgainstSale(sale.getId(), bd("15000"), CashBankTransaction.AccountType.BANK);
        assertThat(customerRepository.findById(alice.getId()).orElseThrow().getCurrentBalance()).isEqualByComparingTo("5000");
        assertThat(saleRepository.findById(sale.getId()).orElseThrow().getBalanceDue()).isEqualByComparingTo("5000");
        assertThat(cashRepository.findBySourceTypeAndSourceIdOrderByTransactionDateDesc("SALE_PAYMENT", sale.getId()))
                .singleElement().satisfies(t -> assertThat(t.getAmount()).isEqualByComparingTo("15000"));

        // More than is owed is capped at the balance.
        salesService.recordPaymentAgainstSale(sale.getId(), bd("9000"), CashBankTransaction.AccountType.CASH);
        // Paying 9000 against the 5000 left brings the balance to 0, not below it.
        assertThat(customerRepository.findById(alice.getId()).orElseThrow().getCurrentBalance()).isEqualByComparingTo("0");

        // The payments add no sales, so the history holds the one sale with its single line.
        assertThat(saleRepository.findByCustomerIdWithItems(alice.getId(), PageRequest.of(0, 20)).getContent())
                .singleElement().satisfies(s -> assertThat(s.getItems()).hasSize(1));
    }

    @Test
    void importSavesGoodRowsAndReportsEachBadOne() {
        String tag = "Imp" + System.nanoTime();
        // There are four rows: a padded name with details, a blank name, a negative amount and a
        // bare name. The blank-name row and the negative row are the ones that fail.
        CustomerService.ImportResult result = customerService.importCustomers(List.of(
                new CustomerImportDto(" " + tag + " Carol ", "Atim, Sons & Co", "0772", "", null, "Retail", bd("50000"), null),
                new CustomerImportDto("", null, "0773", null, null, null, null, null),
                new CustomerImportDto(tag + " Eve", null, null, null, null, null, bd("-5"), null),
                new CustomerImportDto(tag + " Dan", null, null, null, null, null, null, null)));
        assertThat(result.successCount()).isEqualTo(2);
        assertThat(result.errors()).hasSize(2);
        // Errors follow input order, so index 1 is Eve's row, reported by name together with the
        // reason.
        assertThat(result.errors().get(1)).contains(tag + " Eve").contains("negative");
        List<Customer> saved = customerService.search(tag);
        // Carol is stored with the spaces around her name trimmed.
        assertThat(saved).extracting(Customer::getName).containsExactlyInAnyOrder(tag + " Carol", tag + " Dan");
        assertThat(saved).allSatisfy(c -> {
            assertThat(c.isActive()).isTrue();
            assertThat(c.getEmail()).isNull();
        });
    }
}
