package com.ixrelio.settings;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for business profile information.
 * There should only be one business profile record in the database.
 */
public interface BusinessProfileRepository extends JpaRepository<BusinessProfile, Long> {
}
