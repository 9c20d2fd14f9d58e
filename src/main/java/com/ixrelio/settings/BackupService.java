/*
 * Creates, lists, deletes and restores database backups in one backups folder, and keeps at most
 * one recurring automatic backup registered with Spring's TaskScheduler. In SERVER mode,
 * createBackup delegates to PostgresBackup and writes a .dump file, and restore refuses with
 * instructions. Otherwise, the SCRIPT and RUNSCRIPT SQL commands run through JdbcTemplate to write
 * and read .sql files. The scheduling methods share scheduledBackupFuture and are synchronized, so
 * apply, cancel and the status check see one consistent value. Each scheduled run calls
 * createBackup and only logs a failure.
 */
package com.ixrelio.settings;

import com.ixrelio.mode.EbosMode;
import com.ixrelio.mode.ModeConfig;
import com.ixrelio.mode.ServerSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
public class BackupService {

    private static final Logger log = LoggerFactory.getLogger(BackupService.class);
    /**
     * Fields run from year down to second, so file names sort in creation order. Two backups
     * started within the same second resolve to the same name.
     */
    private static final DateTimeFormatter FILE_STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss");
    /**
     * createdAt comes from the file's last-modified time, not from the stamp in its name.
     */
    public record BackupFile(File file, LocalDateTime createdAt, long sizeBytes) {}

    private final Path backupsDir;
    private final JdbcTemplate jdbcTemplate;
    private final TaskScheduler taskScheduler;

    /**
     * Null when nothing is scheduled. It is only read or written inside the synchronized
     * scheduling methods.
     */
    private ScheduledFuture<?> scheduledBackupFuture;

    /**
     * When the property is unset, the folder defaults to a path under the user's home directory.
     */
    public BackupService(
            @Value("${app.storage.backups-dir:#{systemProperties['user.home'] + '/ixrelio/data/backups'}}") String backupsDirPath,
            JdbcTemplate jdbcTemplate,
            TaskScheduler taskScheduler) {
        this.backupsDir = Path.of(backupsDirPath);
        this.jdbcTemplate = jdbcTemplate;
        this.taskScheduler = taskScheduler;
    }

    public Path getBackupsDir() { return backupsDir; }

    public File createBackup() {
        // SERVER mode branches off before the folder is created here, because createPostgresBackup
        // creates it itself.
        if (ModeConfig.current() == EbosMode.SERVER) {
            return createPostgresBackup();
        }
        try {
            Files.createDirectories(backupsDir);
        } catch (IOException e) {
            throw new RuntimeException("Could not create the backups folder: " + e.getMessage(), e);
        }

        String fileName = "ebos-backup_" + LocalDateTime.now().format(FILE_STAMP) + ".sql";
        File outputFile = backupsDir.resolve(fileName).toFile();

        // The path is embedded in an SQL string literal. Backslashes become forward slashes and
        // single quotes are doubled, so a folder named it's becomes it''s.
        String normalizedPath = outputFile.getAbsolutePath().replace('\\', '/');
        String escapedPath = normalizedPath.replace("'", "''");

        try {
            jdbcTemplate.execute("SCRIPT TO '" + escapedPath + "'");
        } catch (Exception e) {
            throw new RuntimeException("Backup failed: " + e.getMessage(), e);
        }

        // Checks the file after the command returns, because an existing but empty file is also
        // treated as a failed backup.
        if (!outputFile.exists() || outputFile.length() == 0) {
            throw new RuntimeException("Backup reported success but the output file "
                    + "is missing or empty: " + outputFile.getAbsolutePath());
        }

        return outputFile;
    }

    public void restoreBackup(File backupFile) {
        if (ModeConfig.current() == EbosMode.SERVER) {
            throw new UnsupportedOperationException(
                    PostgresBackup.restoreInstructions(ServerSettings.load(), backupFile));
        }
        requireBackupSupported();
        if (backupFile == null || !backupFile.exists()) {
            throw new IllegalArgumentException("Backup file not found: " + backupFile);
        }

        // A safety copy is taken before anything is dropped. If it fails, the failure is
        // logged and the restore does not go ahead.
        try {
            File safetyBackup = createBackup();
            log.info("Pre-restore safety backup created: {}", safetyBackup.getName());
        } catch (Exception e) {
            log.warn("Could not create pre-restore safety backup: {}", e.getMessage());
            throw new RuntimeException("Restore cancelled: could not create pre-restore safety backup: "
                    + e.getMessage(), e);
        }

        String normalizedPath = backupFile.getAbsolutePath().replace('\\', '/');
        String escapedPath = normalizedPath.replace("'", "''");

        try {
            // All objects are dropped first so the script's create statements do not collide with
            // existing tables.
            jdbcTemplate.execute("DROP ALL OBJECTS");
            jdbcTemplate.execute("RUNSCRIPT FROM '" + escapedPath + "'");
        } catch (Exception e) {
            throw new RuntimeException("Restore failed: " + e.getMessage(), e);
        }
    }

    public List<BackupFile> listBackups() {
        // A missing folder yields an empty list instead of an error.
        if (!Files.exists(backupsDir)) return List.of();

        File[] files = backupsDir.toFile().listFiles(
                (dir, name) -> name.endsWith(".sql") || name.endsWith(".dump"));
        // listFiles returns null when the path is not a readable directory, and this also gives an
        // empty list.
        if (files == null) return List.of();

        // Results are sorted newest first by last-modified time.
        return Arrays.stream(files)
                .map(f -> new BackupFile(
                        f,
                        LocalDateTime.ofInstant(
                                Instant.ofEpochMilli(f.lastModified()),
                                ZoneId.systemDefault()),
                        f.length()))
                .sorted(Comparator.comparing(BackupFile::createdAt).reversed())
                .toList();
    }

    public void deleteBackup(File file) {
        // A null or already missing file is ignored.
        if (file != null && file.exists()) file.delete();
    }

    /**
     * Cancels any existing automatic-backup schedule and, when {@code frequency}
     * is not {@link BackupFrequency#NONE}, registers a new one that backs up the
     * database at {@code time} on the chosen cadence.
     *
     * <p>The schedule is driven by a Spring {@link TaskScheduler} with a
     * {@link CronTrigger}, so the backup runs on the scheduler's threads.
     *
     * <p>Calling this again replaces the previous schedule rather than stacking a
     * second one. Pass {@code frequency = NONE} (or {@code null}) to disable.
     *
     * @param frequency how often to run (daily / weekly / monthly)
     * @param time      time of day, in the local zone, to run the backup
     * @throws IllegalArgumentException if the requested cron expression can't be built
     * @throws RuntimeException         if the underlying scheduler rejects the schedule
     */
    public synchronized void applySchedule(BackupFrequency frequency, LocalTime time) {
        // Always start from a clean slate so repeated "Apply" clicks never
        // register duplicate jobs.
        cancelScheduledBackup();

        // A null time also disables scheduling, even when a frequency is given.
        if (frequency == null || frequency == BackupFrequency.NONE || time == null) {
            // Disabled — nothing further to register.
            return;
        }

        String cron = toCronExpression(frequency, time);
        // The job runs on the scheduler's threads at each cron match until the future is
        // cancelled.
        scheduledBackupFuture = taskScheduler.schedule(this::runScheduledBackup, new CronTrigger(cron));
        // A null future is stored as null, so hasActiveSchedule reports false before the exception
        // is thrown.
        if (scheduledBackupFuture == null) {
            throw new RuntimeException("Could not register the backup schedule (task scheduler rejected it).");
        }
        log.info("Scheduled automatic backups: {} at {}", frequency, time);
    }

    /** Cancels the active schedule, if any. Safe to call when nothing is scheduled. */
    public synchronized void cancelScheduledBackup() {
        if (scheduledBackupFuture != null) {
            scheduledBackupFuture.cancel(false); // let a run already in progress finish
            // Clearing the field is what makes a second cancel call do nothing.
            scheduledBackupFuture = null;
            log.info("Cancelled scheduled automatic backups.");
        }
    }

    /** True when an automatic-backup schedule is currently registered and active. */
    public synchronized boolean hasActiveSchedule() {
        return scheduledBackupFuture != null && !scheduledBackupFuture.isCancelled();
    }

    private void runScheduledBackup() {
        try {
            // Uses the same createBackup as manual backups, so the current mode decides between a
            // .sql and a .dump file.
            File backup = createBackup();
            log.info("Scheduled backup complete: {}", backup.getName());
        } catch (Exception e) {
            // Log failures instead of letting them escape the scheduled task.
            log.error("Scheduled backup failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Builds a minute-precision CRON expression (a 6-field Spring expression:
     * {@code second minute hour day-of-month month day-of-week}).
     *
     * <ul>
     *   <li>DAILY   → {@code "0 MM HH * * *"}   — every day at HH:MM</li>
     *   <li>WEEKLY  → {@code "0 MM HH * * MON"} — every Monday at HH:MM</li>
     *   <li>MONTHLY → {@code "0 MM HH 1 * *"}   — the 1st of every month at HH:MM</li>
     * </ul>
     */
    private String toCronExpression(BackupFrequency frequency, LocalTime time) {
        // Seconds are always zero, and the seconds of the given time are dropped. A daily run at
        // 02:30:45 becomes "0 30 2 * * *".
        int minute = time.getMinute();
        int hour = time.getHour();
        return switch (frequency) {
            case DAILY -> String.format("0 %d %d * * *", minute, hour);
            case WEEKLY -> String.format("0 %d %d * * MON", minute, hour);
            case MONTHLY -> String.format("0 %d %d 1 * *", minute, hour);
            // NONE never reaches this point because applySchedule returns before calling it.
            default -> throw new IllegalArgumentException("Unsupported frequency: " + frequency);
        };
    }

    public boolean isWindows() {
        // Matches any os.name that contains "win", ignoring case. A missing property counts as not
        // Windows.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private static void requireBackupSupported() {
        if (ModeConfig.current() == EbosMode.SERVER) {
            throw new UnsupportedOperationException(
                    "Restore is not available from inside EBOS in Server mode.");
        }
    }

    private File createPostgresBackup() {
        try {
            Files.createDirectories(backupsDir);
            // The .dump extension is what lets listBackups include these files.
            File outputFile = backupsDir.resolve(
                            "ebos-backup_" + LocalDateTime.now().format(FILE_STAMP) + ".dump")
                    .toFile();
            PostgresBackup.dump(ServerSettings.load(), outputFile.toPath());
            log.info("Database backup written to {}", outputFile.getAbsolutePath());
            return outputFile;
        } catch (IOException e) {
            // The IOException is wrapped unchecked, keeping its message and cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
