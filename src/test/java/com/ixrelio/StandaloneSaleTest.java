/*
 * Saves a new product with 10 on hand and a new customer through their services, makes a credit
 * sale of 4 units through SalesService, then reads each result back through the repositories. The
 * total of 400 is 4 × the selling price of 100, and the balance due of 250 is 400 − 150. The same
 * 250 is expected as the customer's balance, and the stock left is 10 − 4 = 6. Exactly one SOLD
 * movement of −4 must point back at the sale.
 */
package com.ixrelio;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerRepository;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.inventory.StockMovement;
import com.ixrelio.inventory.StockMovementRepository;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;
import com.ixrelio.product.ProductService;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleRepository;
import com.ixrelio.sales.SalesService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import java.math.BigDecimal;
import java.time.Year;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

/** Boots the stand-alone context from the program's own configuration and makes a credit sale through it. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class StandaloneSaleTest {

    @Autowired ProductService productService;
    @Autowired ProductRepository productRepository;
    @Autowired CustomerService customerService;
    @Autowired CustomerRepository customerRepository;
    @Autowired SalesService salesService;
    @Autowired SaleRepository saleRepository;
    @Autowired StockMovementRepository stockMovementRepository;

    @Test
    void aCreditSaleLowersStockRecordsTheMovementAndRaisesTheCustomerBalance() {
        Product product = new Product();
        // Names and codes carry System.nanoTime(), so data saved by earlier runs or other tests
        // does not clash with this run's rows.
        product.setName("Test soap " + System.nanoTime());
        product.setCode("T" + System.nanoTime());
        product.setUnitOfMeasure("pcs");
        product.setBuyingPrice(new BigDecimal("60"));
        product.setSellingPrice(new BigDecimal("100"));
        product.setMinSellingPrice(new BigDecimal("80"));
        product.setQuantityOnHand(new BigDecimal("10"));
        // The saved instance is kept, because its id is what the sale line and the later lookups
        // use.
        product = productService.save(product);

        Customer customer = new Customer();
        customer.setName("Test customer " + System.nanoTime());
        customer = customerService.save(customer);

        // The line gives no price, and the asserted total of 400 shows that the product's selling
        // price of 100 is the one used.
        Sale sale = salesService.createSale(customer.getId(), Sale.SaleType.CREDIT,
                List.of(new SalesService.SaleLineRequest(product.getId(), 4, null)),
                new BigDecimal("150"), CashBankTransaction.AccountType.CASH, "test", true, null, "Net 30");

        // The sale is read back with its items through findByIdWithItems, so the checks use stored
        // values and not the object createSale returned.
        Sale found = saleRepository.findByIdWithItems(sale.getId()).orElseThrow();
        assertThat(found.getTotal()).isEqualByComparingTo("400");
        assertThat(found.getBalanceDue()).isEqualByComparingTo("250");
        // The generated invoice number must contain the current year.
        assertThat(found.getInvoiceNumber()).contains(String.valueOf(Year.now().getValue()));
        assertThat(productRepository.findById(product.getId()).orElseThrow().getQuantityOnHand()).isEqualByComparingTo("6");
        // singleElement fails if the sale wrote no movement or more than one; the quantity is
        // negative because stock went out.
        assertThat(stockMovementRepository.findByReferenceTypeAndReferenceId("SALE", sale.getId()))
                .singleElement()
                .satisfies(m -> {
                    assertThat(m.getMovementType()).isEqualTo(StockMovement.MovementType.SOLD);
                    assertThat(m.getQuantity()).isEqualByComparingTo("-4");
                });
        // The customer starts with no sales of its own, so its balance should equal this sale's
        // 250 balance due.
        assertThat(customerRepository.findById(customer.getId()).orElseThrow().getCurrentBalance()).isEqualByComparingTo("250");
    }
}
