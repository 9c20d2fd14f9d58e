/*
 * Spring Data repository giving SystemSettings rows inherited CRUD by Long id.
 */
package com.ixrelio.settings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SystemSettingsRepository extends JpaRepository<SystemSettings, Long> {
}
