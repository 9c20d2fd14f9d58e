/*
 * Drives the inventory services end to end inside a full Spring Boot context under the
 * ebos-standalone profile, as the inventory views would call them. Every test builds its own
 * products through the product helper. Their names and codes carry a nanoTime suffix, so tests
 * that share one database never collide. Stock is always read back through onHand, so each
 * assertion sees what the services persisted. The tests cover unit breakdown of stock levels,
 * adjustments and the movement history they leave, refused adjustments, the stock-take lifecycle
 * of start, count, complete and approve, and FIFO batch costing across a purchase, an
 * over-delivery adjustment and a sale.
 */
package com.ixrelio.inventory;

import com.ixrelio.EbosApplication;
import com.ixrelio.product.Category;
import com.ixrelio.product.CategoryService;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;
import com.ixrelio.product.ProductService;
import com.ixrelio.product.ProductUnit;
import com.ixrelio.product.UnitConversionService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.purchase.PurchaseService;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleRepository;
import com.ixrelio.sales.SalesService;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import java.math.BigDecimal;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The inventory jobs, through the services as the inventory views call them. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class InventoryJobsTest {

    @Autowired ProductService productService;
    /**
     * The repositories are used only to re-read persisted state after a service call, never to
     * write it.
     */
    @Autowired ProductRepository productRepository;
    @Autowired CategoryService categoryService;
    @Autowired UnitConversionService unitConversionService;
    @Autowired InventoryAdjustmentService adjustmentService;
    @Autowired InventoryService inventoryService;
    @Autowired StockTakeService stockTakeService;
    @Autowired BatchCostingService batchCostingService;
    @Autowired PurchaseService purchaseService;
    @Autowired SupplierService supplierService;
    @Autowired SalesService salesService;
    @Autowired SaleRepository saleRepository;

    /**
     * Builds and saves a product with the given quantity on hand, always in the base unit
     * "bottle". The later assertions show that this opening quantity yields one opening-stock
     * movement and one OPENING_STOCK batch at the given cost. The category may be null to keep the
     * product outside any category-scoped stock take.
     */
    Product product(String name, Category category, String qty, String cost) {
        Product p = new Product();
        p.setName(name + " " + System.nanoTime());
        p.setCode("INV" + System.nanoTime());
        p.setCategory(category);
        p.setUnitOfMeasure("bottle");
        p.setBuyingPrice(new BigDecimal(cost));
        p.setSellingPrice(new BigDecimal("2000"));
        p.setMinSellingPrice(new BigDecimal("1800"));
        p.setQuantityOnHand(new BigDecimal(qty));
        return productService.save(p);
    }

    /**
     * Goes back to the repository instead of reading the instance returned at creation, because
     * adjustments, stock takes and sales change the stored row and not that object.
     */
    BigDecimal onHand(Product p) {
        return productRepository.findById(p.getId()).orElseThrow().getQuantityOnHand();
    }

    @Test
    void stockLevelsAreShownInTheProductsOwnUnits() {
        // 50 bottles at a cost of 1000. The units defined next express that stock as crates of 24
        // and packs of 6, with bottle as the base.
        Product p = product("Soda", null, "50", "1000");
        unitConversionService.replaceUnitsForProduct(p.getId(), List.of(
                new UnitConversionService.UnitDefinitionRequest("crate", new BigDecimal("24"), ProductUnit.UnitRole.BOTH, null),
                new UnitConversionService.UnitDefinitionRequest("pack", new BigDecimal("6"), ProductUnit.UnitRole.SALES, null)));

        // 50 breaks into 2 crates (48) and a remainder of 2 bottles. The pack does not appear
        // because a remainder of 2 holds no pack of 6, so units with a zero count are left out of
        // the breakdown.
        assertThat(unitConversionService.decompose(p, new BigDecimal("50")))
                .extracting(UnitConversionService.DecomposedQuantity::unitName, d -> d.quantity().intValue())
                .containsExactly(org.assertj.core.groups.Tuple.tuple("crate", 2), org.assertj.core.groups.Tuple.tuple("bottle", 2));
        // 31 = 1 crate (24) + 1 pack (6) + 1 bottle, largest unit first. This shows that the
        // sales-only pack is still used for display.
        assertThat(unitConversionService.decomposeToDisplayString(p, new BigDecimal("31"))).isEqualTo("1 crate + 1 pack + 1 bottle");
        // Zero still yields a string, naming the base unit in the plural.
        assertThat(unitConversionService.decomposeToDisplayString(p, BigDecimal.ZERO)).isEqualTo("0 bottles");
    }

    @Test
    void adjustmentsChangeStockAndShowInAdjustmentAndMovementHistory() {
        // Starts at 10, and every reason below is applied once to this one product.
        Product p = product("Juice", null, "10", "500");
        for (AdjustmentReason reason : AdjustmentReason.values()) {
            // OTHER is the only reason given an explanation, because the refusal tests show that
            // OTHER without a non-blank explanation is rejected.
            String explanation = reason == AdjustmentReason.OTHER ? "found behind shelf" : null;
            // Reasons flagged as typical increases, and OTHER, add 2, while every other reason
            // removes 1. The totals in the comment below follow from that split.
            BigDecimal delta = reason.isTypicallyIncrease() || reason == AdjustmentReason.OTHER ? new BigDecimal("2") : new BigDecimal("-1");
            InventoryAdjustment a = adjustmentService.createAdjustment(p.getId(), delta, reason, explanation, "note " + reason.name(), null);
            // Each adjustment records the stock before it and the stock after it, and the two
            // always differ by exactly the delta.
            assertThat(a.getNewQuantity()).isEqualByComparingTo(a.getPreviousQuantity().add(delta));
        }
        // 10 - 7 (seven decreasing reasons) + 2 (over-delivery) + 2 (other) = 7
        assertThat(onHand(p)).isEqualByComparingTo("7");
        // A search by product code with every other filter null returns one adjustment per reason.
        assertThat(adjustmentService.search(p.getCode(), null, null, null, null)).hasSize(AdjustmentReason.values().length);
        // Narrowing by name, the THEFT reason and a date range of today alone leaves the single
        // theft adjustment.
        assertThat(adjustmentService.search(p.getName(), AdjustmentReason.THEFT, java.time.LocalDate.now(), java.time.LocalDate.now(), null)).hasSize(1);
        List<StockMovement> history = inventoryService.movementsForProduct(p.getId());
        assertThat(history).hasSize(AdjustmentReason.values().length + 1); // + opening stock
        // The DAMAGED_ITEMS reason becomes a DAMAGED movement. Its notes are the reason's display
        // label, " - ", then the note passed in.
        assertThat(history).filteredOn(m -> m.getMovementType() == StockMovement.MovementType.DAMAGED).singleElement()
                .satisfies(m -> assertThat(m.getNotes()).isEqualTo("Damaged Items - note DAMAGED_ITEMS"));
        // For OTHER, the free-text explanation is what lands in the movement notes.
        assertThat(history).filteredOn(m -> "found behind shelf".equals(m.getNotes())).hasSize(1);
        // The first movement listed for this product also shows up in the shop-wide
        // recent-movements list.
        assertThat(inventoryService.recentMovements()).extracting(StockMovement::getId).contains(history.get(0).getId());
    }

    @Test
    void rejectedAdjustmentsChangeNothing() {
        // Starts at 5, so each refused call below would be visible as a change from 5.
        Product p = product("Water", null, "5", "300");
        // A removal of 6 would leave -1, so it is refused before anything is written.
        assertThatThrownBy(() -> adjustmentService.createAdjustment(p.getId(), new BigDecimal("-6"), AdjustmentReason.THEFT, null, null, null))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("negative stock");
        // A zero written with three decimal places is still treated as zero, so the check compares
        // by value and not by scale.
        assertThatThrownBy(() -> adjustmentService.createAdjustment(p.getId(), new BigDecimal("0.000"), AdjustmentReason.LOST_ITEMS, null, null, null))
                .hasMessageContaining("must not be zero");
        // A whitespace-only explanation counts as missing for OTHER.
        assertThatThrownBy(() -> adjustmentService.createAdjustment(p.getId(), BigDecimal.ONE, AdjustmentReason.OTHER, " ", null, null))
                .hasMessageContaining("explain");
        assertThatThrownBy(() -> adjustmentService.createAdjustment(p.getId(), BigDecimal.ONE, null, null, null, null))
                .hasMessageContaining("reason is required");
        // None of the four refused calls left behind a stock change, an adjustment record or a
        // movement. The one movement left is the opening stock.
        assertThat(onHand(p)).isEqualByComparingTo("5");
        assertThat(adjustmentService.findForProduct(p.getId())).isEmpty();
        assertThat(inventoryService.movementsForProduct(p.getId())).hasSize(1);
    }

    @Test
    void aStockTakeByCategoryIsCountedCompletedAndApprovedIntoStock() {
        // Two products sit in the new category and one sits outside it. The outside product proves
        // that the category scope is respected both when lines are built and when the session is
        // approved.
        Category category = categoryService.createCategory("Count " + System.nanoTime(), null);
        Product a = product("Flour", category, "10", "100");
        Product b = product("Salt", category, "4", "100");
        Product other = product("Oil", null, "3", "100");

        // A BY_CATEGORY session creates one count line per product in the category, so the
        // uncategorised oil product gets no line.
        StockTakeSession session = stockTakeService.startSession(StockTakeSession.Scope.BY_CATEGORY, category.getId(), null, null, "monthly");
        assertThat(session.getLines()).extracting(l -> l.getProduct().getId()).containsExactlyInAnyOrder(a.getId(), b.getId());
        Long lineA = session.getLines().stream().filter(l -> l.getProduct().getId().equals(a.getId())).findFirst().orElseThrow().getId();
        Long lineB = session.getLines().stream().filter(l -> l.getProduct().getId().equals(b.getId())).findFirst().orElseThrow().getId();

        // Only Flour is counted, so completion is refused while one line has no count.
        stockTakeService.recordCount(session.getId(), lineA, new BigDecimal("7"));
        assertThatThrownBy(() -> stockTakeService.completeSession(session.getId())).hasMessageContaining("1 product(s) still need");
        assertThatThrownBy(() -> stockTakeService.recordCount(session.getId(), lineB, new BigDecimal("-1"))).hasMessageContaining("negative");
        // Approval is allowed only from the Completed state, and the session is still open here.
        assertThatThrownBy(() -> stockTakeService.approveSession(session.getId(), null)).hasMessageContaining("Only a Completed");
        stockTakeService.recordCount(session.getId(), lineB, new BigDecimal("4"));
        // Completing locks the counts, so recordCount afterwards is refused.
        stockTakeService.completeSession(session.getId());
        assertThatThrownBy(() -> stockTakeService.recordCount(session.getId(), lineB, BigDecimal.ONE)).hasMessageContaining("no longer be edited");

        // Approval writes each counted quantity into stock. Flour goes from 10 to 7, Salt stays at
        // 4, and Oil, which had no line, is untouched.
        StockTakeSession approved = stockTakeService.approveSession(session.getId(), null);
        assertThat(approved.getStatus()).isEqualTo(StockTakeSession.Status.APPROVED);
        assertThat(onHand(a)).isEqualByComparingTo("7");
        assertThat(onHand(b)).isEqualByComparingTo("4");
        assertThat(onHand(other)).isEqualByComparingTo("3");
        // Flour gets exactly one PHYSICAL_COUNT_CORRECTION adjustment, linked back to its session.
        // Salt was counted at its system quantity, so no adjustment is made for it.
        assertThat(adjustmentService.findForProduct(a.getId())).singleElement().satisfies(adj -> {
            assertThat(adj.getReason()).isEqualTo(AdjustmentReason.PHYSICAL_COUNT_CORRECTION);
            assertThat(adj.getSourceStockTakeSessionId()).isEqualTo(session.getId());
        });
        assertThat(adjustmentService.findForProduct(b.getId())).isEmpty();
        // An approved session cannot be approved a second time.
        assertThatThrownBy(() -> stockTakeService.approveSession(session.getId(), null)).hasMessageContaining("Only a Completed");

        // A SELECTED_PRODUCTS session needs at least one product id. With one id, its line starts
        // from the product's current system quantity of 3.
        assertThatThrownBy(() -> stockTakeService.startSession(StockTakeSession.Scope.SELECTED_PRODUCTS, null, List.of(), null, null))
                .hasMessageContaining("at least one product");
        assertThat(stockTakeService.startSession(StockTakeSession.Scope.SELECTED_PRODUCTS, null, List.of(other.getId()), null, null).getLines())
                .singleElement().satisfies(l -> assertThat(l.getSystemQuantity()).isEqualByComparingTo("3"));
    }

    @Test
    void stockBoughtAndSoldIsCostedFromBatchesFirstInFirstOut() {
        Supplier supplier = new Supplier();
        supplier.setName("Batch supplier " + System.nanoTime());
        supplier = supplierService.save(supplier);
        Product p = product("Rice", null, "4", "100");                     // opening batch: 4 at 100
        // Buys 3 units at 120, a line total of 360, which adds a PURCHASE batch beside the opening
        // batch of 4 at 100.
        purchaseService.createPurchase(supplier.getId(), "INV-" + System.nanoTime(),
                List.of(new PurchaseService.PurchaseLineRequest(p.getId(), new BigDecimal("3"), new BigDecimal("120"))),
                new BigDecimal("360"), false, null);
        // An over-delivery of 2 adds a third batch, of source ADJUSTMENT, priced at the highest
        // cost seen so far.
        adjustmentService.createAdjustment(p.getId(), new BigDecimal("2"), AdjustmentReason.SUPPLIER_OVER_DELIVERY, null, null, null);

        List<PurchaseBatch> batches = batchCostingService.batchesForProduct(p.getId());
        assertThat(batches).extracting(PurchaseBatch::getSource).containsExactlyInAnyOrder(
                PurchaseBatch.Source.OPENING_STOCK, PurchaseBatch.Source.PURCHASE, PurchaseBatch.Source.ADJUSTMENT);
        assertThat(batches).filteredOn(b -> b.getSource() == PurchaseBatch.Source.ADJUSTMENT).singleElement()
                .satisfies(b -> assertThat(b.getUnitCost()).isEqualByComparingTo("120")); // highest known cost
        // 4 opening + 3 purchased + 2 over-delivered = 9.
        assertThat(onHand(p)).isEqualByComparingTo("9");

        // Selling 5: 4 from the opening batch at 100 and 1 from the purchase at 120 -> line cost 520
        Sale sale = salesService.createSale(null, Sale.SaleType.CASH,
                List.of(new SalesService.SaleLineRequest(p.getId(), 5, null)),
                new BigDecimal("10000"), CashBankTransaction.AccountType.CASH, null, false, null, null);
        // The value stored for the line is 4 × 100 + 1 × 120 = 520, taken oldest batch first.
        assertThat(saleRepository.findByIdWithItems(sale.getId()).orElseThrow().getItems()).singleElement()
                .satisfies(i -> assertThat(i.getUnitCostAtSale()).isEqualByComparingTo("520"));
        // After the sale, the opening batch is empty, the purchase batch has 3 - 1 = 2 left, and
        // the adjustment batch still has its 2.
        assertThat(batchCostingService.batchesForProduct(p.getId())).extracting(b -> b.getSource() + ":" + b.getRemainingQuantity().intValue())
                .containsExactlyInAnyOrder("OPENING_STOCK:0", "PURCHASE:2", "ADJUSTMENT:2");
        // Batch remainders and stock on hand must stay equal, here at 4.
        assertThat(batchCostingService.totalBatchQuantity(p.getId())).isEqualByComparingTo(onHand(p));

        // Beyond the batches, the shortfall is costed at the buying price.
        BatchCostingService.ConsumptionResult used = batchCostingService.consumeFifo(p.getId(), new BigDecimal("5"));
        assertThat(used.totalCost()).isEqualByComparingTo("580"); // 2 x 120 + 2 x 120 + 1 x 100
        // Restoring the consumptions puts the 4 batch units back, bringing the total back to 4.
        // The shortfall unit belonged to no batch, so nothing is restored for it.
        batchCostingService.restore(used.consumptions());
        assertThat(batchCostingService.totalBatchQuantity(p.getId())).isEqualByComparingTo("4");
    }
}
