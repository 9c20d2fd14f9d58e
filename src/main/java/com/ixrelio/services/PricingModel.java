/*
 * How a service offering charges the client. ServiceFormDialog explains each model and
 * ServicePricingService turns it into a price; the label is what tables and combo boxes show.
 */
package com.ixrelio.services;

/** The pricing model of a {@link ServiceOffering}. */
public enum PricingModel {
    /** Base price per job, times quantity. */
    FIXED("Fixed price"),
    /** Unit price times quantity, plus the set-up price once. */
    PER_UNIT("Per unit"),
    /** Rate card charge for the (rounded-up) duration, plus the set-up price. */
    TIME_BASED("Time based"),
    /** Named parameters the cashier fills in, added up or multiplied, plus the set-up price. */
    MULTI_PARAMETER("Multi-parameter"),
    /** Total job cost plus a markup percentage, plus the set-up price. */
    COST_PLUS("Cost plus markup");

    private final String label;

    PricingModel(String label) { this.label = label; }

    public String label() { return label; }

    @Override
    public String toString() { return label; }
}
