/*
 * Writes an email's recipient, subject, body and attachment path, or an SMS's number and text, to
 * the log and prints a confirmation line to standard output. Nothing else is done with the
 * message.
 */
package com.ixrelio.messaging;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MessageService {

    private static final Logger log = LoggerFactory.getLogger(MessageService.class);

    public void sendEmail(String to, String subject, String body, File attachment) {

        log.info("Sending EMAIL to: {}", to);
        log.info("Subject: {}", subject);
        log.info("Body: {}", body);

        if (attachment != null) {
            log.info("Attachment: {}", attachment.getAbsolutePath());
        }

        System.out.println("📧 Email sent to " + to);
    }

    public void sendSms(String phone, String message) {

        log.info("Sending SMS to: {}", phone);
        log.info("Message: {}", message);

        System.out.println("📱 SMS sent to " + phone);
    }
}
