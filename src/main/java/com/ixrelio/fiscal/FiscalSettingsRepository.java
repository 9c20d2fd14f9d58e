package com.ixrelio.fiscal;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for the single {@link FiscalSettings} row.
 */
public interface FiscalSettingsRepository extends JpaRepository<FiscalSettings, Long> {
}
