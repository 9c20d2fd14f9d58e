/*
 * JPA entity for one line of a Quotation: either a stocked product or a custom described line
 * (service, special order...), with a whole-number quantity, unit price and per-unit discount.
 * Built through the forProduct and custom factories.
 */
package com.ixrelio.quotation;

import com.ixrelio.product.Product;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.Getter;

@Entity
@Table(name = "quotation_items")
@Getter
public class QuotationItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "quotation_id")
    private Quotation quotation;

    /** Null for a custom line. */
    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;

    /** Only used when product is null. */
    @Column(name = "custom_description", length = 500)
    private String customDescription;

    @Column(name = "unit_of_measure", length = 50)
    private String unitOfMeasure;

    @Column(nullable = false)
    private Integer quantity = 1;

    @Column(name = "unit_price", nullable = false, precision = 19, scale = 2)
    private BigDecimal unitPrice = BigDecimal.ZERO;

    @Column(name = "unit_discount", nullable = false, precision = 19, scale = 2)
    private BigDecimal unitDiscount = BigDecimal.ZERO;

    public QuotationItem() {
    }

    /** A stocked line; the unit of measure is the product's. */
    public static QuotationItem forProduct(Product product, int quantity, BigDecimal unitPrice, BigDecimal unitDiscount) {
        QuotationItem item = new QuotationItem();
        item.product = product;
        item.unitOfMeasure = product.getUnitOfMeasure();
        item.quantity = quantity;
        item.unitPrice = unitPrice != null ? unitPrice : product.getSellingPrice();
        item.unitDiscount = unitDiscount != null ? unitDiscount : BigDecimal.ZERO;
        return item;
    }

    /** A custom (non-stocked) line; it carries no discount. */
    public static QuotationItem custom(String description, String unitOfMeasure, int quantity, BigDecimal unitPrice) {
        QuotationItem item = new QuotationItem();
        item.customDescription = description;
        item.unitOfMeasure = unitOfMeasure;
        item.quantity = quantity;
        item.unitPrice = unitPrice != null ? unitPrice : BigDecimal.ZERO;
        return item;
    }

    void setQuotation(Quotation quotation) {
        this.quotation = quotation;
    }

    public boolean isStockedProduct() {
        return product != null;
    }

    public String displayName() {
        return product != null ? product.getName() : customDescription;
    }

    /** unitPrice x quantity. */
    public BigDecimal lineStandard() {
        return unitPrice.multiply(BigDecimal.valueOf(quantity));
    }

    /** unitDiscount x quantity. */
    public BigDecimal discountAmount() {
        return unitDiscount.multiply(BigDecimal.valueOf(quantity));
    }

    /** Standard value minus discount. */
    public BigDecimal lineTotal() {
        return lineStandard().subtract(discountAmount());
    }
}
