/*
 * Keeps one SystemSettings row under the fixed SINGLETON_ID. Reads fall back to creating and
 * saving a default row. Saving the backup schedule loads that row, normalizes frequency and time
 * together, and writes it back.
 */
package com.ixrelio.settings;

import java.time.LocalTime;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides read/write access to the single SystemSettings row.
 */
@Service
public class SystemSettingsService {

    private final SystemSettingsRepository systemSettingsRepository;

    public SystemSettingsService(SystemSettingsRepository systemSettingsRepository) {
        this.systemSettingsRepository = systemSettingsRepository;
    }

    /**
     * Returns the current settings, creating the default row on first use so callers never see null.
     */
    @Transactional
    public SystemSettings getSettings() {
        // When the row is missing, createDefault saves a new one, so the first read also writes.
        return systemSettingsRepository.findById(SystemSettings.SINGLETON_ID)
                .orElseGet(this::createDefault);
    }

    /**
     * Saves the auto-backup schedule. A {@code null} or {@code NONE} frequency, or a {@code null}
     * time, is stored as disabled with no time.
     */
    @Transactional
    public SystemSettings saveBackupSchedule(BackupFrequency frequency, LocalTime time) {
        SystemSettings settings = getSettings();
        // The id is set again so the save always targets the singleton row.
        settings.setId(SystemSettings.SINGLETON_ID);
        // Frequency and time are enabled only together: (DAILY, null) stores NONE with no time, so
        // a stored time never exists without a real frequency.
        boolean enabled = frequency != null && frequency != BackupFrequency.NONE && time != null;
        settings.setBackupFrequency(enabled ? frequency : BackupFrequency.NONE);
        settings.setBackupTime(enabled ? time : null);
        return systemSettingsRepository.save(settings);
    }

    private SystemSettings createDefault() {
        SystemSettings settings = new SystemSettings();
        settings.setId(SystemSettings.SINGLETON_ID);
        return systemSettingsRepository.save(settings);
    }
}
