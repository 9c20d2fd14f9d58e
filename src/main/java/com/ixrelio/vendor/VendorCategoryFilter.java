/*
 * Selects the product categories that a given shop category may use, keeping the input order.
 */
package com.ixrelio.vendor;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class VendorCategoryFilter {
    public record ProductCategory(long id, String name,
                                  Set<Long> permittedShopCategoryIds) {}

    private VendorCategoryFilter() {
    }

    /**
     * Rejects zero or negative ids. Null entries and categories with no permitted set are dropped,
     * and the result is an unmodifiable list. For shop category 7, a category permitting {3, 7} is
     * kept and one permitting {3} is not.
     */
    public static List<ProductCategory> permitted(long shopCategoryId,
                                                  List<ProductCategory> all) {
        if (shopCategoryId <= 0) {
            throw new IllegalArgumentException("Invalid shop category");
        }
        Objects.requireNonNull(all, "categories");
        return all.stream()
                .filter(c -> c != null
                        && c.permittedShopCategoryIds() != null
                        && c.permittedShopCategoryIds().contains(shopCategoryId))
                .toList();
    }
}
