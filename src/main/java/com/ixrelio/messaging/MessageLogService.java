/*
 * Sends single emails and SMS messages through EmailService and SmsService and records every
 * attempt as a MessageLog row. Each row holds the recipient, channel, template id, and a reference
 * type and id that callers use later to look up history. Delivery failures never reach the caller:
 * they are saved as FAILED with the exception message. A blank recipient, by contrast, is rejected
 * before any row is built.
 */
package com.ixrelio.messaging;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MessageLogService {

    private final MessageLogRepository messageLogRepository;
    private final EmailService emailService;
    private final SmsService smsService;

    public MessageLogService(MessageLogRepository messageLogRepository,
                             EmailService emailService,
                             SmsService smsService) {
        this.messageLogRepository = messageLogRepository;
        this.emailService = emailService;
        this.smsService = smsService;
    }

    public List<MessageLog> findAll() {
        return messageLogRepository.findAllByOrderBySentAtDesc();
    }

    public List<MessageLog> findForReference(String referenceType, Long referenceId) {
        return messageLogRepository.findByReferenceTypeAndReferenceIdOrderBySentAtDesc(referenceType, referenceId);
    }

    @Transactional
    public MessageLog sendEmail(String toAddress, String subject, String body, File attachment,
                                Long templateId, String referenceType, Long referenceId) {
        // Plain-text overload that forwards with isHtml false.
        return sendEmail(toAddress, subject, body, attachment, templateId, referenceType, referenceId, false);
    }

    @Transactional
    public MessageLog sendEmail(String toAddress, String subject, String body, File attachment,
                                Long templateId, String referenceType, Long referenceId,
                                boolean isHtml) {
        // Throws before a log is built, so a missing address leaves no record and the exception
        // reaches the caller.
        if (toAddress == null || toAddress.isBlank()) {
            throw new IllegalArgumentException("Recipient email address is required");
        }
        MessageLog log = new MessageLog();
        log.setRecipient(toAddress.trim());
        log.setChannel(MessageLog.Channel.EMAIL);
        log.setTemplateId(templateId);
        log.setReferenceType(referenceType);
        log.setReferenceId(referenceId);

        // Any exception from the email service is caught, so the row is saved in either outcome
        // and the caller always gets the saved log back.
        try {
            emailService.sendEmail(toAddress.trim(), subject, body, attachment, isHtml);
            log.setStatus(MessageLog.Status.SENT);
        } catch (Exception e) {
            log.setStatus(MessageLog.Status.FAILED);
            log.setErrorMessage(e.getMessage());
        }
        return messageLogRepository.save(log);
    }

    @Transactional
    public MessageLog sendSms(String toPhoneNumber, String message, Long templateId,
                              String referenceType, Long referenceId) {
        if (toPhoneNumber == null || toPhoneNumber.isBlank()) {
            throw new IllegalArgumentException("Recipient phone number is required");
        }
        MessageLog log = new MessageLog();
        log.setRecipient(toPhoneNumber.trim());
        log.setChannel(MessageLog.Channel.SMS);
        log.setTemplateId(templateId);
        log.setReferenceType(referenceType);
        log.setReferenceId(referenceId);

        try {
            // The trimmed number is used both for sending and for the stored recipient.
            smsService.sendSms(toPhoneNumber.trim(), message);
            log.setStatus(MessageLog.Status.SENT);
        } catch (Exception e) {
            log.setStatus(MessageLog.Status.FAILED);
            log.setErrorMessage(e.getMessage());
        }
        return messageLogRepository.save(log);
    }

    /**
     * Leaves placeholder substitution to MessageUtil.
     */
    public String render(String template, Map<String, String> values) {
        return MessageUtil.render(template, values);
    }
}
