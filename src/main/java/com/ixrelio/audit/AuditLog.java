/*
 * JPA entity for one audit entry: when it happened, who did it, a short action code such as
 * SALE_CREATED or CUSTOMER_DELETE, a readable description, and the kind and id of the record it
 * concerns (either may be null). Entries are only ever added, never changed.
 */
package com.ixrelio.audit;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * One line of the audit trail written by {@link AuditLogService}.
 */
@Entity
@Table(name = "audit_logs",
        indexes = {
                @Index(name = "idx_audit_logs_logged_at", columnList = "logged_at"),
                @Index(name = "idx_audit_logs_entity", columnList = "entity_type, entity_id")
        })
public class AuditLog {

    /** Longest description kept; AuditLogService shortens longer ones. */
    public static final int DETAILS_LENGTH = 2000;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "logged_at", nullable = false)
    private LocalDateTime loggedAt;

    @Column(nullable = false, length = 100)
    private String username;

    @Column(nullable = false, length = 100)
    private String action;

    @Column(length = DETAILS_LENGTH)
    private String details;

    @Column(name = "entity_type", length = 100)
    private String entityType;

    @Column(name = "entity_id")
    private Long entityId;

    // No-argument constructor for JPA and for the Client's JSON reader.
    public AuditLog() {}

    public AuditLog(String username, String action, String details, String entityType, Long entityId) {
        this.loggedAt = LocalDateTime.now();
        this.username = username;
        this.action = action;
        this.details = details;
        this.entityType = entityType;
        this.entityId = entityId;
    }

    public Long getId() { return id; }
    public LocalDateTime getLoggedAt() { return loggedAt; }
    public String getUsername() { return username; }
    public String getAction() { return action; }
    public String getDetails() { return details; }
    public String getEntityType() { return entityType; }
    public Long getEntityId() { return entityId; }
}
