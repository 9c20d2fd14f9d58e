/*
 * JPA entity holding the business's own details in a single row stored under SINGLETON_ID: name,
 * tagline, contact details, tax ID, notes and the path of the stored logo. Receipts, reports, the
 * sign-in screen and the main window read it; BusinessProfileService creates the default row and
 * keeps the logo path in step with the logo file.
 */
package com.ixrelio.settings;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * The business profile (id = SINGLETON_ID).
 */
@Entity
@Table(name = "business_profiles")
@Getter
@Setter
public class BusinessProfile {

    /** The id of the only row; BusinessProfileService forces it on every save. */
    public static final Long SINGLETON_ID = 1L;

    @Id
    private Long id = SINGLETON_ID;

    @Column(nullable = false)
    private String businessName;

    private String tagline;

    @Column(length = 500)
    private String address;

    private String phone;

    private String email;

    private String website;

    private String taxId;

    @Column(length = 2000)
    private String notes;

    /** Where ImageStorageService keeps the logo; null when there is none. */
    private String logoPath;

    /** When the profile was last changed through touch(). */
    private LocalDateTime updatedAt;

    public BusinessProfile() {}

    /** Stamps the profile as changed now. */
    public void touch() {
        this.updatedAt = LocalDateTime.now();
    }
}
