/*
 * Holds all messaging configuration in one row, whose id is initialised to SINGLETON_ID.
 * Credential fields go through EncryptedStringConverter via JPA @Convert: they hold plain values
 * in memory, and the converter transforms them when the column is written or read. Owner contacts
 * are stored as raw text and split on demand by ownerPhoneNumberList and ownerEmailList.
 * isEmailConfigured and isSmsConfigured judge readiness from the credential fields alone, and
 * onUpdate refreshes updatedAt whenever JPA flushes a change.
 */
package com.ixrelio.messaging;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;

/**
 * Singleton entity holding all messaging configuration (Gmail, SMS, Discord, automation schedules).
 * Secrets are encrypted at rest via EncryptedStringConverter.
 */
@Entity
@Table(name = "messaging_settings")
public class MessagingSettings {

    /**
     * MessagingSettingsService forces this id on every save, so all writes target the same row.
     */
    public static final Long SINGLETON_ID = 1L;

    /**
     * Initialised here so a new instance already points at the single row; setId can still change
     * it.
     */
    @Id
    private Long id = SINGLETON_ID;

    // ---- Gmail ----
    private String gmailAddress;
    /**
     * Length 255 applies to the database column, which holds the converter's output rather than
     * the plain value.
     */
    @Convert(converter = EncryptedStringConverter.class)
    @Column(length = 255)
    private String gmailAppPassword;
    private String senderDisplayName;

    // ---- SMS ----
    @Convert(converter = EncryptedStringConverter.class)
    @Column(length = 255)
    private String smsApiKey;
    private String smsSenderId;

    // ---- Owner contacts for auto emails/SMS ----
    @Column(length = 2000)
    private String ownerPhoneNumbers;
    /**
     * Like ownerPhoneNumbers above, this is raw text of up to 2000 characters, with entries
     * separated by commas or new lines.
     */
    @Column(length = 2000)
    private String ownerEmails;

    // ---- Daily sales summary SMS ----
    private boolean dailySalesSmsEnabled = false;
    /**
     * Sends default to 20:00, and every enable flag defaults to false, so no automation is
     * switched on for a fresh row.
     */
    private LocalTime dailySalesSmsTime = LocalTime.of(20, 0);

    // ---- Daily dashboard email ----
    private boolean dailyDashboardEmailEnabled = false;
    private LocalTime dailyDashboardEmailTime = LocalTime.of(20, 0);

    // ---- Payment reminders ----
    private boolean paymentReminderEnabled = false;
    /**
     * Boxed Integer, so it can hold null, unlike the primitive int loan-reminder counts below.
     */
    private Integer paymentReminderIntervalDays = 7;
    private LocalTime paymentReminderTime = LocalTime.of(9, 0);
    /**
     * Plain Long column rather than a JPA relation, so nothing in this entity ties it to another
     * row or clears it.
     */
    private Long paymentReminderTemplateId;

    // ---- Loan reminders ----
    private boolean loanReminderEnabled = false;
    /**
     * Defaults to 7 here and 1 for the urgent count. As primitives, they cannot be null.
     */
    private int loanReminderDaysBefore = 7;
    private int loanReminderDaysBeforeUrgent = 1;
    private LocalTime loanReminderTime = LocalTime.of(9, 0);
    private Long loanReminderTemplateId;

    // ---- Stock take reminder ----
    private boolean stockTakeReminderEnabled = false;
    private LocalTime stockTakeReminderTime = LocalTime.of(9, 0);
    /**
     * Defaults to 1. The type allows null and any integer, with no range check in this class.
     */
    private Integer stockTakeReminderDayOfMonth = 1;
    private Long stockTakeReminderTemplateId;

    // ---- Discord (bot) ----
    @Convert(converter = EncryptedStringConverter.class)
    @Column(length = 255)
    private String discordBotToken;
    private String discordBotApplicationId;
    /**
     * Declared NOT NULL on the column, matching the primitive boolean, which cannot hold null.
     */
    @Column(nullable = false)
    private boolean discordBotEnabled = false;
    private String discordBotCommandPrefix = "!";

    // ---- Discord (webhook) ----
    @Convert(converter = EncryptedStringConverter.class)
    @Column(length = 255)
    private String discordWebhookUrl;

    private LocalDateTime updatedAt = LocalDateTime.now();

    /**
     * JPA calls this before flushing an update of a managed instance, so any change saved through
     * the repository refreshes updatedAt.
     */
    @PreUpdate
    protected void onUpdate() {
        this.updatedAt = LocalDateTime.now();
    }

    /**
     * Returns true if Gmail credentials appear configured.
     */
    public boolean isEmailConfigured() {
        // Both the address and the app password must be non-null and contain a non-whitespace
        // character; either one alone gives false.
        return gmailAddress != null && !gmailAddress.isBlank()
                && gmailAppPassword != null && !gmailAppPassword.isBlank();
    }

    /**
     * Returns true if SMS appears configured.
     */
    public boolean isSmsConfigured() {
        // Only the API key is checked, so an empty smsSenderId still counts as configured.
        return smsApiKey != null && !smsApiKey.isBlank();
    }

    public List<String> ownerPhoneNumberList() {
        return splitList(ownerPhoneNumbers);
    }

    public List<String> ownerEmailList() {
        return splitList(ownerEmails);
    }

    /**
     * Splits on commas and new lines, trims each piece and drops empty ones. "alpha, beta\n\n
     * gamma," gives [alpha, beta, gamma], and trim also removes the \r left by CRLF line endings.
     * Null or blank input gives an empty list. Both result paths return unmodifiable lists.
     */
    private static List<String> splitList(String raw) {
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        return Arrays.stream(raw.split("[,\\n]"))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .toList();
    }

    // ---- Getters / Setters ----

    public Long getId() {
        return id;
    }

    /**
     * MessagingSettingsService overwrites this with SINGLETON_ID before saving, so any other id
     * set here never reaches the database through that service.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getGmailAddress() {
        return gmailAddress;
    }

    public void setGmailAddress(String gmailAddress) {
        this.gmailAddress = gmailAddress;
    }

    public String getGmailAppPassword() {
        return gmailAppPassword;
    }

    /**
     * Takes the plain value; the converter runs only when JPA writes the column.
     */
    public void setGmailAppPassword(String gmailAppPassword) {
        this.gmailAppPassword = gmailAppPassword;
    }

    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    public void setSenderDisplayName(String senderDisplayName) {
        this.senderDisplayName = senderDisplayName;
    }

    public String getSmsApiKey() {
        return smsApiKey;
    }

    public void setSmsApiKey(String smsApiKey) {
        this.smsApiKey = smsApiKey;
    }

    public String getSmsSenderId() {
        return smsSenderId;
    }

    public void setSmsSenderId(String smsSenderId) {
        this.smsSenderId = smsSenderId;
    }

    public String getOwnerPhoneNumbers() {
        return ownerPhoneNumbers;
    }

    public void setOwnerPhoneNumbers(String ownerPhoneNumbers) {
        this.ownerPhoneNumbers = ownerPhoneNumbers;
    }

    public String getOwnerEmails() {
        return ownerEmails;
    }

    public void setOwnerEmails(String ownerEmails) {
        this.ownerEmails = ownerEmails;
    }

    public boolean isDailySalesSmsEnabled() {
        return dailySalesSmsEnabled;
    }

    public void setDailySalesSmsEnabled(boolean dailySalesSmsEnabled) {
        this.dailySalesSmsEnabled = dailySalesSmsEnabled;
    }

    public LocalTime getDailySalesSmsTime() {
        return dailySalesSmsTime;
    }

    public void setDailySalesSmsTime(LocalTime dailySalesSmsTime) {
        this.dailySalesSmsTime = dailySalesSmsTime;
    }

    public boolean isDailyDashboardEmailEnabled() {
        return dailyDashboardEmailEnabled;
    }

    public void setDailyDashboardEmailEnabled(boolean dailyDashboardEmailEnabled) {
        this.dailyDashboardEmailEnabled = dailyDashboardEmailEnabled;
    }

    public LocalTime getDailyDashboardEmailTime() {
        return dailyDashboardEmailTime;
    }

    public void setDailyDashboardEmailTime(LocalTime dailyDashboardEmailTime) {
        this.dailyDashboardEmailTime = dailyDashboardEmailTime;
    }

    public boolean isPaymentReminderEnabled() {
        return paymentReminderEnabled;
    }

    public void setPaymentReminderEnabled(boolean paymentReminderEnabled) {
        this.paymentReminderEnabled = paymentReminderEnabled;
    }

    public Integer getPaymentReminderIntervalDays() {
        return paymentReminderIntervalDays;
    }

    public void setPaymentReminderIntervalDays(Integer paymentReminderIntervalDays) {
        this.paymentReminderIntervalDays = paymentReminderIntervalDays;
    }

    public LocalTime getPaymentReminderTime() {
        return paymentReminderTime;
    }

    public void setPaymentReminderTime(LocalTime paymentReminderTime) {
        this.paymentReminderTime = paymentReminderTime;
    }

    public Long getPaymentReminderTemplateId() {
        return paymentReminderTemplateId;
    }

    public void setPaymentReminderTemplateId(Long paymentReminderTemplateId) {
        this.paymentReminderTemplateId = paymentReminderTemplateId;
    }

    public boolean isLoanReminderEnabled() {
        return loanReminderEnabled;
    }

    public void setLoanReminderEnabled(boolean loanReminderEnabled) {
        this.loanReminderEnabled = loanReminderEnabled;
    }

    public int getLoanReminderDaysBefore() {
        return loanReminderDaysBefore;
    }

    /**
     * Accepts any int, including zero or negative values.
     */
    public void setLoanReminderDaysBefore(int loanReminderDaysBefore) {
        this.loanReminderDaysBefore = loanReminderDaysBefore;
    }

    public int getLoanReminderDaysBeforeUrgent() {
        return loanReminderDaysBeforeUrgent;
    }

    public void setLoanReminderDaysBeforeUrgent(int loanReminderDaysBeforeUrgent) {
        this.loanReminderDaysBeforeUrgent = loanReminderDaysBeforeUrgent;
    }

    public LocalTime getLoanReminderTime() {
        return loanReminderTime;
    }

    public void setLoanReminderTime(LocalTime loanReminderTime) {
        this.loanReminderTime = loanReminderTime;
    }

    public Long getLoanReminderTemplateId() {
        return loanReminderTemplateId;
    }

    public void setLoanReminderTemplateId(Long loanReminderTemplateId) {
        this.loanReminderTemplateId = loanReminderTemplateId;
    }

    public boolean isStockTakeReminderEnabled() {
        return stockTakeReminderEnabled;
    }

    public void setStockTakeReminderEnabled(boolean stockTakeReminderEnabled) {
        this.stockTakeReminderEnabled = stockTakeReminderEnabled;
    }

    public LocalTime getStockTakeReminderTime() {
        return stockTakeReminderTime;
    }

    public void setStockTakeReminderTime(LocalTime stockTakeReminderTime) {
        this.stockTakeReminderTime = stockTakeReminderTime;
    }

    public Integer getStockTakeReminderDayOfMonth() {
        return stockTakeReminderDayOfMonth;
    }

    public void setStockTakeReminderDayOfMonth(Integer stockTakeReminderDayOfMonth) {
        this.stockTakeReminderDayOfMonth = stockTakeReminderDayOfMonth;
    }

    public Long getStockTakeReminderTemplateId() {
        return stockTakeReminderTemplateId;
    }

    public void setStockTakeReminderTemplateId(Long stockTakeReminderTemplateId) {
        this.stockTakeReminderTemplateId = stockTakeReminderTemplateId;
    }

    public String getDiscordBotToken() {
        return discordBotToken;
    }

    public void setDiscordBotToken(String discordBotToken) {
        this.discordBotToken = discordBotToken;
    }

    public String getDiscordBotApplicationId() {
        return discordBotApplicationId;
    }

    public void setDiscordBotApplicationId(String discordBotApplicationId) {
        this.discordBotApplicationId = discordBotApplicationId;
    }

    public boolean isDiscordBotEnabled() {
        return discordBotEnabled;
    }

    public void setDiscordBotEnabled(boolean discordBotEnabled) {
        this.discordBotEnabled = discordBotEnabled;
    }

    public String getDiscordBotCommandPrefix() {
        return discordBotCommandPrefix;
    }

    public void setDiscordBotCommandPrefix(String discordBotCommandPrefix) {
        this.discordBotCommandPrefix = discordBotCommandPrefix;
    }

    public String getDiscordWebhookUrl() {
        return discordWebhookUrl;
    }

    public void setDiscordWebhookUrl(String discordWebhookUrl) {
        this.discordWebhookUrl = discordWebhookUrl;
    }

    /**
     * There is no setter, so this changes only at construction, when a row is loaded, or in
     * onUpdate.
     */
    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }
}
