/*
 * Runs the owner and customer notifications on a one-minute schedule. tick reads the messaging
 * settings and checks each enabled job whose configured time equals the current minute. For each
 * such job it calls a guarded wrapper, which claims a per-day key in the shared firedGuards set
 * before doing the work. The jobs take their figures from the snapshot provider, the customer list
 * or the loan repository, and render a configured or default template or build fixed text. Each
 * recipient is then passed to MessageLogService, which sends the message and logs it. The guard
 * keys are held only in this bean's memory.
 */
package com.ixrelio.messaging;

import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.loan.Loan;
import com.ixrelio.loan.LoanRepository;
import com.ixrelio.report.ReportPdfService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class AutomatedMessagingService {

    private static final Logger log = LoggerFactory.getLogger(AutomatedMessagingService.class);

    private final MessagingSettingsService messagingSettingsService;
    private final MessageLogService messageLogService;
    private final BusinessSnapshotProvider businessSnapshotProvider;
    private final CustomerService customerService;
    private final ReportPdfService reportPdfService;
    private final LoanRepository loanRepository;
    private final MessageTemplateService messageTemplateService;

    // Guards to prevent the same job firing more than once per day
    private final Set<String> firedGuards = ConcurrentHashMap.newKeySet();

    public AutomatedMessagingService(MessagingSettingsService messagingSettingsService,
                                      MessageLogService messageLogService,
                                      BusinessSnapshotProvider businessSnapshotProvider,
                                      CustomerService customerService,
                                      ReportPdfService reportPdfService,
                                      LoanRepository loanRepository,
                                      MessageTemplateService messageTemplateService) {
        this.messagingSettingsService = messagingSettingsService;
        this.messageLogService = messageLogService;
        this.businessSnapshotProvider = businessSnapshotProvider;
        this.customerService = customerService;
        this.reportPdfService = reportPdfService;
        this.loanRepository = loanRepository;
        this.messageTemplateService = messageTemplateService;
    }

    /**
     * Runs every 60 seconds and fetches the settings again on every tick, so changed times or
     * switches apply from the next minute.
     */
    @Scheduled(fixedRate = 60000)
    public void tick() {
        try {
            LocalDate today = LocalDate.now();
            // Seconds and nanos are dropped so the time can be compared to a configured minute:
            // 07:30:42 becomes 07:30 and matches a setting of 07:30. A configured time that
            // carries seconds never matches.
            LocalTime now = LocalTime.now().withSecond(0).withNano(0);

            MessagingSettings settings = messagingSettingsService.getSettings();

            // The jobs are checked one after another in this order. One try covers all five, so an
            // exception from a job is logged below and the jobs after it are not reached in this
            // tick.
            if (settings.isDailySalesSmsEnabled()
                    && matches(settings.getDailySalesSmsTime(), now)) {
                sendOwnerSalesSmsGuarded(settings, today);
            }

            if (settings.isDailyDashboardEmailEnabled()
                    && matches(settings.getDailyDashboardEmailTime(), now)) {
                sendOwnerDashboardEmailGuarded(settings, today);
            }

            if (settings.isPaymentReminderEnabled()
                    && matches(settings.getPaymentReminderTime(), now)) {
                sendPaymentRemindersGuarded(settings, today);
            }

            if (settings.isLoanReminderEnabled()
                    && matches(settings.getLoanReminderTime(), now)) {
                sendLoanRemindersGuarded(settings, today);
            }

            // Monthly: only on the chosen day of the month.
            if (settings.isStockTakeReminderEnabled()
                    && matches(settings.getStockTakeReminderTime(), now)
                    && Integer.valueOf(today.getDayOfMonth()).equals(settings.getStockTakeReminderDayOfMonth())) {
                sendStockTakeRemindersGuarded(settings, today);
            }
        } catch (Exception e) {
            log.error("Automated messaging tick failed", e);
        }
    }

    /**
     * A null configured time means the job never runs. Otherwise only an exact hour-and-minute
     * match counts.
     */
    private boolean matches(LocalTime configured, LocalTime now) {
        return configured != null && configured.equals(now);
    }

    /**
     * Set.add returns true only for the first caller with this key, so the job runs at most once
     * per calendar day even if more than one tick sees the matching minute. The key is claimed
     * before sending, so a job that throws is not run again that day.
     */
    private void sendOwnerSalesSmsGuarded(MessagingSettings settings, LocalDate today) {
        if (firedGuards.add("SALES_SMS_" + today)) {
            sendOwnerSalesSms(settings);
        }
    }

    private void sendOwnerDashboardEmailGuarded(MessagingSettings settings, LocalDate today) {
        if (firedGuards.add("DASHBOARD_EMAIL_" + today)) {
            sendOwnerDashboardEmail(settings);
        }
    }

    private void sendPaymentRemindersGuarded(MessagingSettings settings, LocalDate today) {
        if (firedGuards.add("PAYMENT_REMINDERS_" + today)) {
            sendPaymentReminders(settings);
        }
    }

    /**
     * This day-level key stops a second run of both thresholds. sendReminderForDays also claims
     * its own key for each threshold.
     */
    private void sendLoanRemindersGuarded(MessagingSettings settings, LocalDate today) {
        if (firedGuards.add("LOAN_REMINDER_" + today)) {
            sendLoanReminders(settings);
        }
    }

    private void sendStockTakeRemindersGuarded(MessagingSettings settings, LocalDate today) {
        if (firedGuards.add("STOCK_TAKE_REMINDER_" + today)) {
            sendStockTakeReminders(settings);
        }
    }

    /**
     * Texts today's sales, profit and expenses to every owner phone. It uses the default OWNER SMS
     * template when one exists and a fixed sentence otherwise, in which case the log's templateId
     * stays null.
     */
    private void sendOwnerSalesSms(MessagingSettings settings) {
        List<String> phones = settings.ownerPhoneNumberList();
        if (phones.isEmpty()) {
            log.warn("Daily sales SMS is enabled but no owner phone numbers are configured.");
            return;
        }

        BusinessSnapshot snap = businessSnapshotProvider.getTodaySnapshot();
        Optional<MessageTemplate> templateOpt = Optional.ofNullable(
            messageTemplateService.getDefaultTemplate(Category.OWNER, Channel.SMS));

        // Map.of rejects null values. money never returns null, so a missing figure still renders
        // as UGX 0.
        Map<String, String> placeholders = Map.of(
            "todaysSales", money(snap.todaysSales()),
            "todaysProfit", money(snap.todaysProfit()),
            "todaysExpenses", money(snap.todaysExpenses())
        );

        String renderedBody = templateOpt
            .map(t -> messageTemplateService.render(t.getBody(), placeholders))
            .orElse("Daily summary: Sales " + money(snap.todaysSales())
                + ", Profit " + money(snap.todaysProfit())
                + ", Expenses " + money(snap.todaysExpenses()) + ".");

        Long templateId = templateOpt.map(MessageTemplate::getId).orElse(null);
        for (String phone : phones) {
            messageLogService.sendSms(phone, renderedBody, templateId, "OWNER_DAILY_SMS", null);
        }
    }

    /**
     * Emails every owner the HTML business summary built from today's snapshot. The default OWNER
     * EMAIL template is looked up only to record its id in the log; its body is not used here.
     */
    private void sendOwnerDashboardEmail(MessagingSettings settings) {
        List<String> emails = settings.ownerEmailList();
        if (emails.isEmpty()) {
            log.warn("Daily dashboard email is enabled but no owner emails are configured.");
            return;
        }

        BusinessSnapshot snap = businessSnapshotProvider.getTodaySnapshot();
        String subject = "Business Summary - " + LocalDate.now();
        String body = reportPdfService.buildBusinessSummaryHtml(snap);

        Optional<MessageTemplate> templateOpt = Optional.ofNullable(
            messageTemplateService.getDefaultTemplate(Category.OWNER, Channel.EMAIL));
        Long templateId = templateOpt.map(MessageTemplate::getId).orElse(null);

        for (String email : emails) {
            // The final true marks the body as HTML.
            messageLogService.sendEmail(email, subject, body, null, templateId, "OWNER_DAILY_EMAIL", null, true);
        }
    }

    /**
     * Texts every customer who has a positive balance and a non-blank phone, skipping anyone
     * reminded within the last intervalDays days. intervalDays defaults to 7 when unset.
     */
    private void sendPaymentReminders(MessagingSettings settings) {
        int intervalDays = settings.getPaymentReminderIntervalDays() != null
                ? settings.getPaymentReminderIntervalDays() : 7;

        Optional<MessageTemplate> templateOpt = Optional.ofNullable(
            messageTemplateService.getDefaultTemplate(Category.CUSTOMER, Channel.SMS));

        for (Customer customer : customerService.findAll()) {
            BigDecimal balance = customer.getCurrentBalance();
            // Zero, negative or missing balances are skipped, so customers in credit never get a
            // reminder.
            if (balance == null || balance.signum() <= 0) {
                continue;
            }
            if (customer.getPhone() == null || customer.getPhone().isBlank()) {
                continue;
            }

            // Check if reminded recently
            List<MessageLog> history = messageLogService.findForReference("PAYMENT_REMINDER", customer.getId());
            // Any logged PAYMENT_REMINDER for this customer counts whatever its status, and
            // entries without sentAt are ignored. With intervalDays 7, a reminder logged six days
            // ago skips the customer; one logged eight days ago does not.
            boolean remindedRecently = history.stream()
                .anyMatch(l -> l.getSentAt() != null
                    && l.getSentAt().isAfter(LocalDateTime.now().minusDays(intervalDays)));
            if (remindedRecently) {
                continue;
            }

            Long templateId = null;
            String message;
            if (templateOpt.isPresent()) {
                MessageTemplate template = templateOpt.get();
                templateId = template.getId();
                // Map.of rejects null values, so the customer's name must be non-null on this
                // path.
                message = messageTemplateService.render(template.getBody(), Map.of(
                    "customerName", customer.getName(),
                    "outstandingBalance", money(balance)
                ));
            } else {
                message = "Hi " + customer.getName()
                    + ", this is a friendly reminder that you have an outstanding balance of "
                    + money(balance) + ". Please settle it at your earliest convenience.";
            }

            // The customer id is stored as the reference, so the history lookup above finds this
            // message on later runs.
            messageLogService.sendSms(customer.getPhone(), message, templateId, "PAYMENT_REMINDER", customer.getId());
        }
    }

    /**
     * Notifies the owners about active loans due at two day thresholds. Both thresholds share the
     * owner contact lists, and the method returns early only when both lists are empty.
     */
    private void sendLoanReminders(MessagingSettings settings) {
        List<String> ownerEmails = settings.ownerEmailList();
        List<String> ownerPhones = settings.ownerPhoneNumberList();

        if (ownerEmails.isEmpty() && ownerPhones.isEmpty()) {
            log.warn("Loan reminders enabled but no owner contacts set.");
            return;
        }

        // Send reminders for both standard and urgent day thresholds
        sendReminderForDays(settings, settings.getLoanReminderDaysBefore(), ownerEmails, ownerPhones);
        // If both thresholds are the same number of days, this second call finds its per-threshold
        // key already taken and sends nothing.
        sendReminderForDays(settings, settings.getLoanReminderDaysBeforeUrgent(), ownerEmails, ownerPhones);
    }

    /**
     * Finds active loans whose next due date falls exactly days from today, since both bounds are
     * the same date, and sends each one to the owners on the channels the template allows. For
     * example, days 3 selects only loans due three days from now.
     */
    private void sendReminderForDays(MessagingSettings settings, int days,
                                     List<String> ownerEmails, List<String> ownerPhones) {
        LocalDate dueDate = LocalDate.now().plusDays(days);
        List<Loan> loans = loanRepository.findActiveWithNextDueDateBetween(dueDate, dueDate);
        if (loans.isEmpty()) {
            return;
        }

        // The per-threshold key is claimed only after loans were found, so a day with no loans
        // leaves the key unclaimed.
        String guardDay = "LOAN_REMINDER_" + days + "_" + LocalDate.now();
        if (!firedGuards.add(guardDay)) {
            return; // already sent for this threshold today
        }

        // templateId keeps the configured id for the logs even when findById finds nothing and the
        // fixed text is used.
        Long templateId = settings.getLoanReminderTemplateId();
        MessageTemplate template = templateId != null
            ? messageTemplateService.findById(templateId).orElse(null) : null;

        // With no template, or a template without a channel, both channels are used. An EMAIL
        // template sends email only, and an SMS template sends SMS only.
        boolean useEmail = template == null || template.getChannel() == Channel.EMAIL
            || template.getChannel() == null;
        boolean useSms = template == null || template.getChannel() == Channel.SMS
            || template.getChannel() == null;

        for (Loan loan : loans) {
            Map<String, String> placeholders = MessageUtil.loanPlaceholders(loan);

            String body;
            String subject;
            if (template != null) {
                body = messageTemplateService.render(template.getBody(), placeholders);
                // For an SMS template the fixed subject below only keeps the variable assigned. It
                // is never sent, because useEmail is false in that case.
                if (template.getChannel() == Channel.EMAIL || template.getChannel() == null) {
                    subject = messageTemplateService.render(
                        template.getSubject() != null ? template.getSubject() : "", placeholders);
                } else {
                    subject = "Loan Payment Reminder: " + loan.getBankName() + " " + loan.getLoanNumber();
                }
            } else {
                // The fixed text marks thresholds of one day or less as urgent. Days 1 gives
                // "URGENT: Loan ... (in 1 day).", while days 7 gives "(in 7 days)" with no prefix.
                String urgency = days <= 1 ? "URGENT: " : "";
                body = urgency + "Loan " + loan.getLoanNumber() + " (" + loan.getBankName()
                    + ") has a payment of UGX " + String.format("%,.0f", loan.getInstallmentAmount())
                    + " due on " + loan.getNextDueDate() + " (in " + days + " day" + (days > 1 ? "s" : "") + ")."
                    + " Outstanding balance: UGX " + String.format("%,.0f", loan.getOutstandingBalance());
                subject = "Loan Payment Reminder: " + loan.getBankName() + " " + loan.getLoanNumber();
            }

            if (useEmail) {
                for (String email : ownerEmails) {
                    messageLogService.sendEmail(email, subject, body, null, templateId, "LOAN_REMINDER", loan.getId(), false);
                }
            }
            if (useSms) {
                for (String phone : ownerPhones) {
                    messageLogService.sendSms(phone, body, templateId, "LOAN_REMINDER", loan.getId());
                }
            }
        }
    }

    /**
     * Sends one stock take reminder to every owner email and phone. It uses the configured
     * template, or else the default OWNER EMAIL template, or else fixed text. The same body goes
     * to both channels, and the only placeholder supplied is today.
     */
    private void sendStockTakeReminders(MessagingSettings settings) {
        List<String> ownerEmails = settings.ownerEmailList();
        List<String> ownerPhones = settings.ownerPhoneNumberList();

        if (ownerEmails.isEmpty() && ownerPhones.isEmpty()) {
            log.warn("Stock take reminders enabled but no owner contacts set.");
            return;
        }

        Long templateId = settings.getStockTakeReminderTemplateId();
        MessageTemplate template = templateId != null
            ? messageTemplateService.findById(templateId).orElse(null) : null;

        if (template == null) {
            // fallback to OWNER email default
            template = messageTemplateService.getDefaultTemplate(Category.OWNER, Channel.EMAIL);
        }

        String subject = "Stock Take Reminder - " + LocalDate.now();
        String body;
        if (template != null) {
            body = messageTemplateService.render(template.getBody(), Map.of(
                "today", LocalDate.now().toString()));
            // A template without a subject keeps the dated default subject.
            if (template.getSubject() != null) {
                subject = messageTemplateService.render(template.getSubject(), Map.of(
                    "today", LocalDate.now().toString()));
            }
        } else {
            body = "Reminder: Stock take is due today (" + LocalDate.now() + "). "
                + "Please perform a physical inventory count.";
        }

        for (String email : ownerEmails) {
            // The logged template id prefers the configured id, then the id of the template
            // actually used, and is otherwise null.
            messageLogService.sendEmail(email, subject, body, null,
                templateId != null ? templateId : (template != null ? template.getId() : null),
                "STOCK_TAKE_REMINDER", null, false);
        }
        for (String phone : ownerPhones) {
            messageLogService.sendSms(phone, body,
                templateId != null ? templateId : (template != null ? template.getId() : null),
                "STOCK_TAKE_REMINDER", null);
        }
    }

    /**
     * Formats with no decimals and the default locale's grouping. A BigDecimal rounds half up, so
     * 1234567.5 gives UGX 1,234,568; null gives UGX 0.
     */
    private String money(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
