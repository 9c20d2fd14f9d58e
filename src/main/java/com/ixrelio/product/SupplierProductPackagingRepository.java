/*
 * Spring Data derives these queries from the method names. ActiveTrue limits results to active
 * packagings, and every list lookup is keyed by product or supplier id.
 */
package com.ixrelio.product;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SupplierProductPackagingRepository extends JpaRepository<SupplierProductPackaging, Long> {
    List<SupplierProductPackaging> findByProductId(Long productId);
    List<SupplierProductPackaging> findByProductIdAndActiveTrue(Long productId);
    List<SupplierProductPackaging> findByProductIdAndSupplierIdAndActiveTrue(Long productId, Long supplierId);
    List<SupplierProductPackaging> findBySupplierIdAndActiveTrue(Long supplierId);
}
