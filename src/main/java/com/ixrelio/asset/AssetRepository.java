/*
 * Spring Data derives each query from its method name; the service uses the status-filtered
 * methods for the register view, the count and the total value, and the unfiltered one when sold
 * assets are included.
 */
package com.ixrelio.asset;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface AssetRepository extends JpaRepository<Asset, Long> {

    /** Everything, newest first - sold assets included. */
    Page<Asset> findAllByOrderByCreatedAtDesc(Pageable pageable);

    /** Assets in one status, newest first - the default register view uses ACTIVE. */
    Page<Asset> findByStatusOrderByCreatedAtDesc(Asset.Status status, Pageable pageable);

    /** Assets in one status by name - used for the active list and its total value. */
    List<Asset> findByStatusOrderByNameAsc(Asset.Status status);

    long countByStatus(Asset.Status status);
}
