/*
 * JPA entity holding installation-wide settings in a single row stored under SINGLETON_ID. For
 * now it keeps the automatic backup schedule: a frequency and a time of day. A schedule counts only
 * when both a real frequency and a time are set, which is how SystemSettingsService saves them.
 */
package com.ixrelio.settings;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalTime;

/**
 * The one row of system settings (id = SINGLETON_ID).
 */
@Entity
@Table(name = "system_settings")
public class SystemSettings {

    /** The id of the only row; services set it before every save. */
    public static final Long SINGLETON_ID = 1L;

    @Id
    private Long id = SINGLETON_ID;

    // Stored as the constant's name; a new row has no automatic backup.
    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private BackupFrequency backupFrequency = BackupFrequency.NONE;

    /** Time of day the automatic backup runs; null when none is scheduled. */
    private LocalTime backupTime;

    public SystemSettings() {}

    /** True when a frequency other than NONE and a time are both set. */
    public boolean isBackupScheduled() {
        return backupFrequency != null && backupFrequency != BackupFrequency.NONE && backupTime != null;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public BackupFrequency getBackupFrequency() { return backupFrequency; }
    public void setBackupFrequency(BackupFrequency backupFrequency) { this.backupFrequency = backupFrequency; }

    public LocalTime getBackupTime() { return backupTime; }
    public void setBackupTime(LocalTime backupTime) { this.backupTime = backupTime; }
}
