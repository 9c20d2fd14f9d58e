/*
 * JPA entity for a supplier: contact person and details, notes, a logo path in image storage, the
 * running balance owed to the supplier (raised by unpaid purchase balances, lowered by payments)
 * and an active flag. Deleting a supplier only clears the flag.
 */
package com.ixrelio.supplier;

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
@Table(name = "suppliers")
@Getter
@Setter
public class Supplier {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String name;

    @Column(name = "contact_person")
    private String contactPerson;

    @Column(length = 50)
    private String phone;

    private String email;

    @Column(length = 500)
    private String address;

    @Column(length = 2000)
    private String notes;

    /** Relative path in image storage, or null when no logo was picked. */
    @Column(name = "logo_path")
    private String logoPath;

    /** What the business currently owes this supplier. */
    @Column(name = "current_balance", nullable = false, precision = 19, scale = 2)
    private BigDecimal currentBalance = BigDecimal.ZERO;

    /** Null only on rows from before the flag existed; the start-up migration sets those to true. */
    private Boolean active = true;

    public boolean isActive() {
        return Boolean.TRUE.equals(active);
    }

    public Supplier() {
    }
}
