/*
 * Drives PurchaseService in the ebos-standalone context and checks every effect of a purchase on
 * the other stores: product stock and buying price, cost batches, packaging prices, cash and bank
 * entries, and the supplier's balance. Small helpers save a uniquely named supplier and product,
 * then read back stock, balance and the summed cash entries of one source type and id. One test
 * buys in crates and in plain units. One pays, edits, overpays and deletes a credit purchase. One
 * shows that selling purchased stock locks the purchase against edit and delete.
 */
package com.ixrelio.purchase;

import com.ixrelio.EbosApplication;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.cashbank.CashBankTransactionRepository;
import com.ixrelio.inventory.BatchCostingService;
import com.ixrelio.inventory.PurchaseBatch;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;
import com.ixrelio.product.ProductService;
import com.ixrelio.product.SupplierPackagingService;
import com.ixrelio.product.SupplierProductPackagingRepository;
import com.ixrelio.purchase.PurchaseService.PurchaseLineRequest;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SalesService;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierRepository;
import com.ixrelio.supplier.SupplierService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import java.math.BigDecimal;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Purchases: new purchase (packaging and plain units, paid and on credit), pay, edit, delete. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class PurchaseServiceTest {

    @Autowired PurchaseService purchaseService;
    @Autowired SupplierService supplierService;
    @Autowired SupplierRepository supplierRepository;
    @Autowired ProductService productService;
    @Autowired ProductRepository productRepository;
    @Autowired SupplierPackagingService packagingService;
    @Autowired SupplierProductPackagingRepository packagingRepository;
    @Autowired BatchCostingService batchCostingService;
    @Autowired CashBankTransactionRepository cashRepository;
    @Autowired SalesService salesService;

    /**
     * Builds from the string form, so amounts keep the scale written in the test.
     */
    private static BigDecimal bd(String v) { return new BigDecimal(v); }

    /**
     * Name and code end in System.nanoTime(), which keeps products from different tests or runs
     * distinct. Stock starts at zero, so each stock assertion reads only what this test's
     * purchases and sales did.
     */
    private Product product(String name, String buy, String sell) {
        Product p = new Product();
        p.setName(name + " " + System.nanoTime());
        p.setCode("P" + System.nanoTime());
        p.setUnitOfMeasure("pcs");
        p.setBuyingPrice(bd(buy));
        p.setSellingPrice(bd(sell));
        p.setMinSellingPrice(bd(buy));
        p.setQuantityOnHand(BigDecimal.ZERO);
        return productService.save(p);
    }

    private Supplier supplier() {
        Supplier s = new Supplier();
        s.setName("Purch supplier " + System.nanoTime());
        return supplierService.save(s);
    }

    /**
     * Adds up the amounts of every cash or bank entry recorded for one source type and source id.
     * Entries that cancel each other therefore count as zero in the assertions.
     */
    private BigDecimal cashOut(String type, Long id) {
        return cashRepository.findBySourceTypeAndSourceIdOrderByTransactionDateDesc(type, id).stream()
                .map(CashBankTransaction::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Both readers reload the stored row, so the assertion sees the value after the service's
     * changes, not the one on the object the test built.
     */
    private BigDecimal stock(Product p) { return productRepository.findById(p.getId()).orElseThrow().getQuantityOnHand(); }

    private BigDecimal balance(Supplier s) { return supplierRepository.findById(s.getId()).orElseThrow().getCurrentBalance(); }

    @Test
    void aPurchaseInPackagingAndPlainUnitsMovesStockBatchesMoneyAndTheSupplierBalance() {
        Supplier jinja = supplier();
        Product soda = product("Soda", "1000", "1500");
        Product comb = product("Comb", "1000", "2500");
        // Defines a 24-unit Crate packaging of Soda for this supplier.
        Long crate = packagingService.create(soda.getId(), new SupplierPackagingService.PackagingDefinitionRequest(
                jinja.getId(), null, "Crate", bd("24"), null, null, true, null)).getId();
        // Turns 3 crates at 21600 each into base units: 3 × 24 = 72 units at 21600 / 24 = 900 per
        // unit. The soda line below uses these values.
        SupplierPackagingService.PurchaseConversionResult crates =
                packagingService.resolveForPurchase(crate, bd("3"), bd("21600"));

        // The soda line carries the crate name, crate count and packaging id besides its base
        // quantity and cost. The comb line uses the shorter constructor with plain units.
        Purchase purchase = purchaseService.createPurchase(jinja.getId(), "JB-1", List.of(
                        new PurchaseLineRequest(soda.getId(), crates.baseQuantity(), crates.costPerBaseUnit(),
                                crates.purchaseUnitName(), crates.purchaseUnitQuantity(), crate, bd("21600")),
                        new PurchaseLineRequest(comb.getId(), bd("20"), bd("900"))),
                bd("50000"), CashBankTransaction.AccountType.CASH, true, null);

        // Total = 72 × 900 + 20 × 900 = 64800 + 18000 = 82800. With 50000 paid the status is
        // PARTIAL, and the supplier is owed 82800 − 50000 = 32800.
        assertThat(purchase.getTotal()).isEqualByComparingTo("82800");
        assertThat(purchase.getStatus()).isEqualTo(Purchase.Status.PARTIAL);
        assertThat(stock(soda)).isEqualByComparingTo("72");
        assertThat(stock(comb)).isEqualByComparingTo("20");
        // The product's buying price follows the purchase's per-unit cost, 900, not the 1000 it
        // was created with.
        assertThat(productRepository.findById(soda.getId()).orElseThrow().getBuyingPrice()).isEqualByComparingTo("900");
        // Each line gets its own cost batch, so two batches at 900 are expected.
        assertThat(batchCostingService.batchesForPurchase(purchase.getId())).extracting(PurchaseBatch::getUnitCost)
                .usingElementComparator(BigDecimal::compareTo).containsExactlyInAnyOrder(bd("900"), bd("900"));
        assertThat(packagingRepository.findById(crate).orElseThrow().getLastPurchasePrice()).isEqualByComparingTo("21600");
        assertThat(cashOut("PURCHASE", purchase.getId())).isEqualByComparingTo("50000");
        assertThat(balance(jinja)).isEqualByComparingTo("32800");
        // Only the packaged line keeps a display unit, and it shows 3 crates rather than 72 base
        // units.
        assertThat(purchaseService.getWithItems(purchase.getId()).getItems())
                .filteredOn(i -> i.getDisplayUnitName() != null).singleElement()
                .satisfies(i -> assertThat(i.getDisplayUnitQuantity()).isEqualByComparingTo("3"));
    }

    @Test
    void payEditAndDeleteKeepMoneyStockAndBalanceInStep() {
        Supplier kw = supplier();
        Product shampoo = product("Shampoo", "8000", "12000");
        // 10 × 7500 = 75000 bought with nothing paid, so the purchase is UNPAID and the whole
        // total goes onto the supplier's balance.
        Purchase first = purchaseService.createPurchase(kw.getId(), "INV-1",
                List.of(new PurchaseLineRequest(shampoo.getId(), bd("10"), bd("7500"))),
                BigDecimal.ZERO, CashBankTransaction.AccountType.CASH, false, null);
        assertThat(first.getStatus()).isEqualTo(Purchase.Status.UNPAID);
        assertThat(balance(kw)).isEqualByComparingTo("75000");

        // A bank payment of 20000 lowers the balance to 55000 and is recorded under
        // PURCHASE_PAYMENT. A zero amount is refused.
        purchaseService.recordPaymentAgainstPurchase(first.getId(), bd("20000"), CashBankTransaction.AccountType.BANK);
        assertThat(balance(kw)).isEqualByComparingTo("55000");
        assertThat(cashOut("PURCHASE_PAYMENT", first.getId())).isEqualByComparingTo("20000");
        assertThatThrownBy(() -> purchaseService.recordPaymentAgainstPurchase(first.getId(), BigDecimal.ZERO,
                CashBankTransaction.AccountType.CASH)).hasMessageContaining("positive");

        // Edit with the amount paid so far: the earlier payment is counted once, not twice.
        Purchase edited = purchaseService.updatePurchase(first.getId(), "INV-1",
                List.of(new PurchaseLineRequest(shampoo.getId(), bd("8"), bd("7500"))),
                bd("20000"), CashBankTransaction.AccountType.CASH, false, null);
        // Under the first id, entries of both source types sum to zero, while the edited purchase
        // holds 20000 under PURCHASE. Both checks cannot hold for one id, so the edit yields a
        // purchase with a new id. Stock becomes 8, and the balance becomes 8 × 7500 − 20000 =
        // 40000.
        assertThat(cashOut("PURCHASE_PAYMENT", first.getId())).isEqualByComparingTo("0");
        assertThat(cashOut("PURCHASE", first.getId())).isEqualByComparingTo("0");
        assertThat(cashOut("PURCHASE", edited.getId())).isEqualByComparingTo("20000");
        assertThat(stock(shampoo)).isEqualByComparingTo("8");
        assertThat(balance(kw)).isEqualByComparingTo("40000");

        // Overpaying is capped at the balance due.
        purchaseService.recordPaymentAgainstPurchase(edited.getId(), bd("99000"), CashBankTransaction.AccountType.CASH);
        // Of the 99000 offered, only the 40000 still due is recorded. This brings the balance to
        // zero and the status to PAID.
        assertThat(purchaseService.getWithItems(edited.getId()).getStatus()).isEqualTo(Purchase.Status.PAID);
        assertThat(cashOut("PURCHASE_PAYMENT", edited.getId())).isEqualByComparingTo("40000");
        assertThat(balance(kw)).isEqualByComparingTo("0");

        // Delete undoes stock and every payment of the purchase.
        purchaseService.deletePurchase(edited.getId());
        // Deleting removes the 8 units and leaves both source types summing to zero. The purchase
        // can then no longer be loaded.
        assertThat(stock(shampoo)).isEqualByComparingTo("0");
        assertThat(cashOut("PURCHASE", edited.getId()).add(cashOut("PURCHASE_PAYMENT", edited.getId())))
                .isEqualByComparingTo("0");
        assertThatThrownBy(() -> purchaseService.getWithItems(edited.getId())).hasMessageContaining("not found");
    }

    @Test
    void aPurchaseWhoseStockWasSoldCanNoLongerBeEditedOrDeleted() {
        Supplier s = supplier();
        Product soap = product("Soap", "1000", "1500");
        // This overload takes no account type. The 10 units at 1000 are paid in full.
        Purchase p = purchaseService.createPurchase(s.getId(), null,
                List.of(new PurchaseLineRequest(soap.getId(), bd("10"), bd("1000"))),
                bd("10000"), false, null);
        // While none of its stock has left, the purchase may be changed.
        assertThat(purchaseService.checkModifiable(p.getId()).canModify()).isTrue();

        // Selling 2 of the 10 units makes the purchase unmodifiable. Delete and update are both
        // refused, stock stays at 10 − 2 = 8, and the 10000 payment is left as it was.
        salesService.createSale(null, Sale.SaleType.CASH, List.of(new SalesService.SaleLineRequest(soap.getId(), 2, null)),
                bd("3000"), CashBankTransaction.AccountType.CASH, null, false, null, null);
        assertThat(purchaseService.checkModifiable(p.getId()).canModify()).isFalse();
        assertThatThrownBy(() -> purchaseService.deletePurchase(p.getId())).hasMessageContaining("already been sold");
        assertThatThrownBy(() -> purchaseService.updatePurchase(p.getId(), null,
                List.of(new PurchaseLineRequest(soap.getId(), bd("5"), bd("1000"))), bd("5000"),
                CashBankTransaction.AccountType.CASH, false, null)).hasMessageContaining("already been sold");
        assertThat(stock(soap)).isEqualByComparingTo("8");
        assertThat(cashOut("PURCHASE", p.getId())).isEqualByComparingTo("10000");
    }
}
