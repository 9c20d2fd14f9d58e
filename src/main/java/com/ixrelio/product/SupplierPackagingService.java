/*
 * Manages the ways each supplier sells a product. A packaging links a product and a supplier to a
 * purchase unit name and a factor into base units, plus order details and a preferred flag. Reads
 * filter by product, by supplier and by the active flag. create and update validate the request,
 * reject a second packaging with the same supplier and unit name, and clear the preferred flag on
 * the product's other packagings. Purchase paths load a packaging by id to turn a purchase
 * quantity into base units or to record a price, and compareSuppliers ranks active packagings by
 * cost per base unit.
 */
package com.ixrelio.product;

import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SupplierPackagingService {

    private final SupplierProductPackagingRepository repository;
    private final ProductRepository productRepository;
    private final SupplierRepository supplierRepository;

    public SupplierPackagingService(SupplierProductPackagingRepository repository,
                                    ProductRepository productRepository,
                                    SupplierRepository supplierRepository) {
        this.repository = repository;
        this.productRepository = productRepository;
        this.supplierRepository = supplierRepository;
    }

    /**
     * Input for create and update. Only purchaseUnitName and conversionFactor are checked by
     * validate; the other fields are copied as given, nulls included.
     */
    public record PackagingDefinitionRequest(
        Long supplierId, String supplierProductCode, String purchaseUnitName,
        BigDecimal conversionFactor, BigDecimal minimumOrderQuantity,
        Integer leadTimeDays, boolean preferred, String notes
    ) {}

    public record PurchaseConversionResult(
        Long supplierPackagingId, BigDecimal baseQuantity, String purchaseUnitName,
        BigDecimal purchaseUnitQuantity, BigDecimal pricePerPurchaseUnit,
        BigDecimal costPerBaseUnit
    ) {}

    public record SupplierComparisonRow(SupplierProductPackaging packaging, BigDecimal costPerBaseUnit) {}

    public List<SupplierProductPackaging> packagingForProduct(Long productId) {
        return repository.findByProductIdAndActiveTrue(productId);
    }

    /**
     * Includes inactive packagings, unlike packagingForProduct.
     */
    public List<SupplierProductPackaging> allPackagingForProduct(Long productId) {
        return repository.findByProductId(productId);
    }

    public List<SupplierProductPackaging> packagingForProductAndSupplier(Long productId, Long supplierId) {
        return repository.findByProductIdAndSupplierIdAndActiveTrue(productId, supplierId);
    }

    public List<SupplierComparisonRow> compareSuppliers(Long productId) {
        // Only active packagings are ranked, each costed by its own costPerBaseUnit applied to its
        // last purchase price.
        return packagingForProduct(productId).stream()
            .map(p -> new SupplierComparisonRow(p, p.costPerBaseUnit(p.getLastPurchasePrice())))
            .sorted((a, b) -> {
                // Rows with no cost sort after every priced row, so priced suppliers come first in
                // ascending cost.
                if (a.costPerBaseUnit() == null && b.costPerBaseUnit() == null) return 0;
                if (a.costPerBaseUnit() == null) return 1;
                if (b.costPerBaseUnit() == null) return -1;
                return a.costPerBaseUnit().compareTo(b.costPerBaseUnit());
            })
            .toList();
    }

    @Transactional
    public SupplierProductPackaging findOrCreateDefaultPackaging(Product product, Supplier supplier) {
        List<SupplierProductPackaging> existing =
            repository.findByProductIdAndSupplierIdAndActiveTrue(product.getId(), supplier.getId());
        // With several active matches, the first one in repository order is returned.
        if (!existing.isEmpty()) {
            return existing.get(0);
        }
        // The default packaging uses factor one, so one purchase unit equals one base unit. A
        // missing or blank unit of measure becomes Each.
        String unitName = product.getUnitOfMeasure();
        if (unitName == null || unitName.isBlank()) {
            unitName = "Each";
        }
        SupplierProductPackaging packaging = new SupplierProductPackaging(product, supplier, unitName, BigDecimal.ONE);
        packaging.setActive(true);
        packaging.setPreferred(false);
        packaging.setNotes("Automatically created from first purchase");
        return repository.save(packaging);
    }

    @Transactional
    public SupplierProductPackaging create(Long productId, PackagingDefinitionRequest def) {
        // Product and supplier must both exist before the request is checked; either missing
        // throws IllegalArgumentException.
        Product product = productRepository.findById(productId)
            .orElseThrow(() -> new IllegalArgumentException("Product not found: " + productId));
        Supplier supplier = supplierRepository.findById(def.supplierId())
            .orElseThrow(() -> new IllegalArgumentException("Supplier not found: " + def.supplierId()));
        // validate has to run before ensureNotDuplicate, which calls trim on the unit name and
        // would fail on a null name.
        validate(def);
        ensureNotDuplicate(productId, def.supplierId(), def.purchaseUnitName(), null);

        SupplierProductPackaging packaging = new SupplierProductPackaging(product, supplier, def.purchaseUnitName().trim(), def.conversionFactor());
        applyFields(packaging, def);
        if (def.preferred()) {
            // This runs before the new packaging is saved, so it is not in the list and keeps its
            // flag. Every other packaging of the product, from any supplier, loses its flag.
            clearOtherPreferred(productId, null);
        }
        return repository.save(packaging);
    }

    @Transactional
    public SupplierProductPackaging update(Long packagingId, PackagingDefinitionRequest def) {
        SupplierProductPackaging packaging = get(packagingId);
        validate(def);
        // The packaging's supplier is not changed here. def.supplierId() only feeds the duplicate
        // check, which skips this packaging's own id.
        ensureNotDuplicate(packaging.getProduct().getId(), def.supplierId(), def.purchaseUnitName(), packagingId);

        packaging.setPurchaseUnitName(def.purchaseUnitName().trim());
        packaging.setConversionFactor(def.conversionFactor());
        applyFields(packaging, def);
        if (def.preferred()) {
            clearOtherPreferred(packaging.getProduct().getId(), packagingId);
        }
        return repository.save(packaging);
    }

    @Transactional
    public void setActive(Long packagingId, boolean active) {
        SupplierProductPackaging packaging = get(packagingId);
        // Inactive packagings drop out of the active-only reads and compareSuppliers, but they
        // still count in ensureNotDuplicate.
        packaging.setActive(active);
        repository.save(packaging);
    }

    private void applyFields(SupplierProductPackaging packaging, PackagingDefinitionRequest def) {
        packaging.setSupplierProductCode(def.supplierProductCode());
        packaging.setMinimumOrderQuantity(def.minimumOrderQuantity());
        packaging.setLeadTimeDays(def.leadTimeDays());
        packaging.setNotes(def.notes());
        packaging.setPreferred(def.preferred());
    }

    private void validate(PackagingDefinitionRequest def) {
        if (def.purchaseUnitName() == null || def.purchaseUnitName().isBlank()) {
            throw new IllegalArgumentException("Purchase unit name is required");
        }
        if (def.conversionFactor() == null || def.conversionFactor().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Conversion factor must be greater than zero");
        }
    }

    private void ensureNotDuplicate(Long productId, Long supplierId, String purchaseUnitName, Long excludingId) {
        // Scans all of the product's packagings, inactive ones included. The request name is
        // trimmed and compared ignoring case, so "Box" and " box " collide.
        boolean duplicate = repository.findByProductId(productId).stream()
            .anyMatch(p -> !p.getId().equals(excludingId)
                && p.getSupplier().getId().equals(supplierId)
                && p.getPurchaseUnitName().equalsIgnoreCase(purchaseUnitName.trim()));
        if (duplicate) {
            throw new IllegalArgumentException("This supplier already has a \"" + purchaseUnitName + "\" packaging defined for this product.");
        }
    }

    private void clearOtherPreferred(Long productId, Long excludingId) {
        for (SupplierProductPackaging p : repository.findByProductId(productId)) {
            // When excludingId is null, equals never matches, so every preferred packaging of the
            // product is cleared.
            if (!p.getId().equals(excludingId) && p.isPreferred()) {
                p.setPreferred(false);
                repository.save(p);
            }
        }
    }

    private SupplierProductPackaging get(Long id) {
        return repository.findById(id)
            .orElseThrow(() -> new IllegalArgumentException("Supplier packaging not found: " + id));
    }

    @Transactional
    public PurchaseConversionResult resolveForPurchase(Long packagingId, BigDecimal quantityInPurchaseUnit, BigDecimal pricePerPurchaseUnit) {
        SupplierProductPackaging packaging = get(packagingId);
        // Example: 2.5 purchase units at factor 12 give 30.000 base units. 0.0001 at factor 1
        // rounds to 0.000 and is rejected.
        BigDecimal baseQty = quantityInPurchaseUnit.multiply(packaging.getConversionFactor()).setScale(3, RoundingMode.HALF_UP);
        if (baseQty.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Quantity must convert to more than zero base units.");
        }
        BigDecimal costPerBase = packaging.costPerBaseUnit(pricePerPurchaseUnit);
        // Only computes the result; nothing is saved.
        return new PurchaseConversionResult(packaging.getId(), baseQty, packaging.getPurchaseUnitName(),
            quantityInPurchaseUnit, pricePerPurchaseUnit, costPerBase);
    }

    @Transactional
    public void recordPurchase(Long packagingId, BigDecimal pricePerPurchaseUnit) {
        SupplierProductPackaging packaging = get(packagingId);
        packaging.recordPurchasePrice(pricePerPurchaseUnit);
        repository.save(packaging);
    }
}
