/*
 * Sends one email through SMTP with the credentials stored in MessagingSettings (Gmail address,
 * app password and sender display name). The SMTP host, port and STARTTLS switch come from Spring
 * properties that default to Gmail's submission server, so another server can stand in. A fresh
 * JavaMailSenderImpl is built for every send, so credentials changed in the settings screen apply
 * at once. Any problem (missing settings, bad address, refused login, unreachable server) is thrown
 * to the caller; MessageLogService turns it into a FAILED log row.
 */
package com.ixrelio.messaging;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

@Service
public class EmailService {

    private final MessagingSettingsService messagingSettingsService;

    @Value("${ebos.mail.host:smtp.gmail.com}")
    private String host;

    @Value("${ebos.mail.port:587}")
    private int port;

    @Value("${ebos.mail.starttls:true}")
    private boolean startTls;

    /** Connect, read and write timeout in milliseconds, so a dead server cannot hang a send. */
    @Value("${ebos.mail.timeout-ms:20000}")
    private int timeoutMs;

    public EmailService(MessagingSettingsService messagingSettingsService) {
        this.messagingSettingsService = messagingSettingsService;
    }

    /**
     * Sends the message now. The attachment may be null; isHtml decides whether the body is sent
     * as HTML or plain text.
     */
    public void sendEmail(String to, String subject, String body, File attachment, boolean isHtml) {
        MessagingSettings settings = messagingSettingsService.getSettings();
        if (!settings.isEmailConfigured()) {
            throw new IllegalStateException("Email is not configured: set the Gmail address and app password in Messaging settings.");
        }
        if (attachment != null && !attachment.isFile()) {
            throw new IllegalArgumentException("Attachment not found: " + attachment.getAbsolutePath());
        }

        JavaMailSenderImpl sender = buildSender(settings);
        MimeMessage message = sender.createMimeMessage();
        try {
            MimeMessageHelper helper = new MimeMessageHelper(message, attachment != null, StandardCharsets.UTF_8.name());
            String from = settings.getGmailAddress().trim();
            String displayName = settings.getSenderDisplayName();
            if (displayName != null && !displayName.isBlank()) {
                helper.setFrom(from, displayName.trim());
            } else {
                helper.setFrom(from);
            }
            helper.setTo(to);
            helper.setSubject(subject != null ? subject : "");
            helper.setText(body != null ? body : "", isHtml);
            if (attachment != null) {
                helper.addAttachment(attachment.getName(), attachment);
            }
        } catch (MessagingException | UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Could not build email: " + e.getMessage(), e);
        }
        // MailException (unchecked) propagates: authentication, connection and send failures.
        sender.send(message);
    }

    private JavaMailSenderImpl buildSender(MessagingSettings settings) {
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost(host);
        sender.setPort(port);
        sender.setUsername(settings.getGmailAddress().trim());
        sender.setPassword(settings.getGmailAppPassword());
        sender.setDefaultEncoding(StandardCharsets.UTF_8.name());

        Properties props = sender.getJavaMailProperties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", String.valueOf(startTls));
        props.put("mail.smtp.starttls.required", String.valueOf(startTls));
        props.put("mail.smtp.connectiontimeout", String.valueOf(timeoutMs));
        props.put("mail.smtp.timeout", String.valueOf(timeoutMs));
        props.put("mail.smtp.writetimeout", String.valueOf(timeoutMs));
        return sender;
    }
}
