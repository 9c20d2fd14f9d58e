/*
 * Drives the messaging services the way the program uses them: it saves settings, manages and
 * renders templates, sends single and bulk emails and SMS, and runs the automated-message tick.
 * Before each test the email and SMS services are pointed at the class's SMTP server and loopback
 * HTTP receiver, and the credentials are set so both channels count as configured. After each test
 * the settings are restored. Mail and SMS arrive in stores shared by every test, so the helpers
 * receivedBy, smsTo, subjects and smsTexts filter by the unique recipient addresses built from
 * tag. await polls for deliveries made asynchronously.
 */
package com.ixrelio.messaging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ixrelio.EbosApplication;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.employee.Employee;
import com.ixrelio.employee.EmployeeService;
import com.ixrelio.loan.Loan;
import com.ixrelio.loan.LoanRepository;
import com.ixrelio.messaging.ui.BulkSendProgressDialog;
import com.ixrelio.messaging.ui.BulkSendResult;
import com.ixrelio.messaging.ui.MessagingSettingsView;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierService;
import com.sun.net.httpserver.HttpServer;
import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The messaging jobs through the program's services: settings, templates, single and bulk sends,
 * automated messages. Mail goes to an in-test GreenMail server, SMS to an in-test HTTP receiver;
 * EmailService and SmsService are pointed at them through the fields their settings fill.
 */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class MessagingTest {

    /**
     * One server serves the whole class because of the false lifecycle flag, so received messages
     * pile up across tests and must be filtered by recipient.
     */
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())
            .withPerMethodLifecycle(false);

    /**
     * Bound to a loopback address on an ephemeral port in startSmsGateway and stopped in
     * stopSmsGateway.
     */
    static HttpServer smsGateway;
    /**
     * The server's handler threads add to this list while test threads read it, so it uses a
     * copy-on-write list.
     */
    static final List<Map<?, ?>> smsReceived = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a status set by a test thread is seen by the handler thread; the failure test
     * sets 500, and each test starts again at 200.
     */
    static volatile int smsStatus = 200;

    @Autowired MessagingSettingsService settingsService;
    @Autowired MessageTemplateService templateService;
    @Autowired MessageLogService logService;
    @Autowired MessageLogRepository logRepository;
    @Autowired AutomatedMessagingService automatedMessagingService;
    @Autowired EmailService emailService;
    @Autowired SmsService smsService;
    @Autowired CustomerService customerService;
    @Autowired SupplierService supplierService;
    @Autowired EmployeeService employeeService;
    @Autowired LoanRepository loanRepository;
    @Autowired JdbcTemplate jdbc;

    /**
     * Settings as read before each test, saved back in restoreSettings so changes made by one test
     * do not reach the next.
     */
    MessagingSettings original;
    /**
     * A base-36 nanoTime string set when the test instance is made; it makes names, addresses and
     * keys unique in the shared mail and SMS stores.
     */
    final String tag = Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void startSmsGateway() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        smsGateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        smsGateway.createContext("/sms/send", ex -> {
            // Each request body is parsed as JSON into a Map, so tests can read fields such as
            // "to", "message" and "apiKey".
            smsReceived.add(new ObjectMapper().readValue(ex.getRequestBody(), Map.class));
            byte[] body = "{\"success\":true}".getBytes();
            // Replies with the current smsStatus and a fixed JSON body.
            ex.sendResponseHeaders(smsStatus, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        smsGateway.start();
    }

    @AfterAll
    static void stopSmsGateway() {
        smsGateway.stop(0);
    }

    @BeforeEach
    void pointServicesAtTheStandIns() {
        original = settingsService.getSettings();
        // The SMTP host, port and STARTTLS flag are written straight into EmailService's fields;
        // TLS is off because the test server speaks plain SMTP.
        ReflectionTestUtils.setField(emailService, "host", "127.0.0.1");
        ReflectionTestUtils.setField(emailService, "port", mail.getSmtp().getPort());
        ReflectionTestUtils.setField(emailService, "startTls", false);
        // SmsService posts to this base URL, which reaches the "/sms/send" context registered
        // above.
        ReflectionTestUtils.setField(smsService, "baseUrl", "http://127.0.0.1:" + smsGateway.getAddress().getPort());
        smsStatus = 200;
        MessagingSettings s = settingsService.getSettings();
        // An address, app password and SMS key are set so that both email and SMS count as
        // configured for every test.
        s.setGmailAddress("shop-" + tag + "@example.com");
        s.setGmailAppPassword("app-pass-" + tag);
        s.setSmsApiKey("sms-key-" + tag);
        settingsService.saveSettings(s);
    }

    @AfterEach
    void restoreSettings() {
        settingsService.saveSettings(original);
    }

    @Test
    void settingsAreSavedWithSecretsEncryptedAndReadBack() {
        MessagingSettings s = settingsService.getSettings();
        s.setSenderDisplayName("Shop " + tag);
        s.setSmsSenderId("SHOP");
        // A comma, a newline and surrounding spaces separate the numbers, and the trailing comma
        // on the emails leaves no empty entry in the lists checked below.
        s.setOwnerPhoneNumbers("+256700000001,\n +256700000002 ");
        s.setOwnerEmails("a-" + tag + "@example.com\nb-" + tag + "@example.com,");
        settingsService.saveSettings(s);

        MessagingSettings back = settingsService.getSettings();
        assertThat(back.getGmailAppPassword()).isEqualTo("app-pass-" + tag);
        assertThat(back.getSmsApiKey()).isEqualTo("sms-key-" + tag);
        assertThat(back.getSenderDisplayName()).isEqualTo("Shop " + tag);
        assertThat(back.ownerPhoneNumberList()).containsExactly("+256700000001", "+256700000002");
        assertThat(back.ownerEmailList()).containsExactly("a-" + tag + "@example.com", "b-" + tag + "@example.com");
        assertThat(back.isEmailConfigured()).isTrue();
        assertThat(back.isSmsConfigured()).isTrue();

        // Reads the raw columns with JDBC to bypass the service, showing that the stored secrets
        // differ from the plain text it returns.
        Map<String, Object> row = jdbc.queryForMap(
                "select gmail_app_password, sms_api_key from messaging_settings where id = ?", MessagingSettings.SINGLETON_ID);
        assertThat((String) row.get("gmail_app_password")).doesNotContain("app-pass");
        assertThat((String) row.get("sms_api_key")).doesNotContain("sms-key");
    }

    @Test
    void theFirstReadOfMissingSettingsStoresTheDefaultRow() {
        // Removes the singleton row so getSettings must create it.
        jdbc.update("delete from messaging_settings where id = ?", MessagingSettings.SINGLETON_ID);
        assertThat(settingsService.getSettings().getId()).isEqualTo(MessagingSettings.SINGLETON_ID);
        // Exactly one row exists afterwards, so the first read stored the defaults once.
        assertThat(jdbc.queryForObject("select count(*) from messaging_settings where id = ?", Long.class,
                MessagingSettings.SINGLETON_ID)).isEqualTo(1L);
    }

    @Test
    void templatesKeepOneDefaultRenderAndRestore() {
        MessageTemplate first = template("First " + tag, true);
        MessageTemplate second = template("Second " + tag, true);
        // Saving a second default for the same category and channel cleared the first one's
        // default flag.
        assertThat(templateService.findById(first.getId()).orElseThrow().isDefault()).isFalse();
        assertThat(templateService.getDefaultTemplate(Category.EMPLOYEE, Channel.EMAIL).getId()).isEqualTo(second.getId());
        assertThat(templateService.findAll()).extracting(MessageTemplate::getName).contains("First " + tag, "Second " + tag);

        // Spaces inside braces, a literal "$" after a placeholder, and an unknown key are all
        // covered by the render assertion below.
        second.setBody("Hi {{ employeeName }}, you earned {{amount}}$ {{unknown}}.");
        templateService.save(second);
        // An unknown placeholder renders as empty, and "$" is kept as plain text: "{{amount}}$"
        // becomes "UGX 5$".
        assertThat(templateService.render(templateService.findById(second.getId()).orElseThrow().getBody(),
                Map.of("employeeName", "Ann", "amount", "UGX 5"))).isEqualTo("Hi Ann, you earned UGX 5$ .");

        templateService.delete(first.getId());
        templateService.delete(second.getId());
        assertThat(templateService.findById(second.getId())).isEmpty();

        MessageTemplate builtIn = templateService.findAll().stream()
                .filter(t -> t.getName().equals("Employee Payment SMS")).findFirst().orElseThrow();
        templateService.delete(builtIn.getId());
        // Deleting one built-in template makes the restore insert exactly 1; the second call at
        // the end inserts 0, so restoring twice adds nothing.
        assertThat(templateService.insertDefaultsIfNotExist()).isEqualTo(1);
        assertThat(templateService.getDefaultTemplate(Category.EMPLOYEE, Channel.SMS).getName()).isEqualTo("Employee Payment SMS");
        assertThat(templateService.insertDefaultsIfNotExist()).isZero();
    }

    @Test
    void oneEmailWithAPdfAndOneSmsGoToACustomerASupplierAndAnEmployeeAndAreLogged() throws Exception {
        Customer customer = new Customer();
        customer.setName("Cust " + tag);
        customer = customerService.save(customer);
        Supplier supplier = new Supplier();
        supplier.setName("Supp " + tag);
        supplier = supplierService.save(supplier);
        Employee employee = new Employee();
        employee.setName("Emp " + tag);
        employee = employeeService.save(employee);

        File pdf = File.createTempFile("receipt-", ".pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        // Each row holds the reference type, the saved id, the template category and the
        // placeholder values for that kind of recipient.
        Object[][] recipients = {
                {"CUSTOMER", customer.getId(), Category.CUSTOMER, Map.of("customerName", customer.getName(), "outstandingBalance", "UGX 0")},
                {"SUPPLIER", supplier.getId(), Category.SUPPLIER, Map.of("supplierName", supplier.getName())},
                {"EMPLOYEE", employee.getId(), Category.EMPLOYEE, Map.of("employeeName", employee.getName())}};
        for (Object[] r : recipients) {
            String type = (String) r[0];
            Long id = (Long) r[1];
            @SuppressWarnings("unchecked") Map<String, String> values = (Map<String, String>) r[3];
            String email = type.toLowerCase() + "-" + tag + "@example.com";
            // Derives a distinct number per recipient kind and run from the hash of type and tag,
            // kept below 100000000 and made non-negative.
            String phone = "+2567" + Math.abs((type + tag).hashCode() % 100000000);
            // Looks up the recipient's name from the values under the key "<type in lower
            // case>Name", such as "customerName".
            String name = values.get(type.toLowerCase() + "Name");

            // Employees have no email template: the dialog then sends the caller's own text.
            MessageTemplate emailTemplate = templateService.getDefaultTemplate((Category) r[2], Channel.EMAIL);
            String subject = emailTemplate != null ? emailTemplate.getSubject() : "Payslip for {{employeeName}}";
            String body = emailTemplate != null ? emailTemplate.getBody() : "Dear {{employeeName}}, attached.";
            MessageLog emailLog = logService.sendEmail(email, templateService.render(subject, values),
                    templateService.render(body, values), pdf, emailTemplate != null ? emailTemplate.getId() : null, type, id, false);
            assertThat(emailLog.getStatus()).as(emailLog.getErrorMessage()).isEqualTo(MessageLog.Status.SENT);

            MimeMessage received = receivedBy(email).get(0);
            assertThat(received.getSubject()).contains(name);
            assertThat(GreenMailUtil.getBody(received)).contains("Dear " + name + ",").doesNotContain("{{");
            // The mail arrives as multipart, and the PDF is checked as body part 1.
            MimeMultipart parts = (MimeMultipart) received.getContent();
            assertThat(parts.getBodyPart(1).getFileName()).isEqualTo(pdf.getName());
            assertThat(parts.getBodyPart(1).getContentType()).startsWith("application/pdf");

            MessageTemplate smsTemplate = templateService.getDefaultTemplate((Category) r[2], Channel.SMS);
            // The phone is padded with spaces; the gateway lookup and the logged recipient both
            // match the bare number, so the padding is trimmed before sending.
            MessageLog smsLog = logService.sendSms(" " + phone + " ", templateService.render(smsTemplate.getBody(), values),
                    smsTemplate.getId(), type, id);
            assertThat(smsLog.getStatus()).isEqualTo(MessageLog.Status.SENT);
            Map<?, ?> sms = smsTo(phone).get(0);
            assertThat((String) sms.get("message")).contains(name);
            // The SMS key from the settings travels in the request body.
            assertThat(sms.get("apiKey")).isEqualTo("sms-key-" + tag);

            // Both sends are logged against the same reference type and id, one entry per channel.
            assertThat(logService.findForReference(type, id)).extracting(MessageLog::getChannel, MessageLog::getRecipient)
                    .containsExactlyInAnyOrder(
                            org.assertj.core.groups.Tuple.tuple(MessageLog.Channel.EMAIL, email),
                            org.assertj.core.groups.Tuple.tuple(MessageLog.Channel.SMS, phone));
        }
    }

    @Test
    void failuresAreLoggedAsFailedAndABlankRecipientIsRefused() throws Exception {
        Long ref = System.nanoTime();

        smsStatus = 500;
        // The receiver now answers 500, so the send is logged as FAILED with the HTTP status in
        // its error.
        MessageLog sms = logService.sendSms("+256700" + ref % 1000, "hello", null, "MANUAL", ref);
        assertThat(sms.getStatus()).isEqualTo(MessageLog.Status.FAILED);
        assertThat(sms.getErrorMessage()).contains("HTTP 500");

        int closedPort;
        // Binds an ephemeral port and closes it at once, leaving a port that nothing listens on
        // for the email attempt.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // This test leaves the port changed; the next pointServicesAtTheStandIns run sets it
        // again.
        ReflectionTestUtils.setField(emailService, "port", closedPort);
        MessageLog email = logService.sendEmail("x-" + tag + "@example.com", "s", "b", null, null, "MANUAL", ref);
        assertThat(email.getStatus()).isEqualTo(MessageLog.Status.FAILED);
        assertThat(email.getErrorMessage()).isNotBlank();

        MessagingSettings s = settingsService.getSettings();
        s.setGmailAppPassword(null);
        settingsService.saveSettings(s);
        // Without an app password the send is logged with a "not configured" error instead of
        // being attempted.
        MessageLog unconfigured = logService.sendEmail("y-" + tag + "@example.com", "s", "b", null, null, "MANUAL", ref);
        assertThat(unconfigured.getErrorMessage()).contains("not configured");

        // A blank or null recipient throws instead of writing a log entry.
        assertThatThrownBy(() -> logService.sendSms("  ", "hello", null, "MANUAL", ref))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> logService.sendEmail(null, "s", "b", null, null, "MANUAL", ref))
                .isInstanceOf(IllegalArgumentException.class);
        // Three entries are expected because the two refused calls logged nothing.
        assertThat(logService.findForReference("MANUAL", ref)).hasSize(3)
                .allMatch(l -> l.getStatus() == MessageLog.Status.FAILED);
    }

    @Test
    void aBulkTemplatedSendRendersTheTemplateForEachChosenRecipient() throws Exception {
        MessageTemplate emailTemplate = templateService.getTemplates(Category.CUSTOMER, Channel.EMAIL).stream()
                .filter(t -> t.getName().equals("Customer Thank You Email")).findFirst().orElseThrow();
        MessageTemplate smsTemplate = templateService.getTemplates(Category.CUSTOMER, Channel.SMS).stream()
                .filter(t -> t.getName().equals("Customer Thank You SMS")).findFirst().orElseThrow();
        for (String who : List.of("Ann", "Ben", "Cat")) {
            Map<String, String> values = Map.of("customerName", who + " " + tag);
            // Uses the overload without the trailing boolean, with reference type "BULK" and no
            // id.
            logService.sendEmail(who + "-" + tag + "@example.com", templateService.render(emailTemplate.getSubject(), values),
                    templateService.render(emailTemplate.getBody(), values), null, emailTemplate.getId(), "BULK", null);
            logService.sendSms("+25671" + who.hashCode() + tag.length(), templateService.render(smsTemplate.getBody(), values),
                    smsTemplate.getId(), "BULK", null);
        }
        for (String who : List.of("Ann", "Ben", "Cat")) {
            MimeMessage m = receivedBy(who + "-" + tag + "@example.com").get(0);
            // The rendered subject of the "Customer Thank You Email" template carries each
            // recipient's name.
            assertThat(m.getSubject()).isEqualTo("Thank You, " + who + " " + tag + "!");
            assertThat(GreenMailUtil.getBody(m)).contains("Dear " + who + " " + tag + ",").doesNotContain("{{");
            assertThat(smsTo("+25671" + who.hashCode() + tag.length())).singleElement()
                    .satisfies(m2 -> assertThat((String) m2.get("message")).startsWith("Hi " + who + " " + tag + ", thank you"));
        }
    }

    @Test
    void aCancelledBulkSendClosesItsProgressDialogWithNoResult() throws Exception {
        // JavaFX controls must be created and shown on the FX application thread, so the dialog is
        // built inside runLater.
        startToolkit();
        Platform.setImplicitExit(false); // the toolkit outlives this dialog for the other tests
        CompletableFuture<BulkSendProgressDialog<BulkSendResult>> shown = new CompletableFuture<>();
        Platform.runLater(() -> {
            // The task sleeps for a minute, so it is still running when it is cancelled below.
            BulkSendProgressDialog<BulkSendResult> dialog = new BulkSendProgressDialog<>("Sending Messages", new Task<>() {
                @Override
                protected BulkSendResult call() throws Exception {
                    Thread.sleep(60_000);
                    return new BulkSendResult(1, 0, 0, "");
                }
            });
            dialog.show();
            shown.complete(dialog);
        });
        // The future hands the dialog from the FX thread to the test thread, and the test fails if
        // it is not shown within 30 seconds.
        BulkSendProgressDialog<BulkSendResult> dialog = shown.get(30, TimeUnit.SECONDS);
        Platform.runLater(() -> dialog.getTask().cancel());
        // await gives up silently after about ten seconds, so the assertions below are what fail
        // if the dialog stays open.
        await(() -> !dialog.isShowing());
        assertThat(dialog.isShowing()).isFalse();
        assertThat(dialog.getResult()).isNull();
    }

    @Test
    void automatedMessagesGoOutAtTheirTimeOnceADayAndStockTakeOnlyOnItsDay() throws Exception {
        // If more than 40 seconds of the minute have passed, the test sleeps until one second into
        // the next minute; at second 45 that is (61 − 45) × 1000 = 16000 ms. This keeps the minute
        // captured in now current for the ticks below.
        if (LocalTime.now().getSecond() > 40) {
            Thread.sleep((61 - LocalTime.now().getSecond()) * 1000L);
        }
        LocalTime now = LocalTime.now().withSecond(0).withNano(0);
        String owner1 = "o1-" + tag + "@example.com", owner2 = "o2-" + tag + "@example.com";
        String phone1 = "+25670" + tag.hashCode() % 1000, phone2 = phone1 + "9";

        Customer debtor = new Customer();
        debtor.setName("Debtor " + tag);
        // The debtor's balance of 25000 is expected to appear in the reminder SMS as "UGX 25,000".
        debtor.setPhone("+25677" + Math.abs(tag.hashCode() % 10000000));
        debtor.setCurrentBalance(new BigDecimal("25000"));
        debtor = customerService.save(debtor);

        Loan loan = new Loan();
        loan.setBankName("Bank " + tag);
        loan.setLoanNumber("LN-" + tag);
        loan.setPrincipalAmount(new BigDecimal("1000000"));
        loan.setInstallmentAmount(new BigDecimal("85000"));
        loan.setOutstandingBalance(new BigDecimal("900000"));
        loan.setStartDate(LocalDate.now().minusMonths(2));
        // The loan falls due in three days, which matches the three days-before value set through
        // the settings view below.
        loan.setNextDueDate(LocalDate.now().plusDays(3));
        loan = loanRepository.save(loan);

        MessagingSettings s = settingsService.getSettings();
        s.setOwnerPhoneNumbers(phone1 + "\n" + phone2);
        s.setOwnerEmails(owner1 + ", " + owner2);
        s.setDailySalesSmsEnabled(true);
        s.setDailySalesSmsTime(now);
        s.setDailyDashboardEmailEnabled(true);
        s.setDailyDashboardEmailTime(now);
        s.setPaymentReminderEnabled(true);
        s.setPaymentReminderTime(now);
        s.setStockTakeReminderEnabled(true);
        s.setStockTakeReminderTime(now);
        s.setStockTakeReminderTemplateId(null);
        // Picks a day of the month that is never today: days 1–27 map to the next day, and 28–31
        // map to 1–4.
        s.setStockTakeReminderDayOfMonth(LocalDate.now().getDayOfMonth() % 28 + 1);
        settingsService.saveSettings(s);
        // The loan reminder switch, time and days-before are set through the settings view's own
        // controls and save action, not through the service.
        switchLoanRemindersOnInTheMessagingSettingsCard(now, 3);

        String debtorPhone = debtor.getPhone();
        String loanNumber = loan.getLoanNumber();
        String summarySubject = "Business Summary - " + LocalDate.now();
        String loanSubject = "Loan Payment Reminder: Bank " + tag + " " + loanNumber;
        String stockSubject = "Stock Take Reminder - " + LocalDate.now();
        // The tick's sends arrive asynchronously, so the test polls until both owners, both owner
        // phones and the debtor have received them.
        automatedMessagingService.tick();
        await(() -> List.of(phone1, phone2).stream().allMatch(p -> smsTexts(p).stream().anyMatch(m -> m.contains(loanNumber))
                        && smsTexts(p).stream().anyMatch(m -> m.startsWith("Daily summary: Sales UGX")))
                && List.of(owner1, owner2).stream().allMatch(o -> subjects(o).containsAll(List.of(summarySubject, loanSubject)))
                && !smsTo(debtorPhone).isEmpty());
        for (String owner : List.of(owner1, owner2)) {
            assertThat(subjects(owner)).contains(summarySubject, loanSubject).doesNotContain(stockSubject);
        }
        assertThat(smsTexts(phone1)).anyMatch(m -> m.contains(loanNumber)).anyMatch(m -> m.startsWith("Daily summary"))
                .noneMatch(m -> m.startsWith("Reminder: Stock take"));
        assertThat(smsTexts(debtorPhone)).singleElement().asString().contains("Debtor " + tag).contains("UGX 25,000");
        // Four loan reminder logs are expected: one SMS to each of the two owner phones and one
        // email to each of the two owner emails.
        assertThat(logService.findForReference("LOAN_REMINDER", loan.getId())).hasSize(4);

        s = settingsService.getSettings();
        // The stock-take day is now today, so the next tick sends the stock-take reminder as well.
        s.setStockTakeReminderDayOfMonth(LocalDate.now().getDayOfMonth());
        settingsService.saveSettings(s);
        automatedMessagingService.tick();
        await(() -> subjects(owner2).contains(stockSubject)
                && smsTexts(phone2).stream().anyMatch(m -> m.startsWith("Reminder: Stock take")));
        assertThat(subjects(owner1)).contains(stockSubject);

        // Counts everything received so far; a third tick in the same minute must add nothing, so
        // each message goes out once per day.
        int sms = smsReceived.size(), mails = mail.getReceivedMessages().length;
        automatedMessagingService.tick();
        Thread.sleep(1500);
        assertThat(smsReceived).hasSize(sms);
        assertThat(mail.getReceivedMessages()).hasSize(mails);
        assertThat(smsTo(debtorPhone)).hasSize(1);
    }

    private static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // which happens on a second call in the same JVM.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    /** Sets the loan reminder card of Settings > Messaging and saves the form, as the owner does. */
    @SuppressWarnings("unchecked")
    private static void switchLoanRemindersOnInTheMessagingSettingsCard(LocalTime time, int daysBefore) throws Exception {
        // Because the view and its controls are created and changed on the FX thread, the outcome
        // is passed back through a future.
        startToolkit();
        CompletableFuture<Void> saved = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                MessagingSettingsView view = new MessagingSettingsView();
                ((CheckBox) ReflectionTestUtils.getField(view, "loanReminderEnabledCheck")).setSelected(true);
                ((TextField) ReflectionTestUtils.getField(view, "loanReminderTimeField")).setText(time.toString());
                ((Spinner<Integer>) ReflectionTestUtils.getField(view, "loanReminderDaysSpinner")).getValueFactory().setValue(daysBefore);
                // Calls the view's private save method, which persists the values from the
                // controls.
                ReflectionTestUtils.invokeMethod(view, "save");
                saved.complete(null);
            } catch (Throwable e) {
                saved.completeExceptionally(e);
            }
        });
        // Waits up to 30 seconds; an exception raised on the FX thread surfaces here wrapped in an
        // ExecutionException.
        saved.get(30, TimeUnit.SECONDS);
    }

    /**
     * Saves an EMPLOYEE EMAIL template with fixed subject and body, making it the default when
     * isDefault is true.
     */
    private MessageTemplate template(String name, boolean isDefault) {
        MessageTemplate t = new MessageTemplate();
        t.setName(name);
        t.setCategory(Category.EMPLOYEE);
        t.setChannel(Channel.EMAIL);
        t.setSubject("Note for {{employeeName}}");
        t.setBody("Hi {{employeeName}}");
        t.setDefault(isDefault);
        return templateService.save(t);
    }

    private static List<MimeMessage> receivedBy(String address) {
        return Arrays.stream(mail.getReceivedMessages()).filter(m -> {
            try {
                // getAllRecipients throws a checked exception, which is wrapped so the filter
                // lambda compiles.
                return Arrays.stream(m.getAllRecipients()).map(Address::toString).anyMatch(address::equals);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).toList();
    }

    private static List<Map<?, ?>> smsTo(String phone) {
        // Matches the "to" field exactly, so the number must be passed without surrounding spaces.
        return smsReceived.stream().filter(m -> phone.equals(m.get("to"))).toList();
    }

    private static List<String> subjects(String address) {
        return receivedBy(address).stream().map(m -> {
            try {
                return m.getSubject();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).toList();
    }

    private static List<String> smsTexts(String phone) {
        return smsTo(phone).stream().map(m -> (String) m.get("message")).toList();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times at 100 ms, about ten seconds in all, and returns without failing
        // if the condition never holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
