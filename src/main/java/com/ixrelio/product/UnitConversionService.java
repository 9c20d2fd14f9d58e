/*
 * Turns a quantity entered in a product's base unit, or in one of its ProductUnit units, into a
 * base quantity at three decimals plus the price that applies. It also builds the unit choices for
 * sale and purchase screens and breaks a base quantity back into whole units for display. The base
 * unit is implicit, with a null unit id and factor one. decompose results are cached under
 * "decomposition", and replaceUnitsForProduct, which rewrites a product's whole unit set, empties
 * that cache.
 */
package com.ixrelio.product;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Converts quantities between a product's base unit and its {@link ProductUnit}
 * units.
 */
@Service
public class UnitConversionService {

    /**
     * Scale of every base quantity from normalize, rounded HALF_UP.
     */
    private static final int BASE_SCALE = 3;

    private final ProductUnitRepository productUnitRepository;
    private final ProductRepository productRepository;

    public UnitConversionService(ProductUnitRepository productUnitRepository, ProductRepository productRepository) {
        this.productUnitRepository = productUnitRepository;
        this.productRepository = productRepository;
    }

    /**
     * Loads active units for a batch of products, grouped by product id.
     */
    public Map<Long, List<ProductUnit>> findActiveUnitsByProductIds(List<Long> productIds) {
        // Null or empty input returns an empty map without running a query.
        if (productIds == null || productIds.isEmpty()) return Map.of();
        List<ProductUnit> units = productUnitRepository.findActiveByProductIds(productIds);
        // Products with no active units have no key, so a lookup for them returns null rather than
        // an empty list.
        return units.stream().collect(java.util.stream.Collectors.groupingBy(unit -> unit.getProduct().getId()));
    }

    /**
     * A unit chooser option shown on a screen. {@code productUnitId} is null
     * for the implicit "base" unit (the product's own unitOfMeasure).
     */
    public record UnitOption(Long productUnitId, String unitName, BigDecimal conversionFactor, boolean isBase) {}

    /**
     * The result of resolving a quantity a user entered against a particular
     * unit: how much that is in base units, and what price applies.
     */
    public record ConversionResult(
        BigDecimal baseQuantity,
        String displayUnitName,
        BigDecimal displayUnitQuantity,
        BigDecimal unitPrice
    ) {}

    public List<UnitOption> salesUnitOptions(Product product) {
        List<UnitOption> options = new ArrayList<>();
        // The base option is always first, even when the product has no units.
        options.add(baseOption(product));
        for (ProductUnit u : productUnitRepository.findByProductIdAndActiveTrue(product.getId())) {
            if (u.appliesToSales()) options.add(toOption(u));
        }
        return options;
    }

    public List<UnitOption> purchaseUnitOptions(Product product) {
        List<UnitOption> options = new ArrayList<>();
        options.add(baseOption(product));
        for (ProductUnit u : productUnitRepository.findByProductIdAndActiveTrue(product.getId())) {
            if (u.appliesToPurchases()) options.add(toOption(u));
        }
        return options;
    }

    /** Every unit for a product, including inactive ones. */
    public List<ProductUnit> allUnitsFor(Long productId) {
        return productUnitRepository.findByProductId(productId);
    }

    /**
     * Only a null unit of measure falls back to "unit"; a blank one is kept as it is.
     */
    private UnitOption baseOption(Product product) {
        return new UnitOption(null,
            product.getUnitOfMeasure() != null ? product.getUnitOfMeasure() : "unit",
            BigDecimal.ONE, true);
    }

    private UnitOption toOption(ProductUnit u) {
        return new UnitOption(u.getId(), u.getUnitName(), u.getConversionFactor(), false);
    }

    // ---- explicit resolution -------------------------------------------

    public ConversionResult resolveForSale(Product product, Long productUnitId, BigDecimal quantityInChosenUnit) {
        // A null unit id means the base unit: the quantity is only rounded and checked, and the
        // product's selling price applies.
        if (productUnitId == null) {
            BigDecimal baseQty = normalize(quantityInChosenUnit, product.getUnitOfMeasure());
            return new ConversionResult(baseQty, product.getUnitOfMeasure(), quantityInChosenUnit, product.getSellingPrice());
        }
        ProductUnit unit = getUnit(productUnitId, product.getId());
        // Example: 2 of a unit with factor 24 give 48.000 base units.
        BigDecimal baseQty = normalize(quantityInChosenUnit.multiply(unit.getConversionFactor()), unit.getUnitName());
        // An override price is per chosen unit, so it is divided down to a base-unit price at four
        // decimals: 30.00 at factor 24 gives 1.2500. Without an override, the product's selling
        // price is used unchanged.
        BigDecimal pricePerBaseUnit = unit.getOverrideSellingPrice() != null
            ? unit.getOverrideSellingPrice().divide(unit.getConversionFactor(), 4, RoundingMode.HALF_UP)
            : product.getSellingPrice();
        return new ConversionResult(baseQty, unit.getUnitName(), quantityInChosenUnit, pricePerBaseUnit);
    }

    public ConversionResult resolveForPurchase(Product product, Long productUnitId, BigDecimal quantityInChosenUnit) {
        if (productUnitId == null) {
            BigDecimal baseQty = normalize(quantityInChosenUnit, product.getUnitOfMeasure());
            return new ConversionResult(baseQty, product.getUnitOfMeasure(), quantityInChosenUnit, product.getBuyingPrice());
        }
        ProductUnit unit = getUnit(productUnitId, product.getId());
        BigDecimal baseQty = normalize(quantityInChosenUnit.multiply(unit.getConversionFactor()), unit.getUnitName());
        // Purchases have no per-unit override, so the product's buying price applies whatever unit
        // is chosen.
        return new ConversionResult(baseQty, unit.getUnitName(), quantityInChosenUnit, product.getBuyingPrice());
    }

    public record DecomposedQuantity(String unitName, BigDecimal quantity) {}

    /**
     * Breaks a quantity of base units down into whole units, largest first,
     * with any remainder expressed in the base unit.
     */
    public List<DecomposedQuantity> decompose(Product product, BigDecimal baseQuantity, List<ProductUnit> preloadedUnits) {
        // Only units with a factor above one take part, largest first. A preloaded list is used as
        // given, with no active or product filter.
        List<ProductUnit> largestFirst = (preloadedUnits != null ? preloadedUnits.stream() : productUnitRepository.findByProductIdAndActiveTrue(product.getId()).stream())
            .filter(u -> u.getConversionFactor() != null && u.getConversionFactor().compareTo(BigDecimal.ONE) > 0)
            .sorted(Comparator.comparing(ProductUnit::getConversionFactor).reversed())
            .toList();

        List<DecomposedQuantity> result = new ArrayList<>();
        BigDecimal remaining = baseQuantity != null ? baseQuantity : BigDecimal.ZERO;

        for (ProductUnit unit : largestFirst) {
            // Stops once nothing is left. A negative start skips the loop entirely.
            if (remaining.compareTo(BigDecimal.ZERO) <= 0) break;
            // Example: 50 base units with units of factor 24 and 6 give 2 of the 24 (2 left). The
            // 6 fits zero times and is skipped, and the 2 left over go to the base unit.
            BigDecimal wholeUnits = remaining.divideToIntegralValue(unit.getConversionFactor());
            if (wholeUnits.compareTo(BigDecimal.ZERO) > 0) {
                result.add(new DecomposedQuantity(unit.getUnitName(), wholeUnits));
                remaining = remaining.subtract(wholeUnits.multiply(unit.getConversionFactor()));
            }
        }

        String baseUnitName = product.getUnitOfMeasure() != null && !product.getUnitOfMeasure().isBlank()
            ? product.getUnitOfMeasure() : "unit";
        // The leftover is added when positive, or when nothing else was added. So zero yields a
        // single zero entry and a negative quantity comes back as one negative base entry.
        if (remaining.compareTo(BigDecimal.ZERO) > 0 || result.isEmpty()) {
            result.add(new DecomposedQuantity(baseUnitName, remaining));
        }

        return result;
    }

    /**
     * The key joins the product id and the BigDecimal's text, so 5 and 5.000 are cached
     * separately. A null product is not cached.
     */
    @Cacheable(value = "decomposition", condition = "#product != null", key = "#product.id + '_' + #baseQuantity")
    public List<DecomposedQuantity> decompose(Product product, BigDecimal baseQuantity) {
        if (product == null) {
            return java.util.Collections.emptyList();
        }
        return decompose(product, baseQuantity, null);
    }

    public String decomposeToDisplayString(Product product, BigDecimal baseQuantity) {
        // Trailing zeros are stripped, so 2.000 shows as 2. Parts are joined with " + ", as in "2
        // cases + 2 units".
        return decompose(product, baseQuantity).stream()
            .map(part -> part.quantity().stripTrailingZeros().toPlainString() + " " + pluralize(part.unitName(), part.quantity()))
            .collect(java.util.stream.Collectors.joining(" + "));
    }

    private String pluralize(String unitName, BigDecimal quantity) {
        // Only a quantity of exactly one is singular; fractions are plural.
        if (quantity.compareTo(BigDecimal.ONE) == 0) return unitName;

        // A minimal English pluralizer for display only.
        String lower = unitName.toLowerCase();
        // Examples: box becomes boxes, pack becomes packs.
        if (lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("ch") || lower.endsWith("sh")) {
            return unitName + "es";
        }
        return unitName + "s";
    }

    // ---- helpers --------------------------------------------------------

    private BigDecimal normalize(BigDecimal value, String unitLabel) {
        BigDecimal rounded = value.setScale(BASE_SCALE, RoundingMode.HALF_UP);
        // Zero and negative results are rejected after rounding, so 0.0004 (rounded to 0.000)
        // fails too.
        if (rounded.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Quantity of \"" + unitLabel + "\" must convert to more than zero.");
        }
        return rounded;
    }

    private ProductUnit getUnit(Long productUnitId, Long expectedProductId) {
        ProductUnit unit = productUnitRepository.findById(productUnitId)
            .orElseThrow(() -> new IllegalArgumentException("Unit not found: " + productUnitId));
        // Stops a unit from another product from setting this product's quantity or price.
        if (!unit.getProduct().getId().equals(expectedProductId)) {
            throw new IllegalArgumentException("This unit does not belong to the selected product.");
        }
        return unit;
    }

    // ---- admin-side mutation --------------------------------------------

    public record UnitDefinitionRequest(
        String unitName, BigDecimal conversionFactor, ProductUnit.UnitRole role, BigDecimal overrideSellingPrice
    ) {}

    /**
     * Replaces all unit definitions for a product with {@code definitions}.
     * The product's own unitOfMeasure is the implicit base unit (factor 1).
     */
    @Transactional
    @CacheEvict(value = "decomposition", allEntries = true)
    public void replaceUnitsForProduct(Long productId, List<UnitDefinitionRequest> definitions) {
        Product product = productRepository.findById(productId)
            .orElseThrow(() -> new IllegalArgumentException("Product not found: " + productId));

        List<ProductUnit> existing = productUnitRepository.findByProductId(productId);
        // Existing units, inactive ones included, are deleted before the new ones are checked. An
        // IllegalArgumentException below rolls the deletion back with the transaction.
        productUnitRepository.deleteAll(existing);

        // Null definitions, like an empty list, leave the product with only its base unit.
        if (definitions == null) return;

        for (UnitDefinitionRequest def : definitions) {
            if (def.unitName() == null || def.unitName().isBlank()) {
                throw new IllegalArgumentException("Unit name is required");
            }
            if (def.conversionFactor() == null || def.conversionFactor().compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("Conversion factor for \"" + def.unitName() + "\" must be greater than zero");
            }
            // The name is trimmed. Role and override price are stored as given, even when null.
            productUnitRepository.save(new ProductUnit(
                product, def.unitName().trim(), def.conversionFactor(), def.role(), def.overrideSellingPrice()
            ));
        }
    }
}
