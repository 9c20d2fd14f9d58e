/*
 * Tests the Business Profile and Backup settings through the same services the views use, in the
 * shared application context under the standalone profile. The profile and settings are single
 * rows under fixed ids; tests that remove them keep copies and save them back. Backups are files
 * whose names carry a timestamp, listed newest first, and a restore first writes a safety backup
 * of the current data. One test builds its own backup service over a private in-memory database so
 * that a failed restore can be watched in isolation. The schedule test checks that a saved
 * schedule is registered and rebuilt at start-up.
 */
package com.ixrelio.settings;

import com.ixrelio.EbosApplication;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.context.ActiveProfiles;

import java.io.File;
import java.time.LocalTime;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Settings &gt; Business Profile and Settings &gt; Backup, through the services the views call. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class SettingsJobsTest {

    @Autowired BusinessProfileService profileService;
    @Autowired BackupService backupService;
    @Autowired SystemSettingsService systemSettingsService;
    @Autowired BackupScheduleStartup backupScheduleStartup;
    @Autowired BusinessProfileRepository profileRepository;
    @Autowired SystemSettingsRepository settingsRepository;

    // A 1x1 PNG.
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @Test
    void theProfileIsSavedAndItsLogoSetAndDeleted() {
        // The nanosecond suffix makes the saved name differ from what earlier runs left in the
        // shared profile row.
        String name = "Profile Shop " + System.nanoTime();
        BusinessProfile profile = profileService.getProfile();
        profile.setBusinessName(name);
        profile.setTaxId("1000234567");
        profileService.saveProfile(profile);
        profileService.saveLogo(PNG, "png");

        BusinessProfile saved = profileService.getProfile();
        assertThat(saved.getBusinessName()).isEqualTo(name);
        assertThat(saved.getTaxId()).isEqualTo("1000234567");
        assertThat(saved.getLogoPath()).isNotBlank();
        assertThat(profileService.logoDataUri()).hasValueSatisfying(uri -> assertThat(uri).startsWith("data:image/"));
        // Compares only the first 8 bytes, the PNG signature, because the stored file may be
        // re-encoded and need not equal the input byte for byte.
        assertThat(profileService.logoBytes()).startsWith(java.util.Arrays.copyOf(PNG, 8)); // stored as PNG

        profileService.deleteLogo();
        // Deleting the logo clears the stored path, and with it the data URI the views show.
        assertThat(profileService.getProfile().getLogoPath()).isNull();
        assertThat(profileService.logoDataUri()).isEmpty();
    }

    @Test
    void aBackupIsListedNewestFirstRestoredAndDeleted() throws Exception {
        BusinessProfile profile = profileService.getProfile();
        String before = "Before restore " + System.nanoTime();
        profile.setNotes(before);
        profileService.saveProfile(profile);
        File backup = backupService.createBackup();
        // The backup just made is the newest, so it comes first in the list.
        assertThat(backupService.listBackups().get(0).file()).isEqualTo(backup);

        profile = profileService.getProfile();
        profile.setNotes("After the backup");
        profileService.saveProfile(profile);
        Thread.sleep(1100); // the safety backup gets its own second-stamped name
        backupService.restoreBackup(backup);
        // The restore brings back the notes written before the backup and drops the later "After
        // the backup" edit.
        assertThat(profileService.getProfile().getNotes()).isEqualTo(before);
        // The restore first kept a safety backup of what it replaced.
        File safety = backupService.listBackups().get(0).file();
        // The safety copy, made at restore time, is now the newest entry and not the restored
        // file.
        assertThat(safety).isNotEqualTo(backup);

        backupService.deleteBackup(backup);
        backupService.deleteBackup(safety);
        assertThat(backupService.listBackups()).extracting(BackupService.BackupFile::file).doesNotContain(backup, safety);
    }

    @Test
    void theFirstReadStoresTheDefaultProfileAndSettings() {
        // The current rows are kept before they are deleted, so other tests still find the same
        // profile and settings afterwards.
        BusinessProfile profile = profileRepository.findById(BusinessProfile.SINGLETON_ID).orElse(null);
        SystemSettings settings = settingsRepository.findById(SystemSettings.SINGLETON_ID).orElse(null);
        profileRepository.deleteAll();
        settingsRepository.deleteAll();
        try {
            // The reads find no rows and must save the defaults themselves, which the existence
            // checks below confirm.
            profileService.getProfile();
            systemSettingsService.getSettings();
            assertThat(profileRepository.existsById(BusinessProfile.SINGLETON_ID)).isTrue();
            assertThat(settingsRepository.existsById(SystemSettings.SINGLETON_ID)).isTrue();
        } finally {
            if (profile != null) profileRepository.save(profile);
            if (settings != null) settingsRepository.save(settings);
        }
    }

    @Test
    void aRestoreWithoutASafetyCopyLeavesTheDataAsItWas() throws Exception {
        // The backups folder cannot be made (a file stands in its path), so no safety copy can be taken.
        File blocker = File.createTempFile("ebos-blocker", ".tmp");
        File notABackup = File.createTempFile("ebos-not-a-backup", ".sql");
        java.nio.file.Files.writeString(notABackup.toPath(), "this is not an EBOS backup");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the separate connections
        // the data source opens for each statement; the SHUTDOWN at the end closes it.
        JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(
                "jdbc:h2:mem:restore" + System.nanoTime() + ";DB_CLOSE_DELAY=-1"));
        jdbc.execute("CREATE TABLE kept (id INT)");
        jdbc.execute("INSERT INTO kept VALUES (1)");
        // The backups path lies under a regular file, so the directory cannot be created and the
        // safety backup must fail.
        BackupService service = new BackupService(new File(blocker, "backups").getPath(), jdbc, null);
        try {
            // The restore stops when the safety copy fails, before the bad file is applied, so the
            // one row in "kept" survives.
            assertThatThrownBy(() -> service.restoreBackup(notABackup)).hasMessageContaining("safety backup");
            assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM kept", Integer.class)).isEqualTo(1);
        } finally {
            jdbc.execute("SHUTDOWN");
            blocker.delete();
            notABackup.delete();
        }
    }

    @Test
    void aSavedScheduleIsRegisteredAndComesBackAtStart() {
        try {
            SystemSettings saved = systemSettingsService.saveBackupSchedule(BackupFrequency.WEEKLY, LocalTime.of(3, 15));
            // Saving only stores the schedule; applying it is a separate call that registers it
            // with the running service.
            backupService.applySchedule(saved.getBackupFrequency(), saved.getBackupTime());
            assertThat(backupService.hasActiveSchedule()).isTrue();

            // A restart loses the in-memory schedule; the start-up runner rebuilds it from the row.
            backupService.cancelScheduledBackup();
            // The start-up runner does not use its argument here, so null is enough to rebuild the
            // schedule from the stored row.
            backupScheduleStartup.run(null);
            assertThat(backupService.hasActiveSchedule()).isTrue();

            // A frequency without a time is stored as no schedule at all.
            assertThat(systemSettingsService.saveBackupSchedule(BackupFrequency.DAILY, null).isBackupScheduled()).isFalse();
            // With the stored row now unscheduled, the start-up run registers nothing.
            backupScheduleStartup.run(null);
            assertThat(backupService.hasActiveSchedule()).isFalse();
        } finally {
            // Resets the stored schedule and cancels any registered job, so later tests and
            // restarts start with no scheduled backups.
            systemSettingsService.saveBackupSchedule(BackupFrequency.NONE, null);
            backupService.cancelScheduledBackup();
        }
    }
}
