/*
 * Lists the reasons a user can give for a manual stock adjustment, each with a display label, and
 * maps each reason to the stock movement type it records.
 */
package com.ixrelio.inventory;

public enum AdjustmentReason {
    DAMAGED_ITEMS("Damaged Items"),
    LOST_ITEMS("Lost Items"),
    THEFT("Theft"),
    SUPPLIER_SHORTAGE("Supplier Shortage"),
    SUPPLIER_OVER_DELIVERY("Supplier Over-delivery"),
    INTERNAL_USE("Internal Use"),
    DATA_CORRECTION("Data Correction"),
    PHYSICAL_COUNT_CORRECTION("Physical Count Correction"),
    OTHER("Other (please explain)");

    private final String label;

    AdjustmentReason(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public StockMovement.MovementType movementType() {
        // Only damaged items record a DAMAGED movement; every other reason, including theft and
        // loss, records ADJUSTMENT.
        return this == DAMAGED_ITEMS ? StockMovement.MovementType.DAMAGED : StockMovement.MovementType.ADJUSTMENT;
    }

    public boolean isTypicallyIncrease() {
        return this == SUPPLIER_OVER_DELIVERY;
    }

    @Override
    public String toString() {
        return label;
    }
}
