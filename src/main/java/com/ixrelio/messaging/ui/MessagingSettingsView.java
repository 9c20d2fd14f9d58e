/*
 * Builds a scrollable settings form for email, SMS, the Discord bot, owner reports and reminders,
 * fills it from the MessagingSettings object the service returns, and writes it back when the save
 * button is pressed. The constructor lays out the header and all cards first and only then copies
 * stored values into the controls, so stored values replace any defaults the card builders put in.
 * Saving fetches the settings again, copies every control into them (blank text becomes null,
 * blank times and intervals become defaults), validates times, interval and day, and calls
 * saveSettings only when all of them pass. The outcome appears in two labels above the save button
 * rather than in a dialog.
 */
package com.ixrelio.messaging.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.messaging.Category;
import com.ixrelio.messaging.MessageTemplate;
import com.ixrelio.messaging.MessageTemplateService;
import com.ixrelio.messaging.MessagingSettings;
import com.ixrelio.messaging.MessagingSettingsService;

import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.StringConverter;

/**
 * Form for Gmail credentials (email), UGSMS credentials (SMS), the Discord bot,
 * and the automated owner reports and reminders stored in MessagingSettings.
 */
public class MessagingSettingsView extends BorderPane {

    /**
     * Looked up from the Spring context while the fields are initialised, before the constructor
     * body runs, so the context must already be started when this view is created.
     */
    private final MessagingSettingsService messagingSettingsService = SpringContextHolder.getBean(MessagingSettingsService.class);
    private final MessageTemplateService messageTemplateService = SpringContextHolder.getBean(MessageTemplateService.class);

    private final TextField gmailAddressField = new TextField();
    private final PasswordField gmailAppPasswordField = new PasswordField();
    private final TextField senderDisplayNameField = new TextField();

    private final PasswordField smsApiKeyField = new PasswordField();
    private final TextField smsSenderIdField = new TextField();

    private final CheckBox discordEnabledCheck = new CheckBox("Enable Discord Bot");
    private final PasswordField discordBotTokenField = new PasswordField();
    private final TextField discordApplicationIdField = new TextField();
    private final TextField discordCommandPrefixField = new TextField();

    private final TextArea ownerPhoneNumbersArea = new TextArea();
    private final TextArea ownerEmailsArea = new TextArea();

    private final CheckBox dailySalesSmsEnabledCheck = new CheckBox("Send owner(s) a daily sales/profit/expenses SMS");
    private final TextField dailySalesSmsTimeField = new TextField();

    private final CheckBox dailyDashboardEmailEnabledCheck = new CheckBox("Send owner(s) a daily business summary email");
    private final TextField dailyDashboardEmailTimeField = new TextField();

    private final CheckBox paymentReminderEnabledCheck = new CheckBox("Automatically remind customers with an outstanding balance");
    private final TextField paymentReminderIntervalField = new TextField();
    private final TextField paymentReminderTimeField = new TextField();

    private final CheckBox loanReminderEnabledCheck = new CheckBox("Remind owner(s) of loan payments coming due");
    private final TextField loanReminderTimeField = new TextField();
    private final Spinner<Integer> loanReminderDaysSpinner = new Spinner<>(0, 60, 7);
    private final Spinner<Integer> loanReminderUrgentDaysSpinner = new Spinner<>(0, 60, 1);
    /** A null item stands for the built-in text. */
    private final ComboBox<MessageTemplate> loanReminderTemplateCombo = new ComboBox<>();

    private final CheckBox stockTakeReminderEnabledCheck = new CheckBox("Send owner(s) a monthly stock take reminder");
    private final TextField stockTakeReminderTimeField = new TextField();
    /**
     * Range 1 to 28 with initial value 1; 28 is the highest day every month has, so the chosen day
     * exists in every month.
     */
    private final Spinner<Integer> stockTakeReminderDaySpinner = new Spinner<>(1, 28, 1);

    /**
     * statusLabel shows success in green and errorLabel shows failures in red (styled in
     * buildActions); save clears both before each attempt.
     */
    private final Label statusLabel = new Label();
    private final Label errorLabel = new Label();

    public MessagingSettingsView() {
        setPadding(new Insets(24));
        setTop(buildHeader());
        setCenter(buildForm());
        // Must run after buildForm, because buildDiscordCard writes "!" into the prefix field;
        // populating first would let that default overwrite a stored prefix.
        populateFromExisting();
    }

    private VBox buildHeader() {
        Label title = new Label("Messaging");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        title.setTextFill(Color.web("#1E2B3C"));

        Label subtitle = new Label("Configure Gmail (email), UGSMS (SMS via API key), Discord bot, and automated reports/reminders.");
        subtitle.setFont(Font.font("Segoe UI", 12));
        subtitle.setTextFill(Color.web("#6B7688"));

        return new VBox(4, title, subtitle);
    }

    private ScrollPane buildForm() {
        VBox content = new VBox(20,
                buildEmailCard(),
                buildSmsCard(),
                buildDiscordCard(),
                buildAutomatedReportsCard(),
                buildPaymentReminderCard(),
                buildLoanReminderCard(),
                buildStockTakeReminderCard(),
                buildActions());
        // Caps the card column at 620 px; with fitToWidth the content follows the viewport width
        // up to that cap and scrolls vertically when the cards are taller than the view.
        content.setMaxWidth(620);
        content.setPadding(new Insets(16, 0, 0, 0));

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent;");
        return scroll;
    }

    private VBox buildEmailCard() {
        Label title = new Label("Email (Gmail SMTP)");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));

        gmailAddressField.setPromptText("yourbusiness@gmail.com");
        gmailAppPasswordField.setPromptText("Gmail App Password (not your normal password)");
        senderDisplayNameField.setPromptText("Display name shown to recipients (optional)");

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.addRow(0, mutedLabel("Gmail address"), gmailAddressField);
        grid.addRow(1, mutedLabel("App password"), gmailAppPasswordField);
        grid.addRow(2, mutedLabel("Sender display name"), senderDisplayNameField);
        // PasswordField is a subclass of TextField, so it fits in this list; only these fields
        // stretch across the second grid column.
        for (TextField f : List.of(gmailAddressField, gmailAppPasswordField, senderDisplayNameField)) {
            GridPane.setHgrow(f, Priority.ALWAYS);
            f.setMaxWidth(Double.MAX_VALUE);
        }

        Label hint = new Label("Requires a Gmail App Password (Google Account \u2192 Security \u2192 App Passwords) - your normal Gmail password will not work here.");
        hint.setFont(Font.font("Segoe UI", 11));
        hint.setTextFill(Color.web("#6B7688"));
        hint.setWrapText(true);

        VBox card = new VBox(10, title, grid, hint);
        card.setPadding(new Insets(16));
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    private VBox buildSmsCard() {
        Label title = new Label("SMS (UGSMS Gateway)");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));

        smsApiKeyField.setPromptText("UGSMS API key");
        smsSenderIdField.setPromptText("Sender ID shown on the recipient's phone (optional)");

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.addRow(0, mutedLabel("API Key *"), smsApiKeyField);
        grid.addRow(1, mutedLabel("Sender ID"), smsSenderIdField);
        // Control is the shared supertype used here so the loop can set grow and max width on both
        // fields.
        for (Control f : List.of(smsApiKeyField, smsSenderIdField)) {
            GridPane.setHgrow(f, Priority.ALWAYS);
            f.setMaxWidth(Double.MAX_VALUE);
        }

        VBox card = new VBox(10, title, grid);
        card.setPadding(new Insets(16));
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    private VBox buildDiscordCard() {
        Label title = new Label("Discord Bot");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));

        discordBotTokenField.setPromptText("Discord Bot Token (will be encrypted)");
        discordApplicationIdField.setPromptText("Application ID (optional)");
        discordCommandPrefixField.setPromptText("Command prefix (e.g. !)");
        // Default for a fresh form; populateFromExisting later replaces it with the stored prefix,
        // or with "!" again when none is stored.
        discordCommandPrefixField.setText("!");

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.addRow(0, mutedLabel("Bot Token"), discordBotTokenField);
        grid.addRow(1, mutedLabel("Application ID"), discordApplicationIdField);
        grid.addRow(2, mutedLabel("Command prefix"), discordCommandPrefixField);
        // Placed at column 0, row 3 spanning both columns, so the checkbox is not squeezed into
        // the label column.
        grid.add(discordEnabledCheck, 0, 3, 2, 1);

        Label hint = new Label("The bot will respond only to the business owner. Set the owner's Discord User ID in User Management.");
        hint.setFont(Font.font("Segoe UI", 11));
        hint.setTextFill(Color.web("#6B7688"));
        hint.setWrapText(true);

        VBox card = new VBox(10, title, grid, hint);
        card.setPadding(new Insets(16));
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    private VBox buildAutomatedReportsCard() {
        Label title = new Label("Automated Reports (to the Owner)");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));

        ownerPhoneNumbersArea.setPromptText("One phone number per line or comma-separated");
        ownerPhoneNumbersArea.setPrefRowCount(2);

        ownerEmailsArea.setPromptText("One email address per line or comma-separated");
        ownerEmailsArea.setPrefRowCount(2);

        dailySalesSmsTimeField.setPromptText("HH:mm, e.g. 20:00");
        dailySalesSmsTimeField.setPrefWidth(90);

        dailyDashboardEmailTimeField.setPromptText("HH:mm, e.g. 20:00");
        dailyDashboardEmailTimeField.setPrefWidth(90);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        // grid.add with a span does not advance the counter, hence the separate row++ after each
        // checkbox; the rows come out as 0 phones, 1 emails, 2 SMS checkbox, 3 SMS time, 4 email
        // checkbox, 5 email time.
        int row = 0;
        grid.addRow(row++, mutedLabel("Owner phone number(s)"), ownerPhoneNumbersArea);
        grid.addRow(row++, mutedLabel("Owner email(s)"), ownerEmailsArea);
        grid.add(dailySalesSmsEnabledCheck, 0, row, 2, 1);
        row++;
        grid.addRow(row++, mutedLabel("Time to send SMS"), dailySalesSmsTimeField);
        grid.add(dailyDashboardEmailEnabledCheck, 0, row, 2, 1);
        row++;
        grid.addRow(row++, mutedLabel("Time to send email"), dailyDashboardEmailTimeField);

        // Only the two text areas stretch; the time fields keep their 90 px preferred width.
        for (Control f : List.of(ownerPhoneNumbersArea, ownerEmailsArea)) {
            GridPane.setHgrow(f, Priority.ALWAYS);
            f.setMaxWidth(Double.MAX_VALUE);
        }

        Label hint = new Label("The SMS covers today's sales, profit, and expenses. "
                + "The email covers the full dashboard picture: today's sales/profit, "
                + "cash/bank/mobile money balances, stock value, supplier and customer debt, "
                + "low stock items, and loans due.");
        hint.setFont(Font.font("Segoe UI", 11));
        hint.setTextFill(Color.web("#6B7688"));
        hint.setWrapText(true);

        VBox card = new VBox(10, title, grid, hint);
        card.setPadding(new Insets(16));
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    private VBox buildPaymentReminderCard() {
        Label title = new Label("Customer Payment Reminders");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));

        // The prompt matches the 7 days that parseIntervalOrDefault uses when this field is left
        // blank.
        paymentReminderIntervalField.setPromptText("7");
        paymentReminderIntervalField.setPrefWidth(60);

        paymentReminderTimeField.setPromptText("HH:mm, e.g. 09:00");
        paymentReminderTimeField.setPrefWidth(90);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        int row = 0;
        grid.add(paymentReminderEnabledCheck, 0, row, 2, 1);
        row++;
        grid.addRow(row++, mutedLabel("Remind again after (days)"), paymentReminderIntervalField);
        grid.addRow(row++, mutedLabel("Time to send"), paymentReminderTimeField);

        Label hint = new Label("Every customer with a positive outstanding balance and a phone "
                + "number on file gets a reminder SMS, at most once per interval above.");
        hint.setFont(Font.font("Segoe UI", 11));
        hint.setTextFill(Color.web("#6B7688"));
        hint.setWrapText(true);

        VBox card = new VBox(10, title, grid, hint);
        card.setPadding(new Insets(16));
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    private VBox buildLoanReminderCard() {
        Label title = new Label("Loan Payment Reminders (to the Owner)");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));

        loanReminderTimeField.setPromptText("HH:mm, e.g. 09:00");
        loanReminderTimeField.setPrefWidth(90);

        for (Spinner<Integer> spinner : List.of(loanReminderDaysSpinner, loanReminderUrgentDaysSpinner)) {
            spinner.setEditable(true);
            spinner.setPrefWidth(80);
        }

        loanReminderTemplateCombo.getItems().add(null);
        loanReminderTemplateCombo.getItems().addAll(messageTemplateService.getTemplatesByCategory(Category.OWNER));
        loanReminderTemplateCombo.setPromptText("Built-in text (email and SMS)");
        loanReminderTemplateCombo.setConverter(new StringConverter<>() {
            @Override public String toString(MessageTemplate t) { return t == null ? "Built-in text (email and SMS)" : t.getName(); }
            @Override public MessageTemplate fromString(String s) { return null; }
        });

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        int row = 0;
        grid.add(loanReminderEnabledCheck, 0, row, 2, 1);
        row++;
        grid.addRow(row++, mutedLabel("Time to send"), loanReminderTimeField);
        grid.addRow(row++, mutedLabel("Days before due date"), loanReminderDaysSpinner);
        grid.addRow(row++, mutedLabel("Urgent reminder (days before)"), loanReminderUrgentDaysSpinner);
        grid.addRow(row++, mutedLabel("Template"), loanReminderTemplateCombo);

        Label hint = new Label("Sends a reminder to all owner emails/phones for each active loan whose next payment "
                + "falls due that many days from today, and again on the urgent day. A chosen template "
                + "goes only on its own channel.");
        hint.setFont(Font.font("Segoe UI", 11));
        hint.setTextFill(Color.web("#6B7688"));
        hint.setWrapText(true);

        VBox card = new VBox(10, title, grid, hint);
        card.setPadding(new Insets(16));
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    private VBox buildStockTakeReminderCard() {
        Label title = new Label("Stock Take Reminders (to the Owner)");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));

        stockTakeReminderTimeField.setPromptText("HH:mm, e.g. 09:00");
        stockTakeReminderTimeField.setPrefWidth(90);

        // Editable so a day can be typed as well as chosen with the arrows.
        stockTakeReminderDaySpinner.setEditable(true);
        stockTakeReminderDaySpinner.setPrefWidth(80);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        int row = 0;
        grid.add(stockTakeReminderEnabledCheck, 0, row, 2, 1);
        row++;
        grid.addRow(row++, mutedLabel("Time to send"), stockTakeReminderTimeField);
        grid.addRow(row++, mutedLabel("Day of month (1-28)"), stockTakeReminderDaySpinner);

        Label hint = new Label("Sends a reminder to all owner emails/phones on the chosen day of each month. "
                + "Set day to 28 to cover all months. Uses the 'Owner Stock Take Reminder' template if available.");
        hint.setFont(Font.font("Segoe UI", 11));
        hint.setTextFill(Color.web("#6B7688"));
        hint.setWrapText(true);

        VBox card = new VBox(10, title, grid, hint);
        card.setPadding(new Insets(16));
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    private VBox buildActions() {
        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);
        statusLabel.setStyle("-fx-text-fill: #27AE60; -fx-font-size: 12px;");
        statusLabel.setWrapText(true);

        Button saveButton = new Button("Save Messaging Settings");
        saveButton.setStyle(UiTheme.primaryButtonStyle());
        // save runs inside the button's event handler on the JavaFX application thread, so the
        // form stays unresponsive until saveSettings returns.
        saveButton.setOnAction(event -> save());

        return new VBox(6, errorLabel, statusLabel, saveButton);
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        return l;
    }

    private void populateFromExisting() {
        // Null stored values get visible fallbacks below: the prefix becomes "!", times become
        // empty text, the interval becomes "7" and the day becomes 1.
        MessagingSettings settings = messagingSettingsService.getSettings();
        gmailAddressField.setText(settings.getGmailAddress());
        gmailAppPasswordField.setText(settings.getGmailAppPassword());
        senderDisplayNameField.setText(settings.getSenderDisplayName());

        smsApiKeyField.setText(settings.getSmsApiKey());
        smsSenderIdField.setText(settings.getSmsSenderId());

        discordEnabledCheck.setSelected(settings.isDiscordBotEnabled());
        discordBotTokenField.setText(settings.getDiscordBotToken());
        discordApplicationIdField.setText(settings.getDiscordBotApplicationId());
        discordCommandPrefixField.setText(settings.getDiscordBotCommandPrefix() != null
                ? settings.getDiscordBotCommandPrefix() : "!");

        ownerPhoneNumbersArea.setText(settings.getOwnerPhoneNumbers());
        ownerEmailsArea.setText(settings.getOwnerEmails());
        dailySalesSmsEnabledCheck.setSelected(settings.isDailySalesSmsEnabled());
        // An unset time shows as empty text, and parseTimeOrDefault turns empty text into 20:00,
        // so saving without editing stores 20:00 for this field.
        dailySalesSmsTimeField.setText(settings.getDailySalesSmsTime() != null
                ? settings.getDailySalesSmsTime().toString() : "");
        dailyDashboardEmailEnabledCheck.setSelected(settings.isDailyDashboardEmailEnabled());
        dailyDashboardEmailTimeField.setText(settings.getDailyDashboardEmailTime() != null
                ? settings.getDailyDashboardEmailTime().toString() : "");

        paymentReminderEnabledCheck.setSelected(settings.isPaymentReminderEnabled());
        // Shows "7" when no interval is stored, the same value parseIntervalOrDefault returns for
        // blank input.
        paymentReminderIntervalField.setText(settings.getPaymentReminderIntervalDays() != null
                ? String.valueOf(settings.getPaymentReminderIntervalDays()) : "7");
        paymentReminderTimeField.setText(settings.getPaymentReminderTime() != null
                ? settings.getPaymentReminderTime().toString() : "");

        loanReminderEnabledCheck.setSelected(settings.isLoanReminderEnabled());
        loanReminderTimeField.setText(settings.getLoanReminderTime() != null
                ? settings.getLoanReminderTime().toString() : "");
        loanReminderDaysSpinner.getValueFactory().setValue(settings.getLoanReminderDaysBefore());
        loanReminderUrgentDaysSpinner.getValueFactory().setValue(settings.getLoanReminderDaysBeforeUrgent());
        // A stored id whose template is gone shows as the built-in text.
        loanReminderTemplateCombo.setValue(loanReminderTemplateCombo.getItems().stream()
                .filter(t -> t != null && t.getId().equals(settings.getLoanReminderTemplateId())).findFirst().orElse(null));

        stockTakeReminderEnabledCheck.setSelected(settings.isStockTakeReminderEnabled());
        stockTakeReminderTimeField.setText(settings.getStockTakeReminderTime() != null
                ? settings.getStockTakeReminderTime().toString() : "");
        // Sets the spinner through its value factory; a stored null shows as day 1.
        stockTakeReminderDaySpinner.getValueFactory().setValue(settings.getStockTakeReminderDayOfMonth() != null
                ? settings.getStockTakeReminderDayOfMonth() : 1);
    }

    private void save() {
        errorLabel.setText("");
        statusLabel.setText("");

        // Every field the form shows is written from the form, so on save the form's value
        // replaces whatever the fetched settings held for each of them.
        MessagingSettings settings = messagingSettingsService.getSettings();
        // emptyToNull trims the text and maps blank to null, so clearing a field clears the stored
        // value instead of storing spaces.
        settings.setGmailAddress(emptyToNull(gmailAddressField.getText()));
        settings.setGmailAppPassword(emptyToNull(gmailAppPasswordField.getText()));
        settings.setSenderDisplayName(emptyToNull(senderDisplayNameField.getText()));

        settings.setSmsApiKey(emptyToNull(smsApiKeyField.getText()));
        settings.setSmsSenderId(emptyToNull(smsSenderIdField.getText()));

        // The plain text and checkbox values are applied before validation; when validation later
        // fails, the method returns before saveSettings is called.
        settings.setDiscordBotEnabled(discordEnabledCheck.isSelected());
        settings.setDiscordBotToken(emptyToNull(discordBotTokenField.getText()));
        settings.setDiscordBotApplicationId(emptyToNull(discordApplicationIdField.getText()));
        settings.setDiscordBotCommandPrefix(emptyToNull(discordCommandPrefixField.getText()));

        settings.setOwnerPhoneNumbers(emptyToNull(ownerPhoneNumbersArea.getText()));
        settings.setOwnerEmails(emptyToNull(ownerEmailsArea.getText()));
        settings.setDailySalesSmsEnabled(dailySalesSmsEnabledCheck.isSelected());
        settings.setDailyDashboardEmailEnabled(dailyDashboardEmailEnabledCheck.isSelected());
        settings.setPaymentReminderEnabled(paymentReminderEnabledCheck.isSelected());

        // Fields are checked in this order and the first invalid one aborts the rest, so only one
        // message shows; a bad SMS time and a bad interval together report only the SMS time.
        try {
            settings.setDailySalesSmsTime(parseTimeOrDefault(dailySalesSmsTimeField.getText(), "Daily sales SMS time"));
            settings.setDailyDashboardEmailTime(parseTimeOrDefault(dailyDashboardEmailTimeField.getText(), "Daily dashboard email time"));
            settings.setPaymentReminderTime(parseTimeOrDefault(paymentReminderTimeField.getText(), "Payment reminder time"));
            settings.setPaymentReminderIntervalDays(parseIntervalOrDefault(paymentReminderIntervalField.getText()));
            settings.setLoanReminderEnabled(loanReminderEnabledCheck.isSelected());
            settings.setLoanReminderTime(parseTimeOrDefault(loanReminderTimeField.getText(), "Loan reminder time"));
            settings.setLoanReminderDaysBefore(loanReminderDaysSpinner.getValue());
            settings.setLoanReminderDaysBeforeUrgent(loanReminderUrgentDaysSpinner.getValue());
            settings.setLoanReminderTemplateId(loanReminderTemplateCombo.getValue() != null
                    ? loanReminderTemplateCombo.getValue().getId() : null);
            settings.setStockTakeReminderEnabled(stockTakeReminderEnabledCheck.isSelected());
            settings.setStockTakeReminderTime(parseTimeOrDefault(stockTakeReminderTimeField.getText(), "Stock take reminder time"));
            int day = stockTakeReminderDaySpinner.getValue();
            // Checks the spinner's value against the same 1 to 28 range before it is stored, using
            // the same IllegalArgumentException path as the other fields.
            if (day < 1 || day > 28) throw new IllegalArgumentException("Day of month must be between 1 and 28.");
            settings.setStockTakeReminderDayOfMonth(day);
        } catch (IllegalArgumentException e) {
            errorLabel.setText(e.getMessage());
            return;
        }

        // Reached only when every field parsed; any exception from saveSettings is shown in
        // errorLabel instead of propagating, and the status label then stays empty.
        try {
            messagingSettingsService.saveSettings(settings);
            statusLabel.setText("\u2705 Saved successfully.");
        } catch (Exception e) {
            errorLabel.setText("\u274c " + e.getMessage());
        }
    }

    /** Blank input falls back to 20:00. */
    private LocalTime parseTimeOrDefault(String text, String fieldLabel) {
        // Every caller gets 20:00 for blank input, whatever the prompt text of its field shows.
        if (text == null || text.isBlank()) {
            return LocalTime.of(20, 0);
        }
        try {
            // LocalTime.parse expects ISO local time: "08:30", " 08:30 " after trimming, and
            // "08:30:15" are accepted, while "8:30" or "20.00" are rejected.
            return LocalTime.parse(text.trim());
        } catch (DateTimeParseException e) {
            // Rethrown as IllegalArgumentException so the single catch in save shows this
            // field-specific message.
            throw new IllegalArgumentException(fieldLabel + " must be in HH:mm format, e.g. 20:00.");
        }
    }

    private int parseIntervalOrDefault(String text) {
        // Blank input means 7 days between reminders.
        if (text == null || text.isBlank()) {
            return 7;
        }
        try {
            int value = Integer.parseInt(text.trim());
            // Values below 1 are sent through the NumberFormatException path, so "0", "-2", "abc"
            // and an out-of-range "3000000000" all get the same message.
            if (value < 1) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Reminder interval must be a whole number of days (1 or more).");
        }
    }

    private String emptyToNull(String s) {
        // "  Shop  " becomes "Shop" and "   " becomes null; passwords, keys and tokens pass
        // through here too, so their surrounding spaces are removed.
        return s == null || s.isBlank() ? null : s.trim();
    }
}
