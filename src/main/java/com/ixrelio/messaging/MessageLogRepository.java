/*
 * Spring Data derives both queries from their method names. Each returns logs newest first by
 * sentAt.
 */
package com.ixrelio.messaging;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MessageLogRepository extends JpaRepository<MessageLog, Long> {

    List<MessageLog> findAllByOrderBySentAtDesc();

    List<MessageLog> findByReferenceTypeAndReferenceIdOrderBySentAtDesc(String referenceType, Long referenceId);
}
