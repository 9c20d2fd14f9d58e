/*
 * JPA entity for a customer: contact details, an optional business name and customer type
 * (RETAIL, CONTRACTOR, WHOLESALE or free text), a credit limit, the running balance the customer
 * owes (raised by unpaid sale balances, lowered by payments and refunds), a photo path in image
 * storage and an active flag. Deleting a customer only clears the flag.
 */
package com.ixrelio.customer;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "customers")
@Getter
@Setter
public class Customer {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String name;

    @Column(name = "business_name")
    private String businessName;

    @Column(length = 50)
    private String phone;

    private String email;

    @Column(length = 500)
    private String address;

    @Column(name = "customer_type", length = 50)
    private String customerType;

    @Column(name = "credit_limit", precision = 19, scale = 2)
    private BigDecimal creditLimit = BigDecimal.ZERO;

    /** What the customer currently owes. */
    @Column(name = "current_balance", nullable = false, precision = 19, scale = 2)
    private BigDecimal currentBalance = BigDecimal.ZERO;

    @Column(length = 2000)
    private String notes;

    /** Relative path in image storage, or null for the default avatar. */
    @Column(name = "photo_path")
    private String photoPath;

    /** Null only on rows from before the flag existed; the start-up migration sets those to true. */
    private Boolean active = true;

    public boolean isActive() {
        return Boolean.TRUE.equals(active);
    }

    public Customer() {
    }
}
