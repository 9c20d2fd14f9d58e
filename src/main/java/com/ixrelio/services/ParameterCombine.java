/*
 * How the parameters of a multi-parameter service make up its price: added up (each value times
 * its own rate) or multiplied together and then priced at the service's unit price.
 */
package com.ixrelio.services;

/** Combination rule for the parameters of a MULTI_PARAMETER {@link ServiceOffering}. */
public enum ParameterCombine {
    /** Price = unit price x (value1 x value2 x ...). */
    MULTIPLY("Multiply"),
    /** Price = sum of (value x parameter rate). */
    ADD("Add up");

    private final String label;

    ParameterCombine(String label) { this.label = label; }

    public String label() { return label; }

    @Override
    public String toString() { return label; }
}
