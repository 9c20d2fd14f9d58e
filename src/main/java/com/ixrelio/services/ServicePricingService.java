/*
 * Prices one service line. quote() loads the offering with all its collections and works out, for
 * the entered quantity, duration and parameter values: the standard price the pricing model gives
 * (with set-up price, charged materials and the minimum charge), the floor the operator may not go
 * below, and the cost of the job split into materials, labour, other cost and overhead. The
 * "books" cost is the part that counts against the sale in Profit & Loss (materials, per-job pay
 * and other cost); the job cost adds salaried labour and overhead for the true job profit. The
 * quote never writes anything; ServiceSaleLineService uses it to build the stored sale line.
 */
package com.ixrelio.services;

import com.ixrelio.product.Product;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Quotes a service line from its inputs, following the service's pricing model, time rates,
 * parameters, materials and staff.
 */
@Service
public class ServicePricingService {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final BigDecimal SIXTY = BigDecimal.valueOf(60);
    /** Largest number of rate-card steps the cheapest-mix search will walk. */
    private static final int MAX_TIME_STEPS = 1_000_000;

    private final ServiceOfferingRepository repository;

    public ServicePricingService(ServiceOfferingRepository repository) {
        this.repository = repository;
    }

    // --- wire types -------------------------------------------------------------

    /**
     * What the operator entered for one service line. quantity null counts as 1; durationMinutes
     * is the job's duration (null falls back to the service default); parameterValues maps
     * parameter names to values (missing ones take the parameter default); negotiatedPrice is the
     * price charged, or null to charge the standard price.
     */
    public record ServiceLineInput(Long serviceId, BigDecimal quantity, Integer durationMinutes,
                                   Map<String, BigDecimal> parameterValues, BigDecimal negotiatedPrice,
                                   Long workerId, Long supervisorId, String notes) {

        /** The parameter values as "name=value;name=value", or null when there are none. */
        public String parameterSummary() {
            return summarize(parameterValues);
        }
    }

    /** One line of the price breakdown shown to the operator. */
    public record QuoteLine(String label, BigDecimal amount) {}

    /**
     * The priced result. standardPrice is what the pricing model charges; floorPrice the least
     * that may be charged for the whole line. Costs are for the whole line: jobCost = materials +
     * labour + other + overhead; booksCost = materials + labour paid per job + other.
     * stockMaterialsCost is the part of materialsCost that comes from stock products, at their
     * current buying price (the sale settles it at FIFO cost). parameterValues holds the values
     * actually used (defaults filled in), in parameter order.
     */
    public record ServiceQuote(Long serviceId, String serviceName, PricingModel pricingModel,
                               BigDecimal quantity, Integer durationMinutes, Integer billableMinutes,
                               Map<String, BigDecimal> parameterValues,
                               List<QuoteLine> breakdown,
                               BigDecimal standardPrice, BigDecimal floorPrice,
                               BigDecimal materialsCost, BigDecimal stockMaterialsCost,
                               BigDecimal labourCost, BigDecimal labourPaidPerJob,
                               BigDecimal otherCost, BigDecimal overheadCost,
                               BigDecimal jobCost, BigDecimal booksCost,
                               BigDecimal jobProfit, BigDecimal marginPercent,
                               List<String> warnings) {}

    // --- quoting ------------------------------------------------------------------

    /** Quotes a line at the service's standard price; the negotiated price in the input is ignored. */
    @Transactional(readOnly = true)
    public ServiceQuote quote(ServiceLineInput input) {
        if (input == null || input.serviceId() == null) {
            throw new IllegalArgumentException("Choose a service first.");
        }
        ServiceOffering service = repository.findWithDetailsById(input.serviceId())
                .orElseThrow(() -> new IllegalArgumentException("Service not found: " + input.serviceId()));
        return quote(service, input);
    }

    /** Quotes against an offering already loaded with all its collections. */
    ServiceQuote quote(ServiceOffering s, ServiceLineInput input) {
        if (!s.isActive()) {
            throw new IllegalArgumentException("The service '" + s.getName() + "' is disabled and cannot be sold.");
        }
        PricingModel model = s.getPricingModel();
        BigDecimal qty = input.quantity() != null ? input.quantity() : BigDecimal.ONE;
        if (qty.signum() <= 0) {
            throw new IllegalArgumentException("Quantity must be greater than zero.");
        }

        List<QuoteLine> lines = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // Duration: needed by time-based pricing and by staff who work the job's duration.
        boolean staffFollow = s.getStaff().stream().anyMatch(ServiceStaffRequirement::isFollowsDuration);
        Integer duration = null;
        if (model == PricingModel.TIME_BASED || staffFollow) {
            duration = input.durationMinutes();
            if (duration == null && s.getDefaultDurationMinutes() != null && s.getDefaultDurationMinutes() > 0) {
                duration = s.getDefaultDurationMinutes();
            }
            if (duration != null && duration <= 0) {
                throw new IllegalArgumentException("Duration must be greater than zero.");
            }
            if (duration == null && model == PricingModel.TIME_BASED) {
                throw new IllegalArgumentException("Enter how long the job takes.");
            }
        }

        // Parameter values in parameter order, defaults filled in.
        Map<String, BigDecimal> params = null;
        if (model == PricingModel.MULTI_PARAMETER) {
            params = resolveParameters(s, input.parameterValues(), warnings);
        }

        // --- costs ---
        BigDecimal materialsCost = BigDecimal.ZERO;
        BigDecimal stockMaterialsCost = BigDecimal.ZERO;
        BigDecimal chargedMaterialsCost = BigDecimal.ZERO;
        List<QuoteLine> materialCharges = new ArrayList<>();
        for (ServiceMaterial m : s.getMaterials()) {
            BigDecimal matQty = nz(m.getQuantity()).multiply(qty);
            Product product = m.getProduct();
            BigDecimal unitCost = product != null ? nz(product.getBuyingPrice()) : nz(m.getExternalUnitCost());
            BigDecimal cost = money(unitCost.multiply(matQty));
            materialsCost = materialsCost.add(cost);
            if (product != null) {
                stockMaterialsCost = stockMaterialsCost.add(cost);
                BigDecimal onHand = product.getQuantityOnHand();
                if (onHand != null && onHand.compareTo(matQty) < 0) {
                    warnings.add("Only " + plain(onHand) + " of '" + product.getName() + "' in stock; this job uses "
                            + plain(matQty) + ".");
                }
            }
            if (m.isChargedToClient()) {
                chargedMaterialsCost = chargedMaterialsCost.add(cost);
                BigDecimal markupValue = nz(m.getMarkupValue());
                MarkupType markup = m.getMarkupType() != null ? m.getMarkupType() : MarkupType.NONE;
                BigDecimal unitCharge = switch (markup) {
                    case NONE -> product != null ? nz(product.getSellingPrice()) : unitCost;
                    case PERCENT -> unitCost.multiply(BigDecimal.ONE.add(markupValue.divide(HUNDRED)));
                    case FIXED_AMOUNT -> unitCost.add(markupValue);
                };
                materialCharges.add(new QuoteLine("Material: " + m.displayName() + " x " + plain(matQty),
                        money(unitCharge.multiply(matQty))));
            }
        }

        BigDecimal labourCost = BigDecimal.ZERO;
        BigDecimal labourPaidPerJob = BigDecimal.ZERO;
        for (ServiceStaffRequirement st : s.getStaff()) {
            BigDecimal hours;
            if (st.isFollowsDuration()) {
                if (duration == null) {
                    warnings.add("No duration entered: the labour of '" + st.getRoleName() + "' is not costed.");
                    hours = BigDecimal.ZERO;
                } else {
                    // The role works the whole job's duration.
                    hours = BigDecimal.valueOf(duration).divide(SIXTY, 6, RoundingMode.HALF_UP);
                }
            } else {
                hours = nz(st.getHoursPerUnit()).multiply(qty);
            }
            BigDecimal cost = money(hours.multiply(BigDecimal.valueOf(st.getHeadcount()))
                    .multiply(nz(st.getCostRatePerHour())));
            labourCost = labourCost.add(cost);
            if (st.isPayPerJob()) {
                labourPaidPerJob = labourPaidPerJob.add(cost);
            }
        }

        BigDecimal otherCost = money(nz(s.getOtherCostPerUnit()).multiply(qty));
        BigDecimal directCost = materialsCost.add(labourCost).add(otherCost);
        BigDecimal overheadCost = money(directCost.multiply(nz(s.getOverheadPercent())).divide(HUNDRED));
        BigDecimal jobCost = directCost.add(overheadCost);
        BigDecimal booksCost = materialsCost.add(labourPaidPerJob).add(otherCost);

        // --- price ---
        BigDecimal setup = money(nz(s.getBasePrice()));
        if (model != PricingModel.FIXED && setup.signum() > 0) {
            lines.add(new QuoteLine("Set-up price", setup));
        }
        Integer billable = null;
        switch (model) {
            case FIXED -> lines.add(new QuoteLine(qty.compareTo(BigDecimal.ONE) == 0
                    ? "Service price" : "Service price " + moneyText(nz(s.getBasePrice())) + " x " + plain(qty),
                    money(nz(s.getBasePrice()).multiply(qty))));
            case PER_UNIT -> lines.add(new QuoteLine(plain(qty) + " "
                    + (s.getUnitLabel() != null ? s.getUnitLabel() : "unit(s)") + " x " + moneyText(nz(s.getUnitPrice())),
                    money(nz(s.getUnitPrice()).multiply(qty))));
            case TIME_BASED -> {
                int increment = Math.max(1, s.getBillingIncrementMinutes());
                long rounded = ((long) duration + increment - 1) / increment * increment;
                if (rounded > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("The duration is too long to price.");
                }
                billable = (int) rounded;
                if (billable.intValue() != duration.intValue()) {
                    warnings.add(formatMinutes(duration) + " is billed as " + formatMinutes(billable)
                            + " (billing increment " + increment + " min).");
                }
                for (Map.Entry<ServiceRate, Integer> part : cheapestMix(s.getRates(), billable).entrySet()) {
                    ServiceRate rate = part.getKey();
                    int count = part.getValue();
                    String label = count + " x " + rate.getUnit().label() + " @ " + moneyText(rate.getRate())
                            + (qty.compareTo(BigDecimal.ONE) == 0 ? "" : " x " + plain(qty));
                    lines.add(new QuoteLine(label,
                            money(rate.getRate().multiply(BigDecimal.valueOf(count)).multiply(qty))));
                }
            }
            case MULTI_PARAMETER -> {
                String qtyText = qty.compareTo(BigDecimal.ONE) == 0 ? "" : " x " + plain(qty);
                if (s.getParameterCombine() == ParameterCombine.MULTIPLY) {
                    BigDecimal product = BigDecimal.ONE;
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, BigDecimal> e : params.entrySet()) {
                        product = product.multiply(e.getValue());
                        if (sb.length() > 0) sb.append(" x ");
                        sb.append(e.getKey()).append(' ').append(plain(e.getValue()));
                    }
                    lines.add(new QuoteLine(moneyText(nz(s.getUnitPrice())) + " x (" + sb + ")" + qtyText,
                            money(nz(s.getUnitPrice()).multiply(product).multiply(qty))));
                } else {
                    Map<String, ServiceParameter> byName = new LinkedHashMap<>();
                    for (ServiceParameter p : s.getParameters()) byName.put(p.getName(), p);
                    for (Map.Entry<String, BigDecimal> e : params.entrySet()) {
                        ServiceParameter p = byName.get(e.getKey());
                        BigDecimal rate = nz(p.getRate());
                        String unit = p.getUnitLabel() != null ? " " + p.getUnitLabel() : "";
                        lines.add(new QuoteLine(e.getKey() + ": " + plain(e.getValue()) + unit + " x "
                                + moneyText(rate) + qtyText,
                                money(e.getValue().multiply(rate).multiply(qty))));
                    }
                }
            }
            case COST_PLUS -> {
                // Materials charged to the client are billed on their own lines below, so they
                // are left out of the marked-up cost.
                BigDecimal base = jobCost.subtract(chargedMaterialsCost);
                BigDecimal pct = nz(s.getCostPlusMarkupPercent());
                lines.add(new QuoteLine("Job cost", base));
                lines.add(new QuoteLine("Markup " + plain(pct) + "%", money(base.multiply(pct).divide(HUNDRED))));
            }
        }
        lines.addAll(materialCharges);

        BigDecimal computed = lines.stream().map(QuoteLine::amount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal minimum = money(nz(s.getMinimumCharge()));
        if (computed.compareTo(minimum) < 0) {
            lines.add(new QuoteLine("Minimum charge top-up", minimum.subtract(computed)));
            computed = minimum;
        }
        BigDecimal standardPrice = money(computed);
        BigDecimal floorPrice = money(nz(s.getFloorPrice()).multiply(qty));

        BigDecimal jobProfit = standardPrice.subtract(jobCost);
        BigDecimal margin = standardPrice.signum() == 0 ? BigDecimal.ZERO
                : jobProfit.multiply(HUNDRED).divide(standardPrice, 1, RoundingMode.HALF_UP);
        if (standardPrice.compareTo(jobCost) < 0) {
            warnings.add("The computed price does not cover the job cost (" + moneyText(jobCost) + ").");
        }
        if (standardPrice.compareTo(floorPrice) < 0) {
            warnings.add("The computed price is below the floor price; charge at least " + moneyText(floorPrice) + ".");
        }

        return new ServiceQuote(s.getId(), s.getName(), model, qty, duration, billable, params,
                List.copyOf(lines), standardPrice, floorPrice,
                materialsCost, stockMaterialsCost, labourCost, labourPaidPerJob, otherCost, overheadCost,
                jobCost, booksCost, jobProfit, margin, List.copyOf(warnings));
    }

    /**
     * Looks up each parameter's value by name (ignoring case), falling back to its default.
     * Values for names the service does not have are reported and ignored.
     */
    private Map<String, BigDecimal> resolveParameters(ServiceOffering s, Map<String, BigDecimal> given,
                                                      List<String> warnings) {
        List<ServiceParameter> ps = new ArrayList<>(s.getParameters());
        if (ps.isEmpty()) {
            throw new IllegalArgumentException("The service '" + s.getName() + "' has no parameters set up.");
        }
        ps.sort(Comparator.comparingInt(ServiceParameter::getSortOrder));
        Map<String, BigDecimal> entered = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (given != null) {
            given.forEach((k, v) -> { if (k != null) entered.put(k.trim(), v); });
        }
        Map<String, BigDecimal> values = new LinkedHashMap<>();
        for (ServiceParameter p : ps) {
            BigDecimal v = entered.remove(p.getName());
            if (v == null) v = nz(p.getDefaultValue());
            if (v.signum() < 0) {
                throw new IllegalArgumentException("'" + p.getName() + "' cannot be negative.");
            }
            values.put(p.getName(), v);
        }
        for (String unknown : entered.keySet()) {
            warnings.add("The service has no parameter '" + unknown + "'; its value is ignored.");
        }
        return values;
    }

    /**
     * The cheapest combination of rate-card units that covers at least {@code minutes}, e.g. a
     * Day rate beats 9 hourly charges when it is cheaper. Returns each used rate with its count,
     * longest unit first.
     */
    private Map<ServiceRate, Integer> cheapestMix(Collection<ServiceRate> rateCard, int minutes) {
        List<ServiceRate> rates = rateCard.stream()
                .filter(r -> r.getUnit() != null && r.getRate() != null && r.getRate().signum() > 0)
                .sorted(Comparator.comparingInt((ServiceRate r) -> r.getUnit().getMinutes()))
                .toList();
        if (rates.isEmpty()) {
            throw new IllegalArgumentException("This time-based service has no rates set up.");
        }
        // Work in steps of the greatest common divisor of the unit lengths.
        int step = 0;
        for (ServiceRate r : rates) step = gcd(step, r.getUnit().getMinutes());
        int need = (minutes + step - 1) / step;
        int longest = rates.get(rates.size() - 1).getUnit().getMinutes() / step;
        long size = (long) need + longest;
        if (size > MAX_TIME_STEPS) {
            throw new IllegalArgumentException("The duration is too long to price.");
        }
        int n = (int) size;
        double[] best = new double[n];
        int[] choice = new int[n];
        java.util.Arrays.fill(best, Double.POSITIVE_INFINITY);
        java.util.Arrays.fill(choice, -1);
        best[0] = 0;
        for (int i = 1; i < n; i++) {
            for (int k = 0; k < rates.size(); k++) {
                int len = rates.get(k).getUnit().getMinutes() / step;
                if (len <= i && best[i - len] != Double.POSITIVE_INFINITY) {
                    double c = best[i - len] + rates.get(k).getRate().doubleValue();
                    if (c < best[i] - 1e-9) {
                        best[i] = c;
                        choice[i] = k;
                    }
                }
            }
        }
        // Cheapest total that covers the need; on a tie the shorter cover wins.
        int end = -1;
        for (int i = need; i < n; i++) {
            if (best[i] != Double.POSITIVE_INFINITY && (end < 0 || best[i] < best[end] - 1e-9)) end = i;
        }
        int[] counts = new int[rates.size()];
        for (int i = end; i > 0; ) {
            int k = choice[i];
            counts[k]++;
            i -= rates.get(k).getUnit().getMinutes() / step;
        }
        Map<ServiceRate, Integer> mix = new LinkedHashMap<>();
        for (int k = rates.size() - 1; k >= 0; k--) {
            if (counts[k] > 0) mix.put(rates.get(k), counts[k]);
        }
        return mix;
    }

    // --- helpers --------------------------------------------------------------------

    /** "name=value;name=value" with plain numbers, or null for no values. */
    static String summarize(Map<String, BigDecimal> values) {
        if (values == null || values.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, BigDecimal> e : values.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=').append(plain(e.getValue()));
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    static String formatMinutes(int m) {
        if (m % 1440 == 0) return (m / 1440) + " d";
        if (m >= 60) return (m / 60) + " h" + (m % 60 == 0 ? "" : " " + (m % 60) + " min");
        return m + " min";
    }

    private static int gcd(int a, int b) { return b == 0 ? a : gcd(b, a % b); }

    private static BigDecimal nz(BigDecimal v) { return v == null ? BigDecimal.ZERO : v; }

    /** Money amounts are kept to two decimals. */
    private static BigDecimal money(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP); }

    private static String moneyText(BigDecimal v) { return "UGX " + String.format("%,.0f", v); }

    private static String plain(BigDecimal v) { return v.stripTrailingZeros().toPlainString(); }
}
