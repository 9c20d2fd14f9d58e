/*
 * Maintains product bundles: it validates and saves bundle headers with their component lists,
 * derives cost, price and margin live from the component products, and splits a bundle sale into
 * priced component lines. create and update both call validateHeader, then applyComponents, then
 * save and write an audit entry for the current user. Pricing is layered: componentCost and
 * standardComponentValue feed suggestedPrice and effectiveSellingPrice, which in turn feed
 * grossProfit and marginPercent. expandForSale reuses checkAvailability and this pricing, while
 * recordBundleSale stores sale figures supplied by the caller.
 */
package com.ixrelio.bundle;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.core.SecurityUtils;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Core business logic for product bundles.
 *
 * <p>Availability and costing are derived live from the component products.
 * Selling a bundle expands it into its component products — see
 * {@link #expandForSale(Long, int)}.
 */
@Service
public class BundleService {

    private final ProductBundleRepository bundleRepository;
    private final ProductRepository productRepository;
    private final BundleSaleRecordRepository bundleSaleRecordRepository;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;

    public BundleService(ProductBundleRepository bundleRepository,
                         ProductRepository productRepository,
                         BundleSaleRecordRepository bundleSaleRecordRepository,
                         AuditLogService auditLogService,
                         SecurityUtils securityUtils) {
        this.bundleRepository = bundleRepository;
        this.productRepository = productRepository;
        this.bundleSaleRecordRepository = bundleSaleRecordRepository;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
    }

    // ---------------------------------------------------------------------
    // Editing types
    // ---------------------------------------------------------------------

    /** Component row requested for a bundle. */
    public record ComponentRequest(Long productId, BigDecimal quantity, String unitOfMeasure,
                                   boolean optionalComponent, String notes) {}

    /** One component that cannot be fully satisfied, and how it falls short. */
    public record ComponentShortage(Product product, BigDecimal required, BigDecimal available) {}

    /** One component product line produced by expanding a bundle into a sale. */
    public record BundleSaleLine(Product product, BigDecimal quantity, BigDecimal allocatedUnitPrice) {}

    // ---------------------------------------------------------------------
    // CRUD
    // ---------------------------------------------------------------------

    public List<ProductBundle> findAll() {
        // Loads components and products together with the bundles, so costing needs no further
        // lookups.
        return bundleRepository.findAllWithComponents();
    }

    public List<ProductBundle> findActive() {
        // Filters in memory, so every call first loads all bundles with their components.
        return findAll().stream().filter(ProductBundle::isCurrentlyAvailable).toList();
    }

    public List<ProductBundle> search(String term) {
        // One term fills both parameters, so a bundle matches when either its name or its code
        // contains it.
        return bundleRepository.findByNameContainingIgnoreCaseOrCodeContainingIgnoreCase(term, term);
    }

    @Transactional
    public ProductBundle create(ProductBundle bundle, List<ComponentRequest> componentRequests) {
        validateHeader(bundle);
        applyComponents(bundle, componentRequests);

        // The audit entry reads name, code and id from the instance returned by save.
        ProductBundle saved = bundleRepository.save(bundle);
        auditLogService.log(securityUtils.currentUsername(),
                "CREATE",
                "Created bundle: " + saved.getName() + " (Code: " + saved.getCode() + ")",
                "Bundle",
                saved.getId());
        return saved;
    }

    @Transactional
    public ProductBundle update(Long bundleId, ProductBundle changes, List<ComponentRequest> componentRequests) {
        // changes only carries new header values; it is validated but never saved, and its own id
        // is ignored.
        validateHeader(changes);

        ProductBundle existing = get(bundleId);
        existing.setName(changes.getName());
        existing.setCode(changes.getCode());
        existing.setDescription(changes.getDescription());
        existing.setCategory(changes.getCategory());
        existing.setBundleType(changes.getBundleType());
        existing.setPricingMethod(changes.getPricingMethod());
        existing.setFixedPrice(changes.getFixedPrice());
        existing.setMarkupPercent(changes.getMarkupPercent());
        existing.setPromoStartDate(changes.getPromoStartDate());
        existing.setPromoEndDate(changes.getPromoEndDate());
        existing.setPromoPrice(changes.getPromoPrice());
        existing.setActive(changes.isActive());
        existing.setNotes(changes.getNotes());

        // Replace components wholesale.
        existing.getComponents().clear();
        // The old components were cleared just above, so an empty or invalid request list throws
        // here; as an unchecked exception in a transactional method, it also rolls back the header
        // changes.
        applyComponents(existing, componentRequests);

        ProductBundle updated = bundleRepository.save(existing);
        auditLogService.log(securityUtils.currentUsername(),
                "UPDATE",
                "Updated bundle: " + updated.getName() + " (ID: " + updated.getId() + ")",
                "Bundle",
                updated.getId());
        return updated;
    }

    @Transactional
    public void setActive(Long bundleId, boolean active) {
        ProductBundle bundle = get(bundleId);
        bundle.setActive(active);
        bundleRepository.save(bundle);
        auditLogService.log(securityUtils.currentUsername(),
                active ? "ENABLE" : "DISABLE",
                (active ? "Enabled" : "Disabled") + " bundle: " + bundle.getName(),
                "Bundle",
                bundleId);
    }

    // ---------------------------------------------------------------------
    // Validation & component resolution
    // ---------------------------------------------------------------------

    private void validateHeader(ProductBundle bundle) {
        if (bundle.getName() == null || bundle.getName().isBlank()) {
            throw new IllegalArgumentException("Bundle name is required");
        }
        if (bundle.getCode() == null || bundle.getCode().isBlank()) {
            throw new IllegalArgumentException("Bundle code is required");
        }
        // fixedPrice must be non-null and zero or more, so a zero price passes. Other pricing
        // methods skip this check.
        if (bundle.getPricingMethod() == ProductBundle.PricingMethod.FIXED
                && (bundle.getFixedPrice() == null || bundle.getFixedPrice().compareTo(BigDecimal.ZERO) < 0)) {
            throw new IllegalArgumentException("A fixed-price bundle needs a valid fixed price");
        }
        // Dates are compared only when both are set, so open-ended windows and equal start and end
        // dates pass.
        if (bundle.getBundleType() == ProductBundle.BundleType.PROMOTIONAL
                && bundle.getPromoStartDate() != null && bundle.getPromoEndDate() != null
                && bundle.getPromoStartDate().isAfter(bundle.getPromoEndDate())) {
            throw new IllegalArgumentException("Promotional start date must be before the end date");
        }
    }

    private void applyComponents(ProductBundle bundle, List<ComponentRequest> requests) {
        // Null and empty lists are both rejected, so every bundle saved here has at least one
        // component.
        if (requests == null || requests.isEmpty()) {
            throw new IllegalArgumentException("A bundle needs at least one component");
        }
        for (ComponentRequest req : requests) {
            Product product = productRepository.findById(req.productId())
                    .orElseThrow(() -> new IllegalArgumentException("Product not found: " + req.productId()));
            // Requiring a strictly positive quantity keeps the per-unit division in expandForSale
            // away from zero.
            if (req.quantity() == null || req.quantity().compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("Component quantity must be greater than zero: " + product.getName());
            }
            // Rows are added in request order, with no check for duplicate products.
            bundle.addComponent(new BundleComponent(product, req.quantity(),
                    req.unitOfMeasure(), req.optionalComponent(), req.notes()));
        }
    }

    // ---------------------------------------------------------------------
    // Costing & pricing
    // ---------------------------------------------------------------------

    public ProductBundle get(Long id) {
        // An unknown id becomes an IllegalArgumentException rather than an empty result.
        return bundleRepository.findWithComponentsById(id)
                .orElseThrow(() -> new IllegalArgumentException("Bundle not found: " + id));
    }

    /** Sum of current component line costs. */
    public BigDecimal componentCost(ProductBundle bundle) {
        // Optional components are included, and a bundle with no components sums to zero.
        return bundle.getComponents().stream()
                .map(BundleComponent::lineCost)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Sum of current component standard values. */
    public BigDecimal standardComponentValue(ProductBundle bundle) {
        // This total drives SUM_OF_SELLING_PRICES pricing and the revenue split in expandForSale.
        return bundle.getComponents().stream()
                .map(BundleComponent::lineStandardValue)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Suggested price from the markup: cost x (1 + markup%), rounded to 0dp.
     * Falls back to the bare cost when no markup percentage is set.
     */
    public BigDecimal suggestedPrice(ProductBundle bundle) {
        BigDecimal cost = componentCost(bundle);
        // Without a markup, the cost comes back unrounded.
        if (bundle.getMarkupPercent() == null) {
            return cost;
        }
        // Example: a cost of 123.40 with a markup of 25 gives a factor of 1.25, and 123.40 x 1.25
        // = 154.25, which rounds half up to 154.
        BigDecimal markupFactor = BigDecimal.ONE
                .add(bundle.getMarkupPercent().divide(BigDecimal.valueOf(100)));
        return cost.multiply(markupFactor).setScale(0, RoundingMode.HALF_UP);
    }

    /** The price this bundle actually sells for today, per its pricing method. */
    public BigDecimal effectiveSellingPrice(ProductBundle bundle) {
        // The promo price applies only when the type is PROMOTIONAL, today falls in the promo
        // window and a promo price is set; otherwise the pricing method decides.
        if (bundle.getBundleType() == ProductBundle.BundleType.PROMOTIONAL
                && bundle.isWithinPromoWindow() && bundle.getPromoPrice() != null) {
            return bundle.getPromoPrice();
        }
        return switch (bundle.getPricingMethod()) {
            // A FIXED bundle that lacks a fixed price falls back to the markup suggestion.
            case FIXED -> bundle.getFixedPrice() != null ? bundle.getFixedPrice() : suggestedPrice(bundle);
            case SUM_OF_SELLING_PRICES -> standardComponentValue(bundle);
            case CALCULATED -> suggestedPrice(bundle);
        };
    }

    public BigDecimal grossProfit(ProductBundle bundle) {
        return effectiveSellingPrice(bundle).subtract(componentCost(bundle));
    }

    public BigDecimal marginPercent(ProductBundle bundle) {
        BigDecimal price = effectiveSellingPrice(bundle);
        // A zero price returns zero instead of dividing by zero. Example: price 200 and cost 150
        // give a profit of 50, and 50 x 100 / 200 = 25.0 at one decimal place.
        if (price.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return grossProfit(bundle)
                .multiply(BigDecimal.valueOf(100))
                .divide(price, 1, RoundingMode.HALF_UP);
    }

    // ---------------------------------------------------------------------
    // Availability & sale expansion
    // ---------------------------------------------------------------------

    /**
     * Required components that cannot be fully satisfied for {@code bundleQuantity}
     * bundles. Optional components are not checked.
     */
    public List<ComponentShortage> checkAvailability(ProductBundle bundle, int bundleQuantity) {
        List<ComponentShortage> shortages = new ArrayList<>();
        for (BundleComponent component : bundle.getComponents()) {
            // Optional components never count as short; expandForSale instead drops them when
            // stock is low.
            if (component.isOptionalComponent()) {
                continue;
            }
            // Example: 3 per bundle for 4 bundles requires 12; with 10 on hand, a shortage of 12
            // required and 10 available is recorded. Stock equal to the requirement is enough.
            BigDecimal required = component.getQuantity().multiply(BigDecimal.valueOf(bundleQuantity));
            BigDecimal available = component.getProduct().getQuantityOnHand();
            if (available.compareTo(required) < 0) {
                shortages.add(new ComponentShortage(component.getProduct(), required, available));
            }
        }
        return shortages;
    }

    /**
     * Expands a bundle sale into component lines. If any required component is
     * short the whole sale is blocked; optional components that are short are
     * left out. Total revenue is allocated across component lines in proportion
     * to each line's standard value; the last line absorbs rounding so the
     * lines always sum exactly to the bundle revenue.
     */
    @Transactional
    public List<BundleSaleLine> expandForSale(Long bundleId, int bundleQuantity) {
        // Rejected before loading, so no non-positive quantity reaches the divisions below.
        if (bundleQuantity <= 0) {
            throw new IllegalArgumentException("Bundle quantity must be greater than zero");
        }
        ProductBundle bundle = get(bundleId);
        if (!bundle.isCurrentlyAvailable()) {
            throw new IllegalStateException("\"" + bundle.getName() + "\" is not currently available for sale.");
        }

        List<ComponentShortage> shortages = checkAvailability(bundle, bundleQuantity);
        if (!shortages.isEmpty()) {
            // All shortages are listed and joined with semicolons, e.g. Widget (need 6, have 4);
            // Gadget (need 2, have 0).
            String detail = shortages.stream()
                    .map(s -> s.product().getName() + " (need " + s.required()
                            + ", have " + s.available() + ")")
                    .reduce((a, b) -> a + "; " + b)
                    .orElse("");
            throw new IllegalStateException(
                    "Insufficient stock for \"" + bundle.getName() + "\": " + detail);
        }

        BigDecimal totalPrice = effectiveSellingPrice(bundle)
                .multiply(BigDecimal.valueOf(bundleQuantity));
        // Required components always pass because the stock check succeeded; an optional one stays
        // only if stock covers its full order quantity. Order follows the bundle's component list.
        List<BundleComponent> included = bundle.getComponents().stream()
                .filter(c -> !c.isOptionalComponent()
                        || c.getProduct().getQuantityOnHand()
                        .compareTo(c.getQuantity().multiply(BigDecimal.valueOf(bundleQuantity))) >= 0)
                .toList();

        // Summed over the included components only, so the shares of all lines total one.
        BigDecimal totalStandard = included.stream()
                .map(c -> c.getProduct().getSellingPrice().multiply(c.getQuantity()))
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .multiply(BigDecimal.valueOf(bundleQuantity));

        List<BundleSaleLine> lines = new ArrayList<>();
        BigDecimal allocatedSoFar = BigDecimal.ZERO;
        for (int i = 0; i < included.size(); i++) {
            BundleComponent component = included.get(i);
            BigDecimal qty = component.getQuantity().multiply(BigDecimal.valueOf(bundleQuantity));
            BigDecimal lineStandard = component.getProduct().getSellingPrice().multiply(qty);

            BigDecimal lineAllocated;
            boolean isLast = i == included.size() - 1;
            // The last line takes the remainder, so the allocations always total exactly
            // totalPrice despite rounding on earlier lines.
            if (isLast) {
                lineAllocated = totalPrice.subtract(allocatedSoFar);
            } else if (totalStandard.compareTo(BigDecimal.ZERO) == 0) {
                lineAllocated = totalPrice.divide(BigDecimal.valueOf(included.size()), 2, RoundingMode.HALF_UP);
            } else {
                // Example: with totalPrice 450 and totalStandard 500, line A with a standard of
                // 300 gets a share of 0.60000000 and so 270.00; if B is last, it gets 450 - 270 =
                // 180.00.
                BigDecimal share = lineStandard.divide(totalStandard, 8, RoundingMode.HALF_UP);
                lineAllocated = totalPrice.multiply(share).setScale(2, RoundingMode.HALF_UP);
            }
            allocatedSoFar = allocatedSoFar.add(lineAllocated);

            // qty is positive because of the earlier checks. Unit prices round to cents, so unit
            // price times quantity can differ slightly from the line amount: 100.00 over 3 units
            // gives 33.33.
            BigDecimal unitPrice = lineAllocated.divide(qty, 2, RoundingMode.HALF_UP);
            lines.add(new BundleSaleLine(component.getProduct(), qty, unitPrice));
        }
        return lines;
    }

    /**
     * Records one sale of a bundle.
     */
    @Transactional
    public void recordBundleSale(Long bundleId, int quantity, Long saleId, String saleNumber,
                                 LocalDateTime saleDate, BigDecimal totalRevenue, BigDecimal totalCost) {
        // Revenue, cost and quantity are stored as passed, with no recalculation or availability
        // check; an unknown bundle id throws.
        ProductBundle bundle = get(bundleId);
        BundleSaleRecord record = new BundleSaleRecord(bundle, saleId, saleNumber,
                quantity, totalRevenue, totalCost, saleDate);
        bundleSaleRecordRepository.save(record);
    }
}
