/*
 * How a service material that is charged to the client is priced on top of its cost: no markup
 * (a catalogue product then sells at its own selling price, an external item at its cost), a
 * percentage of the cost, or a fixed amount added per unit of material.
 */
package com.ixrelio.services;

/** Markup rule of a {@link ServiceMaterial}. */
public enum MarkupType {
    /** Product: its selling price; external material: its cost. */
    NONE("No markup"),
    /** Cost x (1 + value / 100). */
    PERCENT("Markup %"),
    /** Cost + value, per unit of material. */
    FIXED_AMOUNT("Fixed amount");

    private final String label;

    MarkupType(String label) { this.label = label; }

    public String label() { return label; }

    @Override
    public String toString() { return label; }
}
