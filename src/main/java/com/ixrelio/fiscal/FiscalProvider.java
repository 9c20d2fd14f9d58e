/*
 * Defines what the settings service and view need from a tax authority: form texts, a category
 * list and a connection check. The check reports its outcome as a value instead of throwing.
 * Implementations are found as beans, listed sorted by displayName() and matched against stored
 * settings by exact id().
 */
package com.ixrelio.fiscal;

import java.util.List;

/**
 * A tax-authority e-invoicing system the app can connect to. Each provider
 * knows its own labels, tax categories and how to test connectivity; the app
 * stores the active provider's id plus the taxpayer-specific credentials.
 */
public interface FiscalProvider {

    /** Stable identifier persisted on {@link FiscalSettings}. */
    String id();

    /** Name shown in the provider dropdown. */
    String displayName();

    /** Country the authority operates in. */
    String country();

    /** Hint shown in the endpoint field (what URL to expect). */
    String endpointHint();

    /** Label for the commodity-code field on the product form. */
    String commodityCodeLabel();

    /** Label for the unit-code field on the product form. */
    String unitCodeLabel();

    /** Tax categories this authority accepts, in display order (may be empty). */
    List<TaxCategory> taxCategories();

    /** Checks that the configured endpoint is reachable. */
    ConnectionResult testConnection(FiscalSettings settings);

    /** A provider tax category as a dropdown entry. */
    record TaxCategory(String code, String label) {
        /**
         * Returning only the label means a ComboBox or list showing TaxCategory items without a
         * converter displays text like "A - Standard rated" instead of the record's default form.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /** Result of {@link #testConnection}. */
    record ConnectionResult(boolean success, String message) {
    }
}
