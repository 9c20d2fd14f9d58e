/*
 * Spring Data repository for audit entries, with the newest-first listing the audit screen shows.
 */
package com.ixrelio.audit;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AuditLogRepository extends JpaRepository<AuditLog, Long> {
    /** Newest first; entries written in the same instant keep their insertion order reversed. */
    List<AuditLog> findAllByOrderByLoggedAtDescIdDesc();
}
