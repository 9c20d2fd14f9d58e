/*
 * Runs once after the Spring application has started and makes BackupService's in-memory schedule
 * match the backup settings stored in SystemSettings.
 */
package com.ixrelio.settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Re-applies the persisted automatic-backup schedule once Spring is fully up.
 *
 * <p>The schedule itself lives in {@link SystemSettings} (and therefore survives
 * a restart), but the in-memory {@code ScheduledFuture} inside {@link BackupService}
 * does not. This runner bridges the gap by rebuilding that future from the
 * database row on every startup, so automatic backups keep working across reboots.
 */
@Component
public class BackupScheduleStartup implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(BackupScheduleStartup.class);

    private final SystemSettingsService systemSettingsService;
    private final BackupService backupService;

    public BackupScheduleStartup(SystemSettingsService systemSettingsService,
                                 BackupService backupService) {
        this.systemSettingsService = systemSettingsService;
        this.backupService = backupService;
    }

    @Override
    public void run(ApplicationArguments args) {
        // The try covers reading the settings as well as scheduling, so any failure is logged and
        // run returns normally.
        try {
            SystemSettings s = systemSettingsService.getSettings();
            // When scheduling is off, cancelling is a no-op on a fresh start. It still ensures no
            // future is left registered if this runner is invoked again.
            if (s.isBackupScheduled()) {
                // applySchedule cancels any earlier job itself and registers nothing when the
                // frequency is NONE or the time is null.
                backupService.applySchedule(s.getBackupFrequency(), s.getBackupTime());
                log.info("Automatic backup schedule applied on startup: {} at {}",
                        s.getBackupFrequency(), s.getBackupTime());
            } else {
                backupService.cancelScheduledBackup();
            }
        } catch (Exception e) {
            // A schedule problem must never block the app from starting.
            log.warn("Could not apply the automatic backup schedule on startup: {}", e.getMessage(), e);
        }
    }
}
