/*
 * Turns service inputs into sale lines and moves their stock. buildLine quotes the input, checks
 * the price charged against the floor, and fills a SaleServiceLine with the price, the cost split
 * and the people assigned; it touches no stock. settleStock, called by SalesService when a sale is
 * completed or a draft confirmed, takes each line's stock materials out of stock at FIFO cost
 * (all lines are checked first, so one shortage changes nothing), writes SOLD movements against
 * the sale and books the actual cost on the line. restoreStock, called when a sale is voided, puts
 * those materials back with RETURN movements and return batches at the cost they were taken at.
 */
package com.ixrelio.services;

import com.ixrelio.employee.Employee;
import com.ixrelio.employee.EmployeeRepository;
import com.ixrelio.inventory.BatchCostingService;
import com.ixrelio.inventory.StockMovement;
import com.ixrelio.inventory.StockMovementRepository;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;
import com.ixrelio.sales.Sale;
import com.ixrelio.vendor.VendorProductChangeRecorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Builds service sale lines and settles / restores the stock they use. */
@Service
public class ServiceSaleLineService {

    private final ServicePricingService pricingService;
    private final ServiceOfferingRepository serviceRepository;
    private final EmployeeRepository employeeRepository;
    private final ProductRepository productRepository;
    private final StockMovementRepository stockMovementRepository;
    private final BatchCostingService batchCostingService;
    private final VendorProductChangeRecorder vendorChanges;

    public ServiceSaleLineService(ServicePricingService pricingService,
                                  ServiceOfferingRepository serviceRepository,
                                  EmployeeRepository employeeRepository,
                                  ProductRepository productRepository,
                                  StockMovementRepository stockMovementRepository,
                                  BatchCostingService batchCostingService,
                                  VendorProductChangeRecorder vendorChanges) {
        this.pricingService = pricingService;
        this.serviceRepository = serviceRepository;
        this.employeeRepository = employeeRepository;
        this.productRepository = productRepository;
        this.stockMovementRepository = stockMovementRepository;
        this.batchCostingService = batchCostingService;
        this.vendorChanges = vendorChanges;
    }

    /**
     * Prices one input and returns an unsaved line. The price charged is the input's negotiated
     * price, or the standard price when none is given; it may not be negative or below the floor.
     */
    @Transactional
    public SaleServiceLine buildLine(ServicePricingService.ServiceLineInput input) {
        ServicePricingService.ServiceQuote q = pricingService.quote(input);

        BigDecimal price = input.negotiatedPrice() != null ? input.negotiatedPrice() : q.standardPrice();
        if (price.signum() < 0) {
            throw new IllegalArgumentException("The price for '" + q.serviceName() + "' cannot be negative.");
        }
        if (price.compareTo(q.floorPrice()) < 0) {
            throw new IllegalArgumentException("The price for '" + q.serviceName() + "' (" + price.toPlainString()
                    + ") is below the minimum allowed price (" + q.floorPrice().toPlainString() + ")");
        }
        price = price.setScale(2, RoundingMode.HALF_UP);

        SaleServiceLine line = new SaleServiceLine();
        line.setServiceId(q.serviceId());
        line.setServiceName(q.serviceName());
        line.setQuantity(q.quantity());
        line.setDurationMinutes(q.durationMinutes());
        line.setInputSummary(ServicePricingService.summarize(q.parameterValues()));
        line.setStandardPrice(q.standardPrice());
        line.setFinalPrice(price);
        line.setDiscountAmount(q.standardPrice().subtract(price).max(BigDecimal.ZERO));
        line.setMaterialsCost(q.materialsCost());
        line.setStockMaterialsCost(q.stockMaterialsCost());
        line.setLabourCost(q.labourCost());
        line.setLabourPaidPerJob(q.labourPaidPerJob());
        line.setOtherCost(q.otherCost());
        line.setOverheadCost(q.overheadCost());
        line.setJobCost(q.jobCost());
        line.setCostAtSale(q.booksCost());
        line.setProfit(price.subtract(q.booksCost()));

        if (input.workerId() != null) {
            Employee worker = employeeRepository.findById(input.workerId())
                    .orElseThrow(() -> new IllegalArgumentException("Worker not found: " + input.workerId()));
            line.setWorkerId(worker.getId());
            line.setWorkerName(worker.getName());
        }
        if (input.supervisorId() != null) {
            Employee supervisor = employeeRepository.findById(input.supervisorId())
                    .orElseThrow(() -> new IllegalArgumentException("Supervisor not found: " + input.supervisorId()));
            line.setSupervisorId(supervisor.getId());
            line.setSupervisorName(supervisor.getName());
        }
        line.setNotes(input.notes() == null || input.notes().isBlank() ? null : input.notes().trim());
        return line;
    }

    /** A stock product one service line takes. */
    private record Need(SaleServiceLine line, Product product, BigDecimal quantity) {}

    /**
     * Takes the stock materials of every not yet settled service line out of stock. Products are
     * checked in total across all lines before anything changes.
     */
    @Transactional
    public void settleStock(Sale sale) {
        List<SaleServiceLine> pending = new ArrayList<>();
        for (SaleServiceLine line : sale.getServiceLines()) {
            if (!line.isStockSettled()) pending.add(line);
        }
        if (pending.isEmpty()) return;

        // Work out what each line takes, from the service's current materials.
        Map<Long, ServiceOffering> services = new HashMap<>();
        List<Need> needs = new ArrayList<>();
        Map<Long, BigDecimal> totals = new LinkedHashMap<>();
        Map<Long, Product> products = new HashMap<>();
        for (SaleServiceLine line : pending) {
            if (line.getServiceId() == null) continue;
            ServiceOffering service = services.computeIfAbsent(line.getServiceId(),
                    id -> serviceRepository.findWithDetailsById(id).orElse(null));
            if (service == null) continue;
            for (ServiceMaterial m : service.getMaterials()) {
                if (m.getProduct() == null || m.getQuantity() == null) continue;
                BigDecimal qty = m.getQuantity().multiply(line.getQuantity());
                if (qty.signum() <= 0) continue;
                Product product = productRepository.findById(m.getProduct().getId())
                        .orElseThrow(() -> new IllegalArgumentException("Product not found: " + m.getProduct().getId()));
                needs.add(new Need(line, product, qty));
                totals.merge(product.getId(), qty, BigDecimal::add);
                products.put(product.getId(), product);
            }
        }

        for (Map.Entry<Long, BigDecimal> e : totals.entrySet()) {
            Product product = products.get(e.getKey());
            BigDecimal available = product.getQuantityOnHand();
            if (available.compareTo(e.getValue()) < 0) {
                throw new IllegalStateException("Insufficient stock for '" + product.getName() + "' (SKU: "
                        + product.getCode() + ") used by the services on this sale. Available: "
                        + available.stripTrailingZeros().toPlainString() + ", required: "
                        + e.getValue().stripTrailingZeros().toPlainString() + ".");
            }
        }

        Map<SaleServiceLine, BigDecimal> actualCost = new IdentityHashMap<>();
        for (Need need : needs) {
            Product product = need.product();
            BatchCostingService.ConsumptionResult consumption =
                    batchCostingService.consumeFifo(product.getId(), need.quantity());
            product.setQuantityOnHand(product.getQuantityOnHand().subtract(need.quantity()));
            product.touch();
            productRepository.save(product);
            vendorChanges.recordAfterCommit(product);
            stockMovementRepository.save(new StockMovement(product, StockMovement.MovementType.SOLD,
                    need.quantity().negate(), "SALE", sale.getId(),
                    "Used by service '" + need.line().getServiceName() + "'"));
            need.line().getUsedMaterials().add(new SaleServiceLine.UsedMaterial(
                    product.getId(), need.quantity(), consumption.averageUnitCost()));
            actualCost.merge(need.line(), consumption.totalCost(), BigDecimal::add);
        }

        for (SaleServiceLine line : pending) {
            if (line.getServiceId() != null && services.get(line.getServiceId()) != null) {
                line.applyStockCost(actualCost.getOrDefault(line, BigDecimal.ZERO)
                        .setScale(2, RoundingMode.HALF_UP));
            }
            line.setStockSettled(true);
        }
    }

    /** Puts back the stock materials the sale's service lines took (used when a sale is voided). */
    @Transactional
    public void restoreStock(Sale sale) {
        for (SaleServiceLine line : sale.getServiceLines()) {
            if (!line.isStockSettled()) continue;
            for (SaleServiceLine.UsedMaterial used : line.getUsedMaterials()) {
                Product product = productRepository.findById(used.getProductId()).orElse(null);
                if (product == null) continue;
                product.setQuantityOnHand(product.getQuantityOnHand().add(used.getQuantity()));
                product.touch();
                productRepository.save(product);
                vendorChanges.recordAfterCommit(product);
                stockMovementRepository.save(new StockMovement(product, StockMovement.MovementType.RETURN,
                        used.getQuantity(), "SALE_VOID", sale.getId(),
                        "Void of sale " + sale.getSaleNumber() + " (service '" + line.getServiceName() + "')"));
                batchCostingService.createReturnBatch(product, used.getQuantity(), used.getUnitCost(),
                        "Void of sale " + sale.getSaleNumber());
            }
            line.setStockSettled(false);
        }
    }
}
