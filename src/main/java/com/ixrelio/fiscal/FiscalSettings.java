/*
 * A JPA entity whose fields are plain mutable state behind getters and setters.
 * FiscalSettingsService loads and saves it, always under SINGLETON_ID. The view also builds an
 * unsaved instance just to carry a typed endpoint into a connection test. A new instance starts
 * disabled, in test mode, with null strings and updatedAt set at construction.
 */
package com.ixrelio.fiscal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * Fiscal-integration configuration. A single settings row (id = 1) records
 * whether the optional fiscal-e-invoicing integration is active, which tax
 * authority the account connects to, and the taxpayer's credentials.
 */
@Entity
@Table(name = "fiscal_settings")
public class FiscalSettings {

    /** The single settings row always uses this id. */
    public static final Long SINGLETON_ID = 1L;

    @Id
    private Long id = SINGLETON_ID;

    /**
     * A primitive boolean plus nullable=false means the column never holds null, and a newly
     * created row starts disabled.
     */
    @Column(nullable = false)
    private boolean enabled = false;

    /** Which tax authority the account connects to (FiscalProvider id). */
    private String providerId;

    /** Authority endpoint URL dedicated to this taxpayer/device. */
    private String endpointUrl;

    /** Taxpayer Identification Number issued by the authority. */
    private String taxpayerTin;

    /** Device/terminal number issued by the authority, if the model needs one. */
    private String deviceNumber;

    /**
     * Local path to the certificate / key file the authority issued. Stored as
     * a path only — the file bytes never enter the database.
     */
    private String credentialsPath;

    /** Whether to use the authority's test / sandbox environment. */
    @Column(nullable = false)
    private boolean testMode = true;

    private LocalDateTime updatedAt = LocalDateTime.now();

    /**
     * The JPA provider calls this before flushing an UPDATE of a managed entity. There is no
     * setter for updatedAt, so this hook and the initializer are its only writers.
     */
    @PreUpdate
    protected void onUpdate() {
        this.updatedAt = LocalDateTime.now();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getEndpointUrl() {
        return endpointUrl;
    }

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public String getTaxpayerTin() {
        return taxpayerTin;
    }

    public void setTaxpayerTin(String taxpayerTin) {
        this.taxpayerTin = taxpayerTin;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public String getCredentialsPath() {
        return credentialsPath;
    }

    public void setCredentialsPath(String credentialsPath) {
        this.credentialsPath = credentialsPath;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }
}
