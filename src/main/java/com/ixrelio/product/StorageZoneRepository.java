/*
 * Storage zone repository; its name lookup ignores case and returns null when no zone matches.
 */
package com.ixrelio.product;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StorageZoneRepository extends JpaRepository<StorageZone, Long> {

    StorageZone findByNameIgnoreCase(String name);
}
