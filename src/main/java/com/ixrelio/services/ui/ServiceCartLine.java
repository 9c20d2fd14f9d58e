/*
 * Holds one quoted service line for the sale cart and works out its display figures. The input,
 * quote, charged price and worker label are fixed at construction. The getters derive the standard
 * total, discount, books profit and a one-line description from them. input() rebuilds the stored
 * input so the line that is saved carries the charged price, not whatever price the held input
 * had.
 */
package com.ixrelio.services.ui;

import com.ixrelio.services.ServicePricingService;

import java.math.BigDecimal;

/**
 * The quoted result of one service on the sale being built. Shown as a row in
 * the Service Sale cart, carrying the input, the quote, the price charged and
 * the assigned worker.
 */
public class ServiceCartLine {

    private final ServicePricingService.ServiceLineInput input;
    private final ServicePricingService.ServiceQuote quote;
    /** What the customer pays for this line. */
    private final BigDecimal finalPrice;
    /** Display label for the worker, when one is assigned. */
    private final String workerName;

    public ServiceCartLine(ServicePricingService.ServiceLineInput input,
                            ServicePricingService.ServiceQuote quote,
                            BigDecimal finalPrice, String workerName) {
        this.input = input;
        this.quote = quote;
        this.finalPrice = finalPrice;
        this.workerName = workerName;
    }

    /** The input to persist, carrying the price the customer actually pays. */
    public ServicePricingService.ServiceLineInput input() {
        // Copies every field of the held input except the price, which is replaced by finalPrice;
        // the held input itself is left unchanged.
        return new ServicePricingService.ServiceLineInput(
                input.serviceId(), input.quantity(), input.durationMinutes(),
                input.parameterValues(), finalPrice,
                input.workerId(), input.supervisorId(), input.notes());
    }

    public ServicePricingService.ServiceQuote quote() { return quote; }

    public String serviceName() { return quote.serviceName(); }

    /** Quantity sold, as quoted. */
    public BigDecimal quantity() { return quote.quantity(); }

    /** What the customer pays. */
    public BigDecimal finalPrice() { return finalPrice; }

    /** The standard price, or the charged price when that is higher. */
    public BigDecimal standardTotal() {
        // Taking the larger value keeps discount() at zero or above. A standard price of 50000
        // charged at 45000 gives 50000 and a discount of 5000; charged at 60000 it gives 60000 and
        // no discount.
        return finalPrice.max(quote.standardPrice());
    }

    /** The discount the operator took against the standard price (never negative). */
    public BigDecimal discount() {
        return standardTotal().subtract(finalPrice);
    }

    /** Profit in the books: what was actually charged less the books cost. */
    public BigDecimal profit() {
        return finalPrice.subtract(quote.booksCost());
    }

    /** A short human description of the duration, parameters and the worker. */
    public String detail() {
        StringBuilder sb = new StringBuilder();
        if (quote.durationMinutes() != null) {
            int m = quote.durationMinutes();
            // Picks the largest unit that divides evenly: 2880 gives "2 d", 120 gives "2 h" and 90
            // gives "90 min". Zero divides evenly by 1440, so it shows as "0 d".
            String dur = m % 1440 == 0 ? (m / 1440) + " d"
                    : m % 60 == 0 ? (m / 60) + " h" : m + " min";
            sb.append(dur);
        }
        String params = input.parameterSummary();
        if (params != null) {
            if (sb.length() > 0) sb.append(", ");
            // Turns the summary's separators into readable text, so "width=2;height=3" becomes
            // "width 2, height 3".
            sb.append(params.replace(";", ", ").replace("=", " "));
        }
        if (workerName != null) {
            if (sb.length() > 0) sb.append(" - ");
            sb.append(workerName);
        }
        return sb.toString();
    }
}
