/*
 * Validates and saves catalogue service offerings, then writes an audit entry under the current
 * username. Create and update follow the same steps: check the submitted header, copy it onto a
 * new or loaded entity, rebuild the rates, parameters, materials and staff from request records,
 * check the pricing-model rules, then save. The order matters because the model checks read the
 * normalised prices and rebuilt collections that the earlier steps produce. Any
 * IllegalArgumentException is thrown before the save and the audit call, so a rejected request is
 * never logged. Read methods wrap repository queries that fetch-join either the rates or every
 * collection.
 */
package com.ixrelio.services;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.core.SecurityUtils;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service lifecycle for the service catalogue: search/load for the catalogue page,
 * and create/update/enable/disable with audit logging. The whole offering
 * ({@link ServiceOffering} header + its managed collections) is saved in a single
 * transaction.
 */
@Service
public class ServiceCatalogService {

    private final ServiceOfferingRepository repository;
    /**
     * Used only by applyDetails, to resolve material rows that reference a catalogue product.
     */
    private final com.ixrelio.product.ProductRepository productRepository;
    private final AuditLogService auditLogService;
    /**
     * Supplies the username written into every audit entry.
     */
    private final SecurityUtils securityUtils;

    public ServiceCatalogService(ServiceOfferingRepository repository,
                                 com.ixrelio.product.ProductRepository productRepository,
                                 AuditLogService auditLogService, SecurityUtils securityUtils) {
        this.repository = repository;
        this.productRepository = productRepository;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
    }

    // --- request DTOs (plain records) ------------------------------------------

    public record RateRequest(TimeUnitType unit, BigDecimal rate) {}

    /**
     * In applyDetails a null rate becomes zero and a null defaultValue becomes one, and the row's
     * position in the list sets the parameter order.
     */
    public record ParameterRequest(String name, String unitLabel, BigDecimal rate, BigDecimal defaultValue) {}

    /**
     * When productId is set it takes precedence, and externalName and externalUnitCost are
     * ignored.
     */
    public record MaterialRequest(Long productId, String externalName, BigDecimal quantity,
                                  BigDecimal externalUnitCost, MarkupType markupType, BigDecimal markupValue,
                                  boolean chargedToClient, String notes) {}

    /**
     * In applyDetails headcount must be at least 1, and a null hoursPerUnit or costRatePerHour
     * becomes zero.
     */
    public record StaffRequest(String roleName, int headcount, BigDecimal hoursPerUnit, boolean followsDuration,
                               BigDecimal costRatePerHour, boolean payPerJob) {}

    /** The managed collections submitted alongside the header fields. */
    public record ServiceDetails(List<RateRequest> rates, List<ParameterRequest> parameters,
                                 List<MaterialRequest> materials, List<StaffRequest> staff) {}

    // --- queries --------------------------------------------------------------

    @Transactional(readOnly = true)
    public List<ServiceOffering> findAll() { return repository.findAllWithRates(); }

    /**
     * Returns only services flagged active, with rates fetched and sorted by name.
     */
    @Transactional(readOnly = true)
    public List<ServiceOffering> findActive() { return repository.findActiveWithRates(); }

    @Transactional(readOnly = true)
    public List<ServiceOffering> search(String term) {
        // A null or blank term falls back to the full list; otherwise the trimmed term is matched
        // as a case-insensitive substring.
        if (term == null || term.isBlank()) return repository.findAllWithRates();
        return repository.searchWithRates(term.trim());
    }

    /** Load a service with all its collections for editing. */
    @Transactional(readOnly = true)
    public ServiceOffering getWithDetails(Long id) {
        // A missing id raises IllegalArgumentException instead of returning null, the same failure
        // type used for invalid input.
        return repository.findWithDetailsById(id)
                .orElseThrow(() -> new IllegalArgumentException("Service not found: " + id));
    }

    /** Generate the next sequential code not already in use. */
    @Transactional(readOnly = true)
    public String generateUniqueCode() {
        // Starts at the row count plus one and probes upward until a code is free, e.g. with 12
        // services and SRV-0013 taken it tries SRV-0013 and then returns SRV-0014.
        long n = repository.count() + 1;
        String code;
        do {
            // %04d is a minimum width, so numbers above 9999 give wider codes such as SRV-10000.
            code = String.format("SRV-%04d", n++);
        } while (repository.existsByCodeIgnoreCase(code));
        return code;
    }

    // --- mutations ------------------------------------------------------------

    @Transactional
    public ServiceOffering create(ServiceOffering header, ServiceDetails details) {
        // A null ownId means any existing service with the same code, ignoring case, counts as a
        // clash.
        validateHeader(header, null);
        // A fresh entity receives only the fields that copyHeader trims and defaults; any id on
        // the submitted header is never copied.
        ServiceOffering service = new ServiceOffering();
        copyHeader(header, service);
        applyDetails(service, details);
        // Runs after applyDetails because the TIME_BASED and MULTI_PARAMETER checks inspect the
        // rebuilt collections.
        validateModel(service);
        ServiceOffering saved = repository.save(service);

        // Logged after the save so that saved.getId() holds the generated identifier.
        auditLogService.log(securityUtils.currentUsername(), "CREATE",
                "Created service: " + saved.getName() + " (Code: " + saved.getCode() + ")",
                "Service", saved.getId());
        return saved;
    }

    @Transactional
    public ServiceOffering update(Long id, ServiceOffering changes, ServiceDetails details) {
        // Passing the id lets a service keep its own code without failing the duplicate-code
        // check.
        validateHeader(changes, id);
        // Loaded with every collection fetched, so applyDetails can clear and refill them in
        // place.
        ServiceOffering existing = repository.findWithDetailsById(id)
                .orElseThrow(() -> new IllegalArgumentException("Service not found: " + id));
        copyHeader(changes, existing);
        // Replaces each collection wholesale; null details leave the service with no rates,
        // parameters, materials or staff.
        applyDetails(existing, details);
        validateModel(existing);
        ServiceOffering saved = repository.save(existing);

        auditLogService.log(securityUtils.currentUsername(), "UPDATE",
                "Updated service: " + saved.getName() + " (ID: " + saved.getId() + ")",
                "Service", saved.getId());
        return saved;
    }

    /** Enable / disable a service without deleting it; logged to the AuditLog. */
    @Transactional
    public void setActive(Long id, boolean active) {
        // No header or model validation runs here, so toggling the flag never fails because of
        // pricing fields.
        ServiceOffering service = repository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Service not found: " + id));
        service.setActive(active);
        repository.save(service);

        // Logged as ENABLE or DISABLE even when the flag already had the requested value.
        auditLogService.log(securityUtils.currentUsername(), active ? "ENABLE" : "DISABLE",
                (active ? "Enabled" : "Disabled") + " service: " + service.getName(),
                "Service", id);
    }

    // --- validation & copying --------------------------------------------------

    private void validateHeader(ServiceOffering h, Long ownId) {
        // Runs on the raw input, so name and code must be non-blank before copyHeader trims them.
        if (h.getName() == null || h.getName().isBlank()) {
            throw new IllegalArgumentException("Service name is required");
        }
        if (h.getCode() == null || h.getCode().isBlank()) {
            throw new IllegalArgumentException("Service code is required");
        }
        if (h.getPricingModel() == null) {
            throw new IllegalArgumentException("Choose a pricing model");
        }
        // The code is compared trimmed and ignoring case, e.g. " srv-0001 " clashes with SRV-0001
        // when that code belongs to a different id.
        repository.findByCodeIgnoreCase(h.getCode().trim()).ifPresent(other -> {
            if (ownId == null || !other.getId().equals(ownId)) {
                throw new IllegalArgumentException("Another service already uses the code '" + h.getCode().trim() + "'");
            }
        });
        // Null values pass this check; copyHeader later turns them into zero.
        for (BigDecimal v : new BigDecimal[]{h.getBasePrice(), h.getUnitPrice(), h.getMinimumCharge(),
                h.getFloorPrice(), h.getCostPlusMarkupPercent(), h.getOverheadPercent(), h.getOtherCostPerUnit()}) {
            if (v != null && v.signum() < 0) {
                throw new IllegalArgumentException("Prices, percentages and costs cannot be negative");
            }
        }
        // Checks the submitted value, which copyHeader then copies unchanged.
        if (h.getBillingIncrementMinutes() < 1) {
            throw new IllegalArgumentException("Billing increment must be at least 1 minute");
        }
    }

    /** Model-specific rules: the pricing model determines which fields are required. */
    private void validateModel(ServiceOffering s) {
        // Runs on the copied entity, where null prices are already zero, so signum() on the unit
        // price never meets null.
        switch (s.getPricingModel()) {
            case TIME_BASED -> {
                if (s.getRates().isEmpty()) {
                    throw new IllegalArgumentException("A time-based service needs at least one rate (e.g. Hour)");
                }
            }
            case PER_UNIT -> {
                // A missing unit price becomes 0 in copyHeader and is rejected here because its
                // signum is 0.
                if (s.getUnitPrice().signum() <= 0) {
                    throw new IllegalArgumentException("A per-unit service needs a unit price greater than zero");
                }
            }
            case MULTI_PARAMETER -> {
                if (s.getParameters().isEmpty()) {
                    throw new IllegalArgumentException("A multi-parameter service needs at least one parameter");
                }
                // With ADD combining, the unit price may stay zero.
                if (s.getParameterCombine() == ParameterCombine.MULTIPLY
                        && s.getUnitPrice().signum() <= 0) {
                    throw new IllegalArgumentException("When parameters are multiplied, set the unit price (rate per combination)");
                }
            }
            default -> { /* other pricing models have no mandatory fields */ }
        }
    }

    /**
     * Overwrites every header field, so on update a null in changes zeroes or clears the stored
     * value, e.g. a null basePrice becomes 0 and a blank category becomes null. The active flag is
     * copied as well, which means an update can change it without an ENABLE or DISABLE audit
     * entry.
     */
    private void copyHeader(ServiceOffering from, ServiceOffering to) {
        to.setCode(from.getCode().trim());
        to.setName(from.getName().trim());
        to.setCategory(blankToNull(from.getCategory()));
        to.setDescription(from.getDescription());
        to.setPricingModel(from.getPricingModel());
        to.setBasePrice(nz(from.getBasePrice()));
        to.setUnitPrice(nz(from.getUnitPrice()));
        to.setUnitLabel(blankToNull(from.getUnitLabel()));
        // A null value defaults to ADD, so validateModel's multiply rule applies only when
        // MULTIPLY is chosen explicitly.
        to.setParameterCombine(from.getParameterCombine() != null
                ? from.getParameterCombine() : ParameterCombine.ADD);
        to.setMinimumCharge(nz(from.getMinimumCharge()));
        to.setFloorPrice(nz(from.getFloorPrice()));
        to.setBillingIncrementMinutes(from.getBillingIncrementMinutes());
        to.setDefaultDurationMinutes(from.getDefaultDurationMinutes());
        to.setCostPlusMarkupPercent(nz(from.getCostPlusMarkupPercent()));
        to.setOverheadPercent(nz(from.getOverheadPercent()));
        to.setOtherCostPerUnit(nz(from.getOtherCostPerUnit()));
        to.setFiscalTaxCategory(blankToNull(from.getFiscalTaxCategory()));
        to.setFiscalCommodityCode(blankToNull(from.getFiscalCommodityCode()));
        to.setFiscalUnitCode(blankToNull(from.getFiscalUnitCode()));
        to.setActive(from.isActive());
        to.setNotes(from.getNotes());
    }

    /** Replace the service's entire managed collections from the submitted details, with validation. */
    private void applyDetails(ServiceOffering service, ServiceDetails d) {
        // Clearing comes before the null check, so null details empty every collection; any
        // exception thrown further down propagates out of the transactional caller.
        service.getRates().clear();
        service.getParameters().clear();
        service.getMaterials().clear();
        service.getStaff().clear();
        if (d == null) return;

        // The EnumSet allows each time unit only once, e.g. a second Hour row fails.
        Set<TimeUnitType> seenUnits = EnumSet.noneOf(TimeUnitType.class);
        if (d.rates() != null) {
            for (RateRequest r : d.rates()) {
                if (r.unit() == null || r.rate() == null || r.rate().signum() <= 0) {
                    throw new IllegalArgumentException("Every time rate needs a unit and a rate greater than zero");
                }
                if (!seenUnits.add(r.unit())) {
                    throw new IllegalArgumentException("The time unit '" + r.unit().label() + "' is listed twice");
                }
                service.addRate(new ServiceRate(r.unit(), r.rate()));
            }
        }

        if (d.parameters() != null) {
            // Counts accepted parameters from 0, so the stored order follows the submitted list.
            int order = 0;
            Set<String> names = new HashSet<>();
            for (ParameterRequest p : d.parameters()) {
                if (p.name() == null || p.name().isBlank()) {
                    throw new IllegalArgumentException("Every parameter needs a name");
                }
                // Names are compared trimmed and lower-cased, so "Area" and " area " count as
                // duplicates, while the stored name keeps its case.
                if (!names.add(p.name().trim().toLowerCase())) {
                    throw new IllegalArgumentException("The parameter '" + p.name().trim() + "' is listed twice");
                }
                service.addParameter(new ServiceParameter(p.name().trim(), blankToNull(p.unitLabel()),
                        nz(p.rate()), p.defaultValue() != null ? p.defaultValue() : BigDecimal.ONE, order++));
            }
        }

        if (d.materials() != null) {
            for (MaterialRequest mr : d.materials()) {
                ServiceMaterial m = new ServiceMaterial();
                if (mr.quantity() == null || mr.quantity().signum() <= 0) {
                    throw new IllegalArgumentException("Every material needs a quantity greater than zero");
                }
                // Exactly one identity: a catalogue product when linked, otherwise a named
                // external material.
                if (mr.productId() != null) {
                    // An unknown productId fails the whole request instead of falling back to the
                    // external name.
                    com.ixrelio.product.Product product = productRepository.findById(mr.productId())
                            .orElseThrow(() -> new IllegalArgumentException("Product not found: " + mr.productId()));
                    m.setProduct(product);
                } else if (mr.externalName() != null && !mr.externalName().isBlank()) {
                    m.setExternalName(mr.externalName().trim());
                    // External cost is set only for unlinked materials; linked ones keep the
                    // entity default of zero.
                    m.setExternalUnitCost(nz(mr.externalUnitCost()));
                } else {
                    throw new IllegalArgumentException("Choose a product or name the external material");
                }
                m.setQuantity(mr.quantity());
                // A missing markup type becomes NONE and a missing markup value becomes zero.
                m.setMarkupType(mr.markupType() != null ? mr.markupType() : MarkupType.NONE);
                m.setMarkupValue(nz(mr.markupValue()));
                m.setChargedToClient(mr.chargedToClient());
                m.setNotes(mr.notes());
                service.addMaterial(m);
            }
        }

        if (d.staff() != null) {
            for (StaffRequest sr : d.staff()) {
                if (sr.roleName() == null || sr.roleName().isBlank()) {
                    throw new IllegalArgumentException("Every staff row needs a role name");
                }
                // headcount is a primitive int, so it is never null; zero or a negative number is
                // rejected.
                if (sr.headcount() < 1) {
                    throw new IllegalArgumentException("Staff headcount must be at least 1");
                }
                ServiceStaffRequirement s = new ServiceStaffRequirement();
                s.setRoleName(sr.roleName().trim());
                s.setHeadcount(sr.headcount());
                s.setHoursPerUnit(nz(sr.hoursPerUnit()));
                s.setFollowsDuration(sr.followsDuration());
                s.setCostRatePerHour(nz(sr.costRatePerHour()));
                s.setPayPerJob(sr.payPerJob());
                service.addStaff(s);
            }
        }
    }

    /**
     * nz maps null to zero; blankToNull trims non-blank text and maps null, empty or
     * whitespace-only text to null.
     */
    private static BigDecimal nz(BigDecimal v) { return v == null ? BigDecimal.ZERO : v; }
    private static String blankToNull(String s) { return (s == null || s.isBlank()) ? null : s.trim(); }
}
