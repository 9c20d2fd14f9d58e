/*
 * Writes the audit trail that the business services add to after each change (sales, payments,
 * stock, customers, settings and so on) and reads it back for the Audit Logs screen. An entry is
 * saved in the caller's transaction when there is one, so a change that rolls back leaves no entry
 * behind. A missing user name is stored as "system", and an over-long description is shortened to
 * fit its column.
 */
package com.ixrelio.audit;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records and lists audit entries.
 */
@Service
public class AuditLogService {

    private final AuditLogRepository auditLogRepository;

    public AuditLogService(AuditLogRepository auditLogRepository) {
        this.auditLogRepository = auditLogRepository;
    }

    /**
     * Adds an entry.
     *
     * @param username   who did it ("system" when blank)
     * @param action     short code such as SALE_CREATED
     * @param details    readable description; may be null
     * @param entityType kind of record concerned, e.g. "Customer"; may be null
     * @param entityId   id of that record; may be null
     */
    @Transactional
    public void log(String username, String action, String details, String entityType, Long entityId) {
        String who = (username == null || username.isBlank()) ? "system" : clip(username.trim(), 100);
        String what = (action == null || action.isBlank()) ? "UNKNOWN" : clip(action.trim(), 100);
        auditLogRepository.save(new AuditLog(who, what, clip(details, AuditLog.DETAILS_LENGTH),
                clip(entityType, 100), entityId));
    }

    /** Every entry, newest first. */
    @Transactional(readOnly = true)
    public List<AuditLog> findAll() {
        return auditLogRepository.findAllByOrderByLoggedAtDescIdDesc();
    }

    private static String clip(String value, int max) {
        if (value == null || value.length() <= max) {
            return value;
        }
        return value.substring(0, max - 1) + "\u2026";
    }
}
