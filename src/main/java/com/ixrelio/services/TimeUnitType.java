/*
 * A unit of time a time-based service can be priced in. getMinutes() is the unit's length, used to
 * convert typed durations into minutes and to find the cheapest mix of rates for a job.
 */
package com.ixrelio.services;

/** Time unit of a {@link ServiceRate} or a typed duration. */
public enum TimeUnitType {
    MINUTE(1, "Minute"),
    HOUR(60, "Hour"),
    DAY(1440, "Day"),
    WEEK(10080, "Week");

    private final int minutes;
    private final String label;

    TimeUnitType(int minutes, String label) {
        this.minutes = minutes;
        this.label = label;
    }

    /** Length of one unit in minutes. */
    public int getMinutes() { return minutes; }

    public String label() { return label; }

    @Override
    public String toString() { return label; }
}
