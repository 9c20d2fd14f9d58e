/*
 * Spring Data JPA repository for MessagingSettings rows keyed by Long id.
 */
package com.ixrelio.messaging;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MessagingSettingsRepository extends JpaRepository<MessagingSettings, Long> {
}
