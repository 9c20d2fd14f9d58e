/*
 * Read-only lookups over purchase lines; the one custom query answers which products a given
 * supplier has ever been bought from.
 */
package com.ixrelio.purchase;

import com.ixrelio.product.Product;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** Spring Data access to {@link PurchaseItem} rows. */
public interface PurchaseItemRepository extends JpaRepository<PurchaseItem, Long> {

    /**
     * Duplicates collapse when a product appears on several of the supplier's purchases; an
     * unknown supplier id yields an empty list.
     */
    @Query("select distinct pi.product from PurchaseItem pi where pi.purchase.supplier.id = :supplierId")
    List<Product> findDistinctProductsBySupplierId(@Param("supplierId") Long supplierId);

}
