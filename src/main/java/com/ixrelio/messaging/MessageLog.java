/*
 * JPA entity for one attempt to send an email or SMS: the recipient, channel, template used, the
 * reference (type and id) the message was about, whether it was SENT or FAILED with the error text,
 * and when it was sent. MessageLogService builds and saves one row per attempt. Channel here is the
 * log's own nested enum, separate from the top-level com.ixrelio.messaging.Channel used by
 * templates.
 */
package com.ixrelio.messaging;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "message_logs",
        indexes = {
                @Index(name = "idx_message_logs_reference", columnList = "reference_type, reference_id"),
                @Index(name = "idx_message_logs_sent_at", columnList = "sent_at")
        })
@Getter
@Setter
public class MessageLog {

    public enum Channel {
        EMAIL,
        SMS
    }

    public enum Status {
        SENT,
        FAILED
    }

    /** Longest error text kept; longer exception messages are cut so the row can always be saved. */
    private static final int ERROR_MESSAGE_MAX = 2000;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String recipient;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 10)
    private Channel channel;

    /** Plain id of the template used, if any; not a relation, so deleting a template keeps its logs. */
    private Long templateId;

    /** Free-text kind of record the message was about, e.g. PAYMENT_REMINDER or BULK. */
    @Column(name = "reference_type", length = 50)
    private String referenceType;

    @Column(name = "reference_id")
    private Long referenceId;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 10)
    private Status status;

    @Column(length = ERROR_MESSAGE_MAX)
    private String errorMessage;

    @Column(name = "sent_at", nullable = false)
    private LocalDateTime sentAt;

    @PrePersist
    protected void onCreate() {
        if (sentAt == null) {
            sentAt = LocalDateTime.now();
        }
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage != null && errorMessage.length() > ERROR_MESSAGE_MAX
                ? errorMessage.substring(0, ERROR_MESSAGE_MAX)
                : errorMessage;
    }
}
