/*
 * Drives the service catalogue and the pricing service through a Spring Boot context. A service is
 * built from a header offering plus a ServiceDetails bundle of rates, parameters, materials and
 * staff, saved with create or update, and then priced with quote. Each helper keeps the tests
 * short: header gives every offering a fresh code, details wraps the four lists, and quote fills
 * only the id, quantity, minutes and parameter values of a line input and leaves its last four
 * fields null. The tests check both the saved collections and the money figures each pricing model
 * yields.
 */
package com.ixrelio.services;

import com.ixrelio.EbosApplication;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.services.ServiceCatalogService.MaterialRequest;
import com.ixrelio.services.ServiceCatalogService.ParameterRequest;
import com.ixrelio.services.ServiceCatalogService.RateRequest;
import com.ixrelio.services.ServiceCatalogService.ServiceDetails;
import com.ixrelio.services.ServiceCatalogService.StaffRequest;
import com.ixrelio.services.ServicePricingService.ServiceLineInput;
import com.ixrelio.services.ServicePricingService.ServiceQuote;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The service catalogue (add, edit, list, toggle) and the price quote of a service line. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class ServiceCatalogAndPricingTest {

    @Autowired ServiceCatalogService catalog;
    @Autowired ServicePricingService pricing;
    @Autowired ProductService productService;

    private static BigDecimal bd(String v) { return new BigDecimal(v); }

    /**
     * The code is made unique on each call so that offerings from other tests do not trip the
     * catalogue's duplicate-code check.
     */
    private static ServiceOffering header(String name, PricingModel model) {
        ServiceOffering h = new ServiceOffering();
        h.setName(name);
        h.setCode("T-" + System.nanoTime());
        h.setPricingModel(model);
        return h;
    }

    private static ServiceDetails details(List<RateRequest> rates, List<ParameterRequest> params,
                                          List<MaterialRequest> materials, List<StaffRequest> staff) {
        return new ServiceDetails(rates, params, materials, staff);
    }

    /**
     * A null quantity string is passed through as null instead of being parsed.
     */
    private ServiceQuote quote(Long id, String qty, Integer minutes, Map<String, BigDecimal> params) {
        return pricing.quote(new ServiceLineInput(id, qty == null ? null : bd(qty), minutes, params,
                null, null, null, null));
    }

    @Test
    void addEditListAndToggleAServiceWithAllItsCollections() {
        // A product is saved first so that the first material row can refer to it by id.
        Product shampoo = new Product();
        shampoo.setName("Svc shampoo " + System.nanoTime());
        shampoo.setCode("SS" + System.nanoTime());
        shampoo.setUnitOfMeasure("pcs");
        shampoo.setBuyingPrice(bd("8000"));
        shampoo.setSellingPrice(bd("12000"));
        shampoo.setMinSellingPrice(bd("10000"));
        shampoo.setQuantityOnHand(bd("10"));
        shampoo = productService.save(shampoo);

        String name = "Carpet wash " + System.nanoTime();
        ServiceOffering h = header(name, PricingModel.FIXED);
        h.setBasePrice(bd("50000"));
        h.setFloorPrice(bd("40000"));
        // Two material rows cover both kinds: one tied to the saved product with no price of its
        // own, and a free-text Brush row with a price, a percent markup and its boolean set to
        // true. The staff row asks for a headcount of two.
        ServiceOffering saved = catalog.create(h, details(List.of(), List.of(),
                List.of(new MaterialRequest(shampoo.getId(), null, bd("0.5"), null, null, null, false, null),
                        new MaterialRequest(null, "Brush", bd("1"), bd("2000"), MarkupType.PERCENT, bd("10"), true, null)),
                List.of(new StaffRequest("Cleaner", 2, bd("1.5"), false, bd("5000"), true))));

        ServiceOffering loaded = catalog.getWithDetails(saved.getId());
        assertThat(loaded.getMaterials()).hasSize(2);
        assertThat(loaded.getStaff()).singleElement().satisfies(s -> assertThat(s.getHeadcount()).isEqualTo(2));
        // The first 12 characters are Carpet wash plus a trailing space, upper-cased, so search
        // must match part of the name and ignore case.
        assertThat(catalog.search(name.substring(0, 12).toUpperCase())).extracting(ServiceOffering::getId)
                .contains(saved.getId());

        // Edit: the model changes to time based and the collections are replaced wholesale.
        ServiceOffering changes = header(name, PricingModel.TIME_BASED);
        // Copying the saved code over the fresh one from header keeps the service's code unchanged
        // by the edit.
        changes.setCode(loaded.getCode());
        changes.setActive(true);
        // Materials are passed as null here and come back empty, so on update a null list clears
        // its collection rather than keeping the old rows.
        catalog.update(saved.getId(), changes, details(
                List.of(new RateRequest(TimeUnitType.HOUR, bd("20000")), new RateRequest(TimeUnitType.DAY, bd("120000"))),
                null, null, List.of(new StaffRequest("Consultant", 1, null, true, bd("10000"), false))));
        ServiceOffering edited = catalog.getWithDetails(saved.getId());
        assertThat(edited.getPricingModel()).isEqualTo(PricingModel.TIME_BASED);
        assertThat(edited.getRates()).hasSize(2);
        assertThat(edited.getMaterials()).isEmpty();
        assertThat(edited.getStaff()).singleElement().satisfies(s -> assertThat(s.isFollowsDuration()).isTrue());

        // A disabled service drops out of findActive but stays in findAll, and quoting it is
        // refused.
        catalog.setActive(saved.getId(), false);
        assertThat(catalog.findActive()).extracting(ServiceOffering::getId).doesNotContain(saved.getId());
        assertThat(catalog.findAll()).extracting(ServiceOffering::getId).contains(saved.getId());
        assertThatThrownBy(() -> quote(saved.getId(), "1", 60, null)).hasMessageContaining("disabled");
    }

    @Test
    void theCatalogueRefusesIncompleteServicesAndSavesNothing() {
        ServiceOffering noName = header(" ", PricingModel.FIXED);
        // The name is only spaces, so the blank check has to trim before testing.
        assertThatThrownBy(() -> catalog.create(noName, null)).hasMessage("Service name is required");

        ServiceOffering timed = header("Timed " + System.nanoTime(), PricingModel.TIME_BASED);
        // A time-based service needs at least one rate and may not list the same time unit twice;
        // after both refusals, a search by the name finds nothing.
        assertThatThrownBy(() -> catalog.create(timed, details(List.of(), null, null, null)))
                .hasMessageContaining("at least one rate");
        assertThatThrownBy(() -> catalog.create(timed, details(List.of(new RateRequest(TimeUnitType.HOUR, bd("1")),
                new RateRequest(TimeUnitType.HOUR, bd("2"))), null, null, null))).hasMessageContaining("listed twice");
        assertThat(catalog.search(timed.getName())).isEmpty();

        ServiceOffering perUnit = header("Per unit " + System.nanoTime(), PricingModel.PER_UNIT);
        // A per-unit service with no unit price is refused, and a multi-parameter service set to
        // MULTIPLY also needs a unit price.
        assertThatThrownBy(() -> catalog.create(perUnit, null)).hasMessageContaining("unit price greater than zero");

        ServiceOffering multiply = header("Multiply " + System.nanoTime(), PricingModel.MULTI_PARAMETER);
        multiply.setParameterCombine(ParameterCombine.MULTIPLY);
        assertThatThrownBy(() -> catalog.create(multiply, details(null,
                List.of(new ParameterRequest("Length", "m", null, null)), null, null)))
                .hasMessageContaining("set the unit price");

        ServiceOffering fixed = header("Fixed " + System.nanoTime(), PricingModel.FIXED);
        ServiceOffering first = catalog.create(fixed, null);
        ServiceOffering clash = header("Other " + System.nanoTime(), PricingModel.FIXED);
        // The clashing code is the first code in lower case with spaces around it, so the
        // duplicate check trims and ignores case.
        clash.setCode(" " + first.getCode().toLowerCase() + " ");
        assertThatThrownBy(() -> catalog.create(clash, null)).hasMessageContaining("already uses the code");
    }

    @Test
    void theQuoteFollowsEachPricingModel() {
        // Time based: 2 h 45 min rounds up to 3 h at a 30 min increment; 7 h 15 min costs a day.
        ServiceOffering t = header("Consulting " + System.nanoTime(), PricingModel.TIME_BASED);
        t.setBillingIncrementMinutes(30);
        Long timed = catalog.create(t, details(List.of(new RateRequest(TimeUnitType.HOUR, bd("20000")),
                new RateRequest(TimeUnitType.DAY, bd("120000"))), null, null,
                List.of(new StaffRequest("Consultant", 1, null, true, bd("10000"), false)))).getId();
        // 165 minutes rounds up to 180 at the 30-minute increment, so 3 hours at 20000 gives
        // 60000. Labour of 27500 is the duration-following consultant at 10000 for the actual 2.75
        // hours, not the billed 3. Books cost is 0 because there are no materials.
        ServiceQuote q = quote(timed, null, 165, null);
        assertThat(q.billableMinutes()).isEqualTo(180);
        assertThat(q.standardPrice()).isEqualByComparingTo("60000");
        assertThat(q.labourCost()).isEqualByComparingTo("27500");
        assertThat(q.booksCost()).isEqualByComparingTo("0");
        // 435 minutes bills as 450, which is 7.5 hours or 150000 at the hour rate, yet the quote
        // is the 120000 day rate.
        assertThat(quote(timed, null, 435, null).standardPrice()).isEqualByComparingTo("120000");
        // A time-based quote with no minutes is refused.
        assertThatThrownBy(() -> quote(timed, null, null, null)).hasMessageContaining("how long");

        // Per unit: set-up price once plus the unit price per unit; a minimum charge tops it up.
        ServiceOffering u = header("Windows " + System.nanoTime(), PricingModel.PER_UNIT);
        u.setBasePrice(bd("10000"));
        u.setUnitPrice(bd("3000"));
        u.setMinimumCharge(bd("20000"));
        Long perUnit = catalog.create(u, null).getId();
        // For 5 units, 10000 set-up plus 5 × 3000 gives 25000; 2 units give 16000, which is below
        // the 20000 minimum, so 20000 is charged.
        assertThat(quote(perUnit, "5", null, null).standardPrice()).isEqualByComparingTo("25000");
        assertThat(quote(perUnit, "2", null, null).standardPrice()).isEqualByComparingTo("20000");

        // Multi-parameter: multiplied values, a missing value takes its default.
        ServiceOffering m = header("Painting " + System.nanoTime(), PricingModel.MULTI_PARAMETER);
        m.setParameterCombine(ParameterCombine.MULTIPLY);
        m.setUnitPrice(bd("8000"));
        Long multi = catalog.create(m, details(null, List.of(new ParameterRequest("Length", "m", null, bd("4")),
                new ParameterRequest("Height", "m", null, bd("3"))), null, null)).getId();
        // Only a lower-case length is given, so parameter names match without regard to case, and
        // height takes its default of 3: 5 × 3 × 8000 = 120000.
        assertThat(quote(multi, null, null, Map.of("length", bd("5"))).standardPrice()).isEqualByComparingTo("120000");

        // Cost plus: markup on the job cost; a charged material is billed on its own line.
        ServiceOffering c = header("Repair " + System.nanoTime(), PricingModel.COST_PLUS);
        c.setCostPlusMarkupPercent(bd("30"));
        c.setOverheadPercent(bd("10"));
        c.setOtherCostPerUnit(bd("5000"));
        Long costPlus = catalog.create(c, details(null, null, List.of(new MaterialRequest(null, "Fuse", bd("2"),
                bd("1500"), MarkupType.PERCENT, bd("20"), true, null)), null)).getId();
        // The expected figures fit this trace: two fuses at 1500 plus 5000 other cost make the
        // 8000 books cost, and 10 percent overhead brings it to 8800. The 30 percent markup
        // applies to 8800 less the 3000 fuse cost, giving 7540, and the fuses are billed at 1500
        // plus 20 percent, 3600, for 11140.
        ServiceQuote cq = quote(costPlus, null, null, null);
        assertThat(cq.jobCost()).isEqualByComparingTo("8800");
        assertThat(cq.standardPrice()).isEqualByComparingTo("11140");
        assertThat(cq.booksCost()).isEqualByComparingTo("8000");
    }
}
