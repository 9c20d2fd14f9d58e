/*
 * Integration tests of BundleService on a full Spring context under the ebos-standalone profile.
 * Products are saved through ProductService and bundle headers built by helpers; every name and
 * code carries System.nanoTime() so that records from earlier runs never collide. The tests cover
 * the three pricing methods and the promotional window, the cost, price and margin figures, how
 * expandForSale splits a fixed price when an out-of-stock optional part is left out, and
 * validation that rejects incomplete bundles while leaving stored data as it was.
 */
package com.ixrelio.bundle;

import com.ixrelio.EbosApplication;
import com.ixrelio.bundle.BundleService.ComponentRequest;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Bundles: add and edit under each type and pricing method, the list figures, and the items view. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class BundleServiceTest {

    @Autowired BundleService bundleService;
    @Autowired ProductService productService;

    private static BigDecimal bd(String v) { return new BigDecimal(v); }

    /**
     * The minimum selling price is set to the buying price; the quantity on hand decides whether
     * an optional part can be sold.
     */
    private Product product(String name, String buy, String sell, String qty) {
        Product p = new Product();
        p.setName(name + " " + System.nanoTime());
        p.setCode("B" + System.nanoTime());
        p.setUnitOfMeasure("pcs");
        p.setBuyingPrice(bd(buy));
        p.setSellingPrice(bd(sell));
        p.setMinSellingPrice(bd(buy));
        p.setQuantityOnHand(bd(qty));
        return productService.save(p);
    }

    /**
     * Leaves every price field unset so each test adds only what its pricing method needs.
     */
    private static ProductBundle header(ProductBundle.BundleType type, ProductBundle.PricingMethod method) {
        ProductBundle b = new ProductBundle();
        b.setName("Kit " + System.nanoTime());
        b.setCode("K" + System.nanoTime());
        b.setBundleType(type);
        b.setPricingMethod(method);
        return b;
    }

    @Test
    void addAndEditBundlesUnderEachTypeAndPricingMethod() {
        Product shampoo = product("Shampoo", "8000", "12000", "20");
        Product conditioner = product("Conditioner", "5000", "9000", "15");
        Product comb = product("Comb", "1000", "2500", "40");
        // The comb line has quantity 2, is optional and carries the note "spare".
        List<ComponentRequest> parts = List.of(
                new ComponentRequest(shampoo.getId(), bd("1"), "pcs", false, null),
                new ComponentRequest(conditioner.getId(), bd("1"), "pcs", false, null),
                new ComponentRequest(comb.getId(), bd("2"), "pcs", true, "spare"));

        ProductBundle fixed = header(ProductBundle.BundleType.PERMANENT, ProductBundle.PricingMethod.FIXED);
        fixed.setFixedPrice(bd("25000"));
        ProductBundle saved = bundleService.create(fixed, parts);
        ProductBundle listed = bundleService.findAll().stream()
                .filter(b -> b.getId().equals(saved.getId())).findFirst().orElseThrow();
        // Cost 8000 + 5000 + 2 x 1000 = 15000, so the optional comb counts toward cost; margin
        // (25000 - 15000) / 25000 = 40%.
        assertThat(bundleService.componentCost(listed)).isEqualByComparingTo("15000");
        assertThat(bundleService.effectiveSellingPrice(listed)).isEqualByComparingTo("25000");
        assertThat(bundleService.marginPercent(listed)).isEqualByComparingTo("40.0");
        // The items view loads the components with their optional flag.
        assertThat(bundleService.get(saved.getId()).getComponents())
                .extracting(BundleComponent::isOptionalComponent).containsExactly(false, false, true);

        // Edit to cost plus markup, with two components.
        ProductBundle calculated = header(ProductBundle.BundleType.PERMANENT, ProductBundle.PricingMethod.CALCULATED);
        // The name and code are reused so the edit targets the same bundle.
        calculated.setName(saved.getName());
        calculated.setCode(saved.getCode());
        calculated.setMarkupPercent(bd("50"));
        calculated.setActive(true);
        bundleService.update(saved.getId(), calculated, parts.subList(0, 2));
        ProductBundle edited = bundleService.get(saved.getId());
        assertThat(edited.getComponents()).hasSize(2);
        // Only shampoo and conditioner remain: cost 8000 + 5000 = 13000, and a 50% markup gives
        // 13000 x 1.5 = 19500.
        assertThat(bundleService.effectiveSellingPrice(edited)).isEqualByComparingTo("19500");

        ProductBundle sum = header(ProductBundle.BundleType.PERMANENT, ProductBundle.PricingMethod.SUM_OF_SELLING_PRICES);
        ProductBundle sumSaved = bundleService.create(sum, parts.subList(1, 3));
        // Conditioner 9000 plus two combs at 2500 is 14000, so each selling price is multiplied by
        // the component quantity.
        assertThat(bundleService.effectiveSellingPrice(bundleService.get(sumSaved.getId()))).isEqualByComparingTo("14000");

        // A promotional bundle sells at its promo price only inside its window.
        ProductBundle promo = header(ProductBundle.BundleType.PROMOTIONAL, ProductBundle.PricingMethod.CALCULATED);
        promo.setMarkupPercent(bd("20"));
        promo.setPromoPrice(bd("6500"));
        promo.setPromoStartDate(LocalDate.now().minusDays(1));
        promo.setPromoEndDate(LocalDate.now().plusDays(1));
        ProductBundle promoSaved = bundleService.create(promo, List.of(new ComponentRequest(comb.getId(), bd("5"), "pcs", false, null)));
        // The window runs from yesterday to tomorrow, so the promo price applies.
        assertThat(bundleService.effectiveSellingPrice(bundleService.get(promoSaved.getId()))).isEqualByComparingTo("6500");
        promo.setPromoStartDate(LocalDate.now().plusDays(2));
        promo.setPromoEndDate(LocalDate.now().plusDays(3));
        bundleService.update(promoSaved.getId(), promo, List.of(new ComponentRequest(comb.getId(), bd("5"), "pcs", false, null)));
        ProductBundle later = bundleService.get(promoSaved.getId());
        // Outside the window the calculated price applies: five combs cost 5000, and a 20% markup
        // gives 6000; the bundle also reports itself as not currently available.
        assertThat(bundleService.effectiveSellingPrice(later)).isEqualByComparingTo("6000");
        assertThat(later.isCurrentlyAvailable()).isFalse();

        bundleService.setActive(sumSaved.getId(), false);
        // A deactivated bundle drops out of findActive, yet the lower-cased code still finds it,
        // so search ignores case and includes inactive bundles.
        assertThat(bundleService.findActive()).extracting(ProductBundle::getId).doesNotContain(sumSaved.getId());
        assertThat(bundleService.search(sumSaved.getCode().toLowerCase())).extracting(ProductBundle::getId)
                .containsExactly(sumSaved.getId());
    }

    @Test
    void aBundleSoldWithoutItsOutOfStockOptionalPartSplitsItsPriceByTheIncludedParts() {
        Product shampoo = product("Shampoo", "8000", "12000", "20");
        Product conditioner = product("Conditioner", "5000", "8000", "15");
        // Zero stock on the optional comb is what leads expandForSale to leave it out.
        Product comb = product("Comb", "1000", "5000", "0");
        ProductBundle fixed = header(ProductBundle.BundleType.PERMANENT, ProductBundle.PricingMethod.FIXED);
        fixed.setFixedPrice(bd("20000"));
        ProductBundle saved = bundleService.create(fixed, List.of(
                new ComponentRequest(shampoo.getId(), bd("1"), "pcs", false, null),
                new ComponentRequest(conditioner.getId(), bd("1"), "pcs", false, null),
                new ComponentRequest(comb.getId(), bd("1"), "pcs", true, null)));

        // 20000 split 12000 : 8000, as the comb is left out.
        assertThat(bundleService.expandForSale(saved.getId(), 1))
                .extracting(BundleService.BundleSaleLine::allocatedUnitPrice)
                .usingElementComparator(BigDecimal::compareTo)
                .containsExactly(bd("12000"), bd("8000"));
    }

    @Test
    void incompleteBundlesAreRefusedAndAFailedEditKeepsTheOldBundle() {
        Product soap = product("Soap", "1000", "1500", "10");
        List<ComponentRequest> one = List.of(new ComponentRequest(soap.getId(), bd("1"), "pcs", false, null));

        ProductBundle noCode = header(ProductBundle.BundleType.PERMANENT, ProductBundle.PricingMethod.CALCULATED);
        // A code of only a space counts as missing.
        noCode.setCode(" ");
        assertThatThrownBy(() -> bundleService.create(noCode, one)).hasMessage("Bundle code is required");
        ProductBundle noPrice = header(ProductBundle.BundleType.PERMANENT, ProductBundle.PricingMethod.FIXED);
        // A FIXED bundle without a fixed price is refused.
        assertThatThrownBy(() -> bundleService.create(noPrice, one)).hasMessageContaining("valid fixed price");
        ProductBundle reversed = header(ProductBundle.BundleType.PROMOTIONAL, ProductBundle.PricingMethod.CALCULATED);
        reversed.setPromoStartDate(LocalDate.now().plusDays(5));
        // An end date before the start date is refused.
        reversed.setPromoEndDate(LocalDate.now());
        assertThatThrownBy(() -> bundleService.create(reversed, one)).hasMessageContaining("start date");
        ProductBundle empty = header(ProductBundle.BundleType.PERMANENT, ProductBundle.PricingMethod.CALCULATED);
        assertThatThrownBy(() -> bundleService.create(empty, List.of())).hasMessageContaining("at least one component");
        // A refused create stores nothing under its code.
        assertThat(bundleService.search(empty.getCode())).isEmpty();

        // The same header succeeds once it has a component.
        ProductBundle ok = bundleService.create(empty, one);
        ProductBundle change = header(ProductBundle.BundleType.PERMANENT, ProductBundle.PricingMethod.CALCULATED);
        change.setName("Renamed " + System.nanoTime());
        change.setCode(ok.getCode());
        // A zero quantity is refused on update, and the checks that follow show the stored name
        // and components unchanged.
        assertThatThrownBy(() -> bundleService.update(ok.getId(), change,
                List.of(new ComponentRequest(soap.getId(), bd("0"), "pcs", false, null))))
                .hasMessageContaining("greater than zero");
        ProductBundle after = bundleService.get(ok.getId());
        assertThat(after.getName()).isEqualTo(empty.getName());
        assertThat(after.getComponents()).hasSize(1);
    }
}
