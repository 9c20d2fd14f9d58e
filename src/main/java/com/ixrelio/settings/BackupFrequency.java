/*
 * How often the automatic backup runs. NONE means no automatic backup; BackupService turns the
 * other three into cron schedules (every day, every Monday, the first of each month).
 */
package com.ixrelio.settings;

public enum BackupFrequency {
    NONE,
    DAILY,
    WEEKLY,
    MONTHLY
}
