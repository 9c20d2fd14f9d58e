/*
 * Lets the user pick a channel and a template, edit a subject and body, then sends the rendered
 * message to every recipient in the given list. Templates come from MessageTemplateService,
 * filtered by category and channel, and choosing one copies its subject and body into the editable
 * fields. Pressing OK is intercepted: validate() checks the form, then startSend() snapshots the
 * fields and builds a Task that renders and sends per recipient through MessageLogService. That
 * Task runs inside a BulkSendProgressDialog, which blocks until it ends. The dialog's Boolean
 * result is true only when at least one message reports SENT.
 */
package com.ixrelio.messaging.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.messaging.Category;
import com.ixrelio.messaging.Channel;
import com.ixrelio.messaging.MessageLog;
import com.ixrelio.messaging.MessageLogService;
import com.ixrelio.messaging.MessageTemplate;
import com.ixrelio.messaging.MessageTemplateService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.util.StringConverter;

/**
 * Modal dialog for bulk messaging. Picks a channel, a template
 * (or free-text body), then sends it to each recipient in the list.
 */
public class BulkSendDialog extends Dialog<Boolean> {

    /**
     * Both services are looked up through SpringContextHolder as field initialisers, so they exist
     * before the constructor body runs and before loadTemplates() first uses them.
     */
    private final MessageTemplateService templateService = SpringContextHolder.getBean(MessageTemplateService.class);
    private final MessageLogService messageLogService = SpringContextHolder.getBean(MessageLogService.class);

    private final String title;
    private final List<Recipient> recipients;
    private final Category category;

    private final ComboBox<MessageTemplate> templateCombo = new ComboBox<>();
    private final ComboBox<Channel> channelCombo = new ComboBox<>();
    private final TextArea bodyArea = new TextArea();
    private final TextField subjectField = new TextField();
    private final Label errorLabel = new Label();
    private final Label progressLabel = new Label();

    private Button okButton;

    /**
     * Stays false until a run returns at least one SENT message; set in startSend() and reported
     * as the result when the dialog closes through OK.
     */
    private Boolean sent = false;

    public BulkSendDialog(String title, List<Recipient> recipients, Category category) {
        this.title = title;
        this.recipients = recipients;
        this.category = category;
        setTitle(title);
        initModality(Modality.APPLICATION_MODAL);

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(600);
        getDialogPane().setPrefHeight(550);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);
        progressLabel.setStyle("-fx-text-fill: " + UiTheme.COLOR_ACCENT + ";");

        // Cancel or a window close yields false. The OK button's own action never reaches this
        // converter, because the filter below consumes it, so the OK path sets the result itself
        // in startSend().
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? sent : false);

        channelCombo.setItems(FXCollections.observableArrayList(Channel.values()));
        // The default is set before the listener is attached, so it does not trigger a reload; the
        // explicit loadTemplates() call below does the first load instead.
        channelCombo.setValue(Channel.EMAIL);
        channelCombo.valueProperty().addListener((obs, old, val) -> loadTemplates());

        loadTemplates();

        okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // The filter consumes every OK action, so the dialog never closes by itself and closes
        // only from startSend() once a run returns a value. The disabled check, plus
        // setDisable(true) before startSend(), stops a second click from starting another run
        // while the progress dialog is up.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            if (okButton.isDisabled()) return;
            if (!validate()) return;
            okButton.setDisable(true);
            startSend();
        });
    }

    private GridPane buildForm() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.setPadding(new Insets(16));
        int row = 0;

        Label countLabel = new Label("Recipients: " + recipients.size());
        grid.addRow(row++, countLabel);

        Label templateLabel = new Label("Template");
        templateCombo.setMaxWidth(Double.MAX_VALUE);
        templateCombo.setConverter(new StringConverter<>() {
            @Override public String toString(MessageTemplate t) { return t == null ? "" : t.getName(); }
            @Override public MessageTemplate fromString(String s) { return null; }
        });
        // Picking a template overwrites Subject and Body, discarding any edits. A null selection,
        // as when the item list is replaced, leaves the text alone.
        templateCombo.valueProperty().addListener((obs, old, selected) -> {
            if (selected != null) {
                subjectField.setText(selected.getSubject());
                bodyArea.setText(selected.getBody());
            }
        });
        grid.addRow(row++, templateLabel, templateCombo);

        grid.addRow(row++, new Label("Channel"), channelCombo);
        grid.addRow(row++, new Label("Subject"), subjectField);

        // Insertion bars are added only when the category has placeholder keys, so the number of
        // rows varies; row is advanced only for rows actually added.
        Set<String> placeholderKeys = PlaceholderHelper.getPlaceholdersForCategory(category);
        if (!placeholderKeys.isEmpty()) {
            HBox subjectBar = PlaceholderHelper.buildInsertionBar(subjectField, placeholderKeys);
            grid.addRow(row++, new Label("Insert subject:"), subjectBar);
        }

        Label bodyLabel = new Label("Message Body");
        bodyArea.setPrefRowCount(8);
        bodyArea.setWrapText(true);
        // The body label sits alone on its row and the text area goes in column 1 of the next row,
        // below and to the right of its label.
        grid.addRow(row++, bodyLabel);
        grid.add(bodyArea, 1, row++);
        GridPane.setHgrow(bodyArea, Priority.ALWAYS);

        if (!placeholderKeys.isEmpty()) {
            HBox bodyBar = PlaceholderHelper.buildInsertionBar(bodyArea, placeholderKeys);
            grid.addRow(row++, new Label("Insert body:"), bodyBar);
        }

        // Progress and error labels span both columns. Row is not advanced after the error label
        // because that is the last row.
        grid.add(progressLabel, 0, row, 2, 1);
        row++;
        grid.add(errorLabel, 0, row, 2, 1);

        GridPane.setHgrow(subjectField, Priority.ALWAYS);
        GridPane.setHgrow(templateCombo, Priority.ALWAYS);
        GridPane.setHgrow(channelCombo, Priority.ALWAYS);
        subjectField.setMaxWidth(Double.MAX_VALUE);
        channelCombo.setMaxWidth(Double.MAX_VALUE);
        templateCombo.setMaxWidth(Double.MAX_VALUE);

        return grid;
    }

    /**
     * Runs on start and on every channel change. It replaces the items with the templates for the
     * current category and channel. If the service names a default, it is selected, and through
     * the template listener that overwrites Subject and Body. A null channel does nothing.
     */
    private void loadTemplates() {
        Channel ch = channelCombo.getValue();
        if (ch == null) return;
        List<MessageTemplate> templates = templateService.getTemplates(category, ch);
        templateCombo.setItems(FXCollections.observableArrayList(templates));
        MessageTemplate def = templateService.getDefaultTemplate(category, ch);
        if (def != null) templateCombo.setValue(def);
    }

    /**
     * Checks run in order and stop at the first failure, leaving its message in errorLabel. For
     * EMAIL or SMS only one recipient with a non-blank address or number is needed: with 5
     * recipients of whom 2 have email, EMAIL passes and the other 3 are later counted as skipped.
     * Any other channel value gets no contact check.
     */
    private boolean validate() {
        errorLabel.setText("");
        if (recipients.isEmpty()) {
            errorLabel.setText("No recipients.");
            return false;
        }
        String body = bodyArea.getText();
        if (body == null || body.isBlank()) {
            errorLabel.setText("Message body cannot be empty.");
            return false;
        }
        Channel ch = channelCombo.getValue();
        if (ch == Channel.EMAIL) {
            long hasEmail = recipients.stream().filter(r -> r.email != null && !r.email.isBlank()).count();
            if (hasEmail == 0) {
                errorLabel.setText("No recipients have an email address.");
                return false;
            }
        } else if (ch == Channel.SMS) {
            long hasPhone = recipients.stream().filter(r -> r.phone != null && !r.phone.isBlank()).count();
            if (hasPhone == 0) {
                errorLabel.setText("No recipients have a phone number.");
                return false;
            }
        }
        return true;
    }

    private void startSend() {
        // All control values are read here on the FX thread, because call() runs on a background
        // thread and must not touch the controls.
        String subjectTemplate = subjectField.getText();
        String bodyTemplate = bodyArea.getText();
        Channel channel = channelCombo.getValue();
        // templateId is null when no template is selected, as with a free-text body.
        Long templateId = templateCombo.getValue() != null ? templateCombo.getValue().getId() : null;

        Task<BulkSendResult> task = new Task<>() {
            @Override
            protected BulkSendResult call() {
                int sentCount = 0, failed = 0, skipped = 0;
                StringBuilder failureDetails = new StringBuilder();
                int total = recipients.size();
                int done = 0;

                for (Recipient r : recipients) {
                    // Cancellation is checked only between recipients, so a send already under way
                    // always completes before the loop stops.
                    if (isCancelled()) break;
                    updateMessage("Sending " + (done + 1) + " of " + total + " (" + r.name + ")...");

                    // Map.of rejects null values, so missing recipient fields become empty strings
                    // before rendering.
                    Map<String, String> placeholders = new HashMap<>(Map.of(
                        "name", r.name != null ? r.name : "",
                        "email", r.email != null ? r.email : "",
                        "phone", r.phone != null ? r.phone : ""
                    ));
                    // The same values under the category's own keys (e.g. supplierName), which
                    // its templates and the insertion bars use.
                    String kind = category.name().toLowerCase();
                    placeholders.put(kind + "Name", placeholders.get("name"));
                    placeholders.put(kind + "Email", placeholders.get("email"));
                    placeholders.put(kind + "Phone", placeholders.get("phone"));
                    String renderedBody = templateService.render(bodyTemplate, placeholders);
                    // The subject is rendered for every channel, but only the email call passes it
                    // on.
                    String renderedSubject = templateService.render(subjectTemplate, placeholders);

                    // Any recipient lacking contact data for the chosen channel is counted as
                    // skipped rather than failed. When the channel is neither EMAIL nor SMS, every
                    // recipient is skipped.
                    boolean attemptedAny = false;
                    if (channel == Channel.EMAIL && r.email != null && !r.email.isBlank()) {
                        attemptedAny = true;
                        MessageLog log = messageLogService.sendEmail(r.email, renderedSubject, renderedBody,
                            null, templateId, "BULK", null, false);
                        if (log.getStatus() == MessageLog.Status.SENT) {
                            sentCount++;
                        } else {
                            failed++;
                            failureDetails.append("Email to ").append(r.email).append(": ")
                                .append(log.getErrorMessage()).append("\n");
                        }
                    } else if (channel == Channel.SMS && r.phone != null && !r.phone.isBlank()) {
                        attemptedAny = true;
                        MessageLog log = messageLogService.sendSms(r.phone, renderedBody, templateId, "BULK", null);
                        if (log.getStatus() == MessageLog.Status.SENT) {
                            sentCount++;
                        } else {
                            failed++;
                            failureDetails.append("SMS to ").append(r.phone).append(": ")
                                .append(log.getErrorMessage()).append("\n");
                        }
                    }
                    if (!attemptedAny) skipped++;
                    done++;
                    // done counts skipped recipients too, so progress reaches 1.0 at the end; with
                    // a total of 4, progress is 0.25 after the first recipient.
                    updateProgress(done, total);
                }
                // trim() removes the newline after the last failure line; with no failures the
                // details are an empty string.
                return new BulkSendResult(sentCount, failed, skipped, failureDetails.toString().trim());
            }
        };

        // The progress dialog starts the task when shown, and showAndWait blocks here until it
        // closes. Owning it by this dialog's window keeps it tied to the form.
        BulkSendProgressDialog<BulkSendResult> progressDialog = new BulkSendProgressDialog<>(title, task);
        if (getDialogPane().getScene() != null) {
            progressDialog.initOwner(getDialogPane().getScene().getWindow());
        }

        Optional<BulkSendResult> result = progressDialog.showAndWait();
        // sent becomes true when at least one message went out, even if others failed; the form
        // then closes with that value as its result.
        if (result.isPresent()) {
            BulkSendResult r = result.get();
            progressLabel.setText(r.summary());
            sent = r.sent() > 0;
            if (r.failed() > 0) {
                errorLabel.setText(r.failed() + " message(s) failed to send - see the message log for details.");
            }
            setResult(sent);
            close();
        } else {
            Throwable ex = progressDialog.getTask().getException();
            errorLabel.setText("Bulk send failed" + (ex != null ? ": " + ex.getMessage() : "."));
            okButton.setDisable(false);
        }
    }

    /**
     * Immutable contact holder. Any of the three fields may be null, and the send loop treats null
     * as blank.
     */
    public static class Recipient {
        public final String name, email, phone;
        public Recipient(String name, String email, String phone) {
            this.name = name; this.email = email; this.phone = phone;
        }
    }
}
