/*
 * Shows a bulk-messaging screen where the user picks an audience (customers, suppliers or
 * employees), ticks recipients in a table, composes or loads a template, and sends email and/or
 * SMS to every ticked person. Changing the audience reloads the recipient rows, the template list
 * and the placeholder choices. Changing a channel box reloads only the templates. Recipient rows
 * and their tick states live in two parallel structures that loadAudience rebuilds together.
 * Sending snapshots the form into a background Task, shows it in a progress dialog, and reports
 * the counts it returns.
 */
package com.ixrelio.messaging.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.employee.Employee;
import com.ixrelio.employee.EmployeeService;
import com.ixrelio.messaging.Category;
import com.ixrelio.messaging.Channel;
import com.ixrelio.messaging.MessageLog;
import com.ixrelio.messaging.MessageLogService;
import com.ixrelio.messaging.MessageTemplate;
import com.ixrelio.messaging.MessageTemplateService;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class BulkMessageView extends BorderPane {

    private final CustomerService customerService = SpringContextHolder.getBean(CustomerService.class);
    private final SupplierService supplierService = SpringContextHolder.getBean(SupplierService.class);
    private final EmployeeService employeeService = SpringContextHolder.getBean(EmployeeService.class);
    private final MessageTemplateService messageTemplateService = SpringContextHolder.getBean(MessageTemplateService.class);
    private final MessageLogService messageLogService = SpringContextHolder.getBean(MessageLogService.class);

    /**
     * Table rows for the current audience; always refilled together with checkedByRecipient so
     * every row has a tick property.
     */
    private final ObservableList<BulkRecipient> recipients = FXCollections.observableArrayList();
    /**
     * BulkRecipient does not override equals or hashCode, so entries are keyed by object identity;
     * only the exact instances in recipients can be looked up.
     */
    private final Map<BulkRecipient, SimpleBooleanProperty> checkedByRecipient = new HashMap<>();

    private final TableView<BulkRecipient> table = new TableView<>();

    private final ComboBox<String> audienceBox = new ComboBox<>();
    private final ComboBox<MessageTemplate> templateBox = new ComboBox<>();
    private final CheckBox sendEmailCheck = new CheckBox("Send by Email");
    private final CheckBox sendSmsCheck = new CheckBox("Send by SMS");

    private final TextField subjectField = new TextField();
    private final TextArea bodyArea = new TextArea();

    private final Label errorLabel = new Label();
    private final Label resultLabel = new Label();
    private final Button sendButton = new Button("Send to Selected", new FontIcon(Feather.SEND));

    /**
     * Assigned in buildComposePanel; updatePlaceholderBars needs the combos set, so the
     * constructor builds the panel before its first call.
     */
    private HBox subjectPlaceholderBar;
    private HBox bodyPlaceholderBar;
    private ComboBox<String> subjectPlaceholderCombo;
    private ComboBox<String> bodyPlaceholderCombo;

    public BulkMessageView() {
        setPadding(new Insets(24));
        setTop(buildHeader());

        buildTable();
        VBox composeBox = buildComposePanel();

        HBox center = new HBox(20, tableBox(), composeBox);
        HBox.setHgrow(center.getChildren().get(0), Priority.ALWAYS);
        setCenter(center);
        BorderPane.setMargin(center, new Insets(16, 0, 0, 0));

        // Recipients load before templates, then the placeholder choices follow the audience.
        audienceBox.valueProperty().addListener((obs, old, val) -> {
            loadAudience();
            loadTemplatesForAudience();
            updatePlaceholderBars();
        });
        sendEmailCheck.selectedProperty().addListener((obs, old, val) -> loadTemplatesForAudience());
        sendSmsCheck.selectedProperty().addListener((obs, old, val) -> loadTemplatesForAudience());

        // buildHeader and buildComposePanel set the initial audience and channel values before
        // these listeners exist, so nothing has fired yet and the first load is done explicitly
        // here.
        loadAudience();
        loadTemplatesForAudience();
        updatePlaceholderBars();
    }

    private VBox buildHeader() {
        Label title = new Label("Bulk Messaging");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        Label subtitle = new Label("Send an email and/or SMS to many customers, suppliers, or employees at once.");
        subtitle.setFont(Font.font("Segoe UI", 12));
        subtitle.setTextFill(Color.web("#6B7688"));

        audienceBox.setItems(FXCollections.observableArrayList("Customers", "Suppliers", "Employees"));
        audienceBox.setValue("Customers");
        audienceBox.setPrefWidth(160);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox row = new HBox(10, mutedLabel("Audience"), audienceBox, spacer);
        row.setAlignment(Pos.CENTER_LEFT);

        return new VBox(8, title, subtitle, row);
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setTextFill(Color.web("#6B7688"));
        l.setFont(Font.font("Segoe UI", 12));
        return l;
    }

    private VBox tableBox() {
        Label title = new Label("Recipients");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));

        Button selectAllButton = new Button("Select All");
        selectAllButton.setStyle(UiTheme.secondaryButtonStyle());
        selectAllButton.setOnAction(e -> setAllChecked(true));
        Button selectNoneButton = new Button("Select None");
        selectNoneButton.setStyle(UiTheme.secondaryButtonStyle());
        selectNoneButton.setOnAction(e -> setAllChecked(false));

        Region toolbarSpacer = new Region();
        HBox.setHgrow(toolbarSpacer, Priority.ALWAYS);
        HBox toolbar = new HBox(8, selectAllButton, selectNoneButton, toolbarSpacer);

        VBox box = new VBox(10, title, toolbar, table);
        VBox.setVgrow(table, Priority.ALWAYS);
        box.setPrefWidth(420);
        return box;
    }

    private void buildTable() {
        TableColumn<BulkRecipient, Boolean> checkCol = new TableColumn<>("");
        // Returns the shared property rather than a copy, so a tick made in the CheckBoxTableCell
        // writes straight into checkedByRecipient, which sendBulk reads.
        checkCol.setCellValueFactory(c -> checkedByRecipient.get(c.getValue()));
        checkCol.setCellFactory(CheckBoxTableCell.forTableColumn(checkCol));
        checkCol.setEditable(true);
        checkCol.setPrefWidth(36);

        TableColumn<BulkRecipient, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name));
        nameCol.setPrefWidth(160);

        TableColumn<BulkRecipient, String> emailCol = new TableColumn<>("Email");
        emailCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().email != null ? c.getValue().email : "-"));
        emailCol.setPrefWidth(160);

        TableColumn<BulkRecipient, String> phoneCol = new TableColumn<>("Phone");
        phoneCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().phone != null ? c.getValue().phone : "-"));
        phoneCol.setPrefWidth(130);

        table.getColumns().addAll(List.of(checkCol, nameCol, emailCol, phoneCol));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setEditable(true);
        table.setItems(recipients);
        table.setPlaceholder(new Label("No records found for this audience."));
    }

    /**
     * Sets every stored property, then refreshes the table so the visible check boxes match.
     */
    private void setAllChecked(boolean checked) {
        checkedByRecipient.values().forEach(prop -> prop.set(checked));
        table.refresh();
    }

    private VBox buildComposePanel() {
        Label title = new Label("Compose");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));

        templateBox.setPromptText("Select a template");
        // The combo is never editable, so fromString has nothing to parse and returns null; only
        // toString is used, to show the template name.
        templateBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(MessageTemplate t) {
                return t == null ? "" : t.getName();
            }

            @Override
            public MessageTemplate fromString(String s) {
                return null;
            }
        });
        templateBox.setMaxWidth(Double.MAX_VALUE);
        // Any new selection, including one made by loadTemplatesForAudience, overwrites the
        // subject and body fields.
        templateBox.valueProperty().addListener((obs, old, val) -> applyTemplate());

        // Email starts ticked, so the first template load lists email templates only.
        sendEmailCheck.setSelected(true);
        sendSmsCheck.setSelected(false);

        subjectField.setPromptText("Email subject");
        bodyArea.setPromptText("Message body (placeholders are filled in for each recipient)");
        bodyArea.setPrefRowCount(8);
        bodyArea.setWrapText(true);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        resultLabel.setStyle("-fx-text-fill: #27AE60; -fx-font-size: 12px;");
        resultLabel.setWrapText(true);

        sendButton.setStyle(UiTheme.primaryButtonStyle());
        sendButton.setMaxWidth(Double.MAX_VALUE);
        sendButton.setOnAction(e -> sendBulk());

        HBox channelRow = new HBox(16, sendEmailCheck, sendSmsCheck);

        subjectPlaceholderBar = PlaceholderHelper.buildInsertionBar(subjectField, Set.of());
        bodyPlaceholderBar = PlaceholderHelper.buildInsertionBar(bodyArea, Set.of());
        // These casts assume the insertion bar's first child is its placeholder combo;
        // updatePlaceholderBars refills these combos when the audience changes.
        subjectPlaceholderCombo = (ComboBox<String>) subjectPlaceholderBar.getChildren().get(0);
        bodyPlaceholderCombo = (ComboBox<String>) bodyPlaceholderBar.getChildren().get(0);

        VBox box = new VBox(10, title,
                mutedLabel("Template"), templateBox,
                channelRow,
                mutedLabel("Subject (email only)"), subjectField,
                mutedLabel("Insert placeholder in subject"), subjectPlaceholderBar,
                mutedLabel("Message"), bodyArea,
                mutedLabel("Insert placeholder in body"), bodyPlaceholderBar,
                sendButton, resultLabel, errorLabel);
        box.setPadding(new Insets(16));
        box.setStyle(UiTheme.cardStyle());
        box.setPrefWidth(360);
        return box;
    }

    /**
     * Fills the compose fields from the chosen template. Subject and body are copied raw, with
     * null shown as empty, so sendBulk renders them for each recipient.
     */
    private void applyTemplate() {
        MessageTemplate selected = templateBox.getValue();
        if (selected == null) {
            return;
        }
        subjectField.setText(selected.getSubject() != null ? selected.getSubject() : "");
        bodyArea.setText(selected.getBody() != null ? selected.getBody() : "");
    }

    /**
     * Rebuilds rows for the selected audience; a null audience falls back to customers, the same
     * default mapAudienceToCategory uses.
     */
    private void loadAudience() {
        recipients.clear();
        checkedByRecipient.clear();
        String audience = audienceBox.getValue();
        List<BulkRecipient> loaded = switch (audience != null ? audience : "Customers") {
            case "Suppliers" -> mapAudience(supplierService.findAll(), this::toRecipientFromSupplier);
            case "Employees" -> mapAudience(employeeService.findAll(), this::toRecipientFromEmployee);
            default -> mapAudience(customerService.findAll(), this::toRecipientFromCustomer);
        };
        for (BulkRecipient r : loaded) {
            // Every newly loaded recipient starts ticked, so Send goes to the whole audience
            // unless the user unticks rows.
            checkedByRecipient.put(r, new SimpleBooleanProperty(true));
        }
        // The map is filled before setAll so the table's cell factory finds a property for each
        // row as soon as it renders.
        recipients.setAll(loaded);
    }

    /**
     * Lists templates for the audience's category on each ticked channel, email first and then
     * SMS. It auto-selects the first one, which triggers applyTemplate. With no channel ticked the
     * list is empty and the selection is cleared.
     */
    private void loadTemplatesForAudience() {
        Category category = mapAudienceToCategory(audienceBox.getValue());
        if (category == null) {
            templateBox.setItems(FXCollections.observableArrayList());
            return;
        }
        List<MessageTemplate> templates = new ArrayList<>();
        if (sendEmailCheck.isSelected()) {
            templates.addAll(messageTemplateService.getTemplates(category, Channel.EMAIL));
        }
        if (sendSmsCheck.isSelected()) {
            templates.addAll(messageTemplateService.getTemplates(category, Channel.SMS));
        }
        // De-duplicate by template id
        Set<Long> ids = new HashSet<>();
        // HashSet.add returns false for an id already seen, so the first copy wins; a template
        // returned for both channels keeps its email-list position.
        List<MessageTemplate> unique = templates.stream()
                .filter(t -> ids.add(t.getId()))
                .toList();
        templateBox.setItems(FXCollections.observableArrayList(unique));
        if (!unique.isEmpty()) {
            templateBox.setValue(unique.get(0));
        } else {
            templateBox.setValue(null);
        }
    }

    /**
     * Resets both placeholder pickers to the current category's names and clears their selections,
     * so a name from the previous audience is not left chosen.
     */
    private void updatePlaceholderBars() {
        Category category = mapAudienceToCategory(audienceBox.getValue());
        Set<String> placeholders = PlaceholderHelper.getPlaceholdersForCategory(category);
        subjectPlaceholderCombo.getItems().setAll(placeholders);
        bodyPlaceholderCombo.getItems().setAll(placeholders);
        subjectPlaceholderCombo.setValue(null);
        bodyPlaceholderCombo.setValue(null);
    }

    /**
     * Null and any unrecognised label map to CUSTOMER, matching loadAudience's fallback.
     */
    private Category mapAudienceToCategory(String audience) {
        if (audience == null) {
            return Category.CUSTOMER;
        }
        return switch (audience) {
            case "Suppliers" -> Category.SUPPLIER;
            case "Employees" -> Category.EMPLOYEE;
            default -> Category.CUSTOMER;
        };
    }

    /**
     * Keeps the source order, so table rows appear in the order the service returned them.
     */
    private <T> List<BulkRecipient> mapAudience(List<T> source, Function<T, BulkRecipient> mapper) {
        return source.stream().map(mapper).toList();
    }

    private BulkRecipient toRecipientFromCustomer(Customer c) {
        // Null optional fields become empty strings so placeholders always have a value. The name
        // is stored as-is.
        Map<String, String> values = new HashMap<>();
        values.put("customerName", c.getName());
        values.put("customerPhone", c.getPhone() != null ? c.getPhone() : "");
        values.put("customerEmail", c.getEmail() != null ? c.getEmail() : "");
        values.put("customerBusinessName", c.getBusinessName() != null ? c.getBusinessName() : "");
        // Under the same key as suppliers, so a template using outstandingBalance works for either
        // audience.
        values.put("outstandingBalance", money(c.getCurrentBalance()));
        return new BulkRecipient(c.getName(), c.getEmail(), c.getPhone(), values);
    }

    private BulkRecipient toRecipientFromSupplier(Supplier s) {
        Map<String, String> values = new HashMap<>();
        values.put("supplierName", s.getName());
        values.put("contactPerson", s.getContactPerson() != null ? s.getContactPerson() : "");
        values.put("supplierPhone", s.getPhone() != null ? s.getPhone() : "");
        values.put("supplierEmail", s.getEmail() != null ? s.getEmail() : "");
        values.put("outstandingBalance", money(s.getCurrentBalance()));
        return new BulkRecipient(s.getName(), s.getEmail(), s.getPhone(), values);
    }

    /**
     * Employees get no outstandingBalance entry, unlike customers and suppliers.
     */
    private BulkRecipient toRecipientFromEmployee(Employee emp) {
        Map<String, String> values = new HashMap<>();
        values.put("employeeName", emp.getName());
        values.put("role", emp.getRole() != null ? emp.getRole() : "");
        values.put("employeePhone", emp.getPhone() != null ? emp.getPhone() : "");
        values.put("employeeEmail", emp.getEmail() != null ? emp.getEmail() : "");
        return new BulkRecipient(emp.getName(), emp.getEmail(), emp.getPhone(), values);
    }

    /**
     * Null becomes "UGX 0". Otherwise the amount is shown with no decimals and locale grouping;
     * with comma grouping, 1234567.5 formats as "UGX 1,234,568", since Formatter rounds BigDecimal
     * half-up.
     */
    private String money(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }

    /**
     * Sends to every CHECKED recipient. Each checked recipient gets the message
     * on every selected channel that they actually have contact info for --
     * a recipient with no email is still reachable by SMS, and vice versa, so
     * missing one channel's address is never a reason to skip the whole person.
     * Sending runs as a Task shown in a BulkSendProgressDialog.
     */
    private void sendBulk() {
        // Clears messages from the previous attempt before validating.
        errorLabel.setText("");
        resultLabel.setText("");

        if (!sendEmailCheck.isSelected() && !sendSmsCheck.isSelected()) {
            errorLabel.setText("Choose at least one delivery method.");
            return;
        }
        if (bodyArea.getText() == null || bodyArea.getText().isBlank()) {
            errorLabel.setText("The message body can't be empty.");
            return;
        }

        // Every row has a property because loadAudience puts one in for each row it adds.
        List<BulkRecipient> selected = recipients.stream().filter(r -> checkedByRecipient.get(r).get()).toList();
        if (selected.isEmpty()) {
            errorLabel.setText("Select at least one recipient.");
            return;
        }

        // Stays disabled until showAndWait returns, so a second click cannot start an overlapping
        // send.
        sendButton.setDisable(true);
        // Check box states and field texts are read here and passed in, so the task reads only
        // these copies and the recipient objects, never the controls.
        Task<BulkSendResult> task = buildSendTask(selected, sendEmailCheck.isSelected(), sendSmsCheck.isSelected(),
                subjectField.getText(), bodyArea.getText(),
                templateBox.getValue() != null ? templateBox.getValue().getId() : null);
        BulkSendProgressDialog<BulkSendResult> progressDialog =
                new BulkSendProgressDialog<>("Sending Messages", task);
        if (getScene() != null) {
            progressDialog.initOwner(getScene().getWindow());
        }

        Optional<BulkSendResult> result = progressDialog.showAndWait();
        sendButton.setDisable(false);
        if (result.isPresent()) {
            showSendOutcome(result.get());
        } else {
            // No result came back; report the task's exception if there is one.
            Throwable ex = progressDialog.getTask().getException();
            errorLabel.setText("Bulk send failed" + (ex != null ? ": " + ex.getMessage() : "."));
        }
    }

    /**
     * Builds the Task that does the sending. For each recipient it renders the subject and body
     * templates with that recipient's placeholders and sends on each chosen channel that has a
     * non-blank address. It counts outcomes and reports progress, and each loop pass ends with one
     * updateProgress step.
     */
    private Task<BulkSendResult> buildSendTask(List<BulkRecipient> selected,
                                               boolean useEmail, boolean useSms, String subjectTemplate,
                                               String bodyTemplate, Long templateId) {
        return new Task<>() {
            @Override
            protected BulkSendResult call() {
                int sent = 0;
                int failed = 0;
                int skipped = 0;
                StringBuilder failureDetails = new StringBuilder();
                int total = selected.size();
                int done = 0;

                // Cancellation is checked only between recipients; a recipient already started
                // finishes both channels, and the partial counts are still returned.
                for (BulkRecipient r : selected) {
                    if (isCancelled()) {
                        break;
                    }
                    updateMessage("Sending " + (done + 1) + " of " + total + " (" + r.name + ")...");
                    // The subject is rendered even when only SMS is used; sendSms is passed only
                    // the body.
                    String subject = messageTemplateService.render(subjectTemplate, r.placeholders);
                    String body = messageTemplateService.render(bodyTemplate, r.placeholders);

                    // sent and failed count messages, not people: a recipient reached by both
                    // channels adds two. skipped counts people with no usable address on any
                    // chosen channel. Example: three recipients with both channels on, one with
                    // both addresses, one with email only and one with neither, give at most three
                    // messages and one skip.
                    boolean attemptedAny = false;
                    if (useEmail && r.email != null && !r.email.isBlank()) {
                        attemptedAny = true;
                        MessageLog log = messageLogService.sendEmail(
                                r.email, subject, body, null, templateId,
                                "BULK", null);
                        // Any status other than SENT counts as a failure, and the log's error
                        // message is added as one line of the failure report.
                        if (log.getStatus() == MessageLog.Status.SENT) sent++;
                        else {
                            failed++;
                            failureDetails.append("Email to ").append(r.email).append(": ")
                                    .append(log.getErrorMessage()).append("\n");
                        }
                    }
                    // Checked on its own, not as an else, so a missing email never blocks the SMS
                    // and a missing phone never blocks the email.
                    if (useSms && r.phone != null && !r.phone.isBlank()) {
                        attemptedAny = true;
                        MessageLog log = messageLogService.sendSms(
                                r.phone, body, templateId,
                                "BULK", null);
                        if (log.getStatus() == MessageLog.Status.SENT) sent++;
                        else {
                            failed++;
                            failureDetails.append("SMS to ").append(r.phone).append(": ")
                                    .append(log.getErrorMessage()).append("\n");
                        }
                    }
                    // A blank address counts the same as a missing one, although the table shows
                    // "-" only for null.
                    if (!attemptedAny) {
                        skipped++;
                    }
                    done++;
                    updateProgress(done, total);
                }
                // Trimming drops the trailing newline after the last failure line.
                return new BulkSendResult(sent, failed, skipped, failureDetails.toString().trim());
            }
        };
    }

    /**
     * Any failure gives an error alert with the per-message details. A run with no failures and at
     * least one sent message gives a success alert. If everyone was skipped, only the result label
     * changes.
     */
    private void showSendOutcome(BulkSendResult result) {
        resultLabel.setText(result.summary());
        if (result.failed() > 0) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Bulk Send Completed with Errors");
            alert.setHeaderText(result.summary());
            alert.setContentText(result.failureDetails());
            alert.showAndWait();
        } else if (result.sent() > 0) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Bulk Send Complete");
            alert.setHeaderText("All messages sent successfully!");
            alert.setContentText(result.summary());
            alert.showAndWait();
        }
    }

    /**
     * A resolved recipient: display name, contact addresses, and the full map of
     * placeholder values available for substitution against this person.
     */
    private static class BulkRecipient {
        final String name;
        final String email;
        final String phone;
        /**
         * Holds the recipient's placeholder names and values. Keys depend on the audience, so a
         * template written for one category may name keys this map lacks.
         */
        final Map<String, String> placeholders;

        BulkRecipient(String name, String email, String phone, Map<String, String> placeholders) {
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.placeholders = placeholders;
        }
    }

}
