/*
 * JPA entity holding the last invoice number handed out in one calendar year; one row per year.
 * InvoiceNumberGenerator reads it under a pessimistic lock and bumps lastNumber by one.
 */
package com.ixrelio.sales;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "invoice_counters")
public class InvoiceCounter {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Calendar year; unique, so a concurrent first insert for a year fails and is retried. */
    @Column(name = "year", nullable = false, unique = true)
    private int year;

    @Column(name = "last_number", nullable = false)
    private long lastNumber;

    public InvoiceCounter() {
    }

    public InvoiceCounter(int year, long lastNumber) {
        this.year = year;
        this.lastNumber = lastNumber;
    }

    public Long getId() {
        return id;
    }

    public int getYear() {
        return year;
    }

    public long getLastNumber() {
        return lastNumber;
    }

    public void setLastNumber(long lastNumber) {
        this.lastNumber = lastNumber;
    }
}
