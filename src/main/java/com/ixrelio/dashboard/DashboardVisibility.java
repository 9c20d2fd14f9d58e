/*
 * JPA entity holding one row of per-role widget selections, always stored under id 1, so it is
 * read and overwritten rather than appended. Manager and cashier selections are text columns of up
 * to 2000 characters; their format is set by the code that writes them.
 */
package com.ixrelio.dashboard;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * One row holding which dashboard widgets the manager and cashier roles see — see
 * DashboardWidget. Singleton (id = SINGLETON_ID).
 */
@Entity
@Table(name = "dashboard_visibility")
public class DashboardVisibility {

    /**
     * Every new instance gets this id by default, so saving a fresh object replaces the existing
     * row.
     */
    public static final Long SINGLETON_ID = 1L;

    @Id
    private Long id = SINGLETON_ID;

    @Column(length = 2000)
    private String managerWidgets;

    @Column(length = 2000)
    private String cashierWidgets;

    /**
     * Set only when the object is created; writers must update it themselves.
     */
    private LocalDateTime updatedAt = LocalDateTime.now();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public String getManagerWidgets() { return managerWidgets; }
    public void setManagerWidgets(String managerWidgets) { this.managerWidgets = managerWidgets; }

    public String getCashierWidgets() { return cashierWidgets; }
    public void setCashierWidgets(String cashierWidgets) { this.cashierWidgets = cashierWidgets; }

    public LocalDateTime getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
}
