/*
 * Builds a modal form for sending one message to a single recipient by email, SMS or both, and
 * reports whether anything went out. Templates come from MessageTemplateService for the given
 * category and the chosen channel, and picking one overwrites subject and body. OK never closes
 * the dialog directly: it validates, disables itself and calls startSend. startSend renders the
 * text with the placeholder map and sends through MessageLogService inside a Task shown by a
 * progress dialog. It closes with true only when at least one channel succeeded; otherwise it
 * shows the error and re-enables OK.
 */
package com.ixrelio.messaging.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.messaging.Category;
import com.ixrelio.messaging.Channel;
import com.ixrelio.messaging.MessageLog;
import com.ixrelio.messaging.MessageLogService;
import com.ixrelio.messaging.MessageTemplate;
import com.ixrelio.messaging.MessageTemplateService;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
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
 * Dialog for composing and sending messages.
 * Supports template selection, placeholder insertion, and channel selection.
 * Sends using a background Task with progress dialog.
 */
public class SendMessageDialog extends Dialog<Boolean> {

    /**
     * Both services are looked up from the Spring context when the field initializers run, so they
     * are ready before the constructor body calls loadTemplates.
     */
    private final MessageTemplateService templateService = SpringContextHolder.getBean(MessageTemplateService.class);
    private final MessageLogService messageLogService = SpringContextHolder.getBean(MessageLogService.class);

    private final String recipientEmail;
    private final String recipientPhone;
    private final Map<String, String> placeholders;
    private final File attachment;
    private final String entityType;
    private final Long entityId;
    private final Category category;
    /**
     * The channel requested by the caller; null is treated as EMAIL when the channel box is
     * filled.
     */
    private final PreferredChannel preferredChannel;

    private final ComboBox<MessageTemplate> templateCombo = new ComboBox<>();
    private final TextField subjectField = new TextField();
    private final TextArea bodyArea = new TextArea();
    private final ComboBox<PreferredChannel> channelCombo = new ComboBox<>();
    private final Label errorLabel = new Label();

    private Button okButton;
    /**
     * Becomes true only after a send where at least one channel reported SENT; the result
     * converter hands it back for the OK button.
     */
    private Boolean sent = false;

    public enum PreferredChannel {
        EMAIL, SMS, BOTH
    }

    public SendMessageDialog(String title, String recipientEmail, String recipientPhone,
                             Map<String, String> placeholders, File attachment,
                             String entityType, Long entityId,
                             Category category, String defaultSubject, String defaultBody,
                             PreferredChannel preferredChannel) {
        this.recipientEmail = recipientEmail;
        this.recipientPhone = recipientPhone;
        this.placeholders = placeholders;
        this.attachment = attachment;
        this.entityType = entityType;
        this.entityId = entityId;
        this.category = category;
        this.preferredChannel = preferredChannel;

        setTitle(title);
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(580);
        getDialogPane().setPrefHeight(520);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Cancel yields false; OK yields whatever sent holds, so an OK that never completed a send
        // still reports false.
        setResultConverter(buttonType ->
                buttonType == ButtonType.OK ? sent : false);

        // Runs once by hand because buildForm set the channel value before the listener below
        // exists, so that first setValue did not trigger a reload.
        loadTemplates();
        // Changing the channel reloads the template list, and a default template for the new
        // channel then replaces whatever the user has typed.
        channelCombo.valueProperty().addListener((obs, old, val) -> loadTemplates());

        // Set after loadTemplates so the caller's default subject and body, when given, win over
        // the text that a default template copied into the fields.
        if (defaultSubject != null && !defaultSubject.isEmpty()) {
            subjectField.setText(defaultSubject);
        }
        if (defaultBody != null && !defaultBody.isEmpty()) {
            bodyArea.setText(defaultBody);
        }

        // Prevent auto-close on validation error
        okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // The filter consumes every OK action so the dialog cannot close by itself; it closes only
        // from startSend after a successful send.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            // Guards against a second press while a send is already running, since the button is
            // disabled for the whole send.
            if (okButton.isDisabled()) {
                return;
            }
            if (!validate()) {
                return;
            }
            // Disabled before sending; startSend re-enables it on every failure path, and on
            // success the dialog closes instead.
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

        // Template selector
        Label templateLabel = new Label("Template");
        templateCombo.setMaxWidth(Double.MAX_VALUE);
        // Shows each template by name and an empty string for no selection.
        templateCombo.setConverter(new StringConverter<>() {
            @Override public String toString(MessageTemplate t) { return t == null ? "" : t.getName(); }
            @Override public MessageTemplate fromString(String s) { return null; }
        });
        // A selected template replaces both fields wholesale; clearing the selection leaves the
        // current text untouched.
        templateCombo.valueProperty().addListener((obs, old, selected) -> {
            if (selected != null) {
                subjectField.setText(selected.getSubject());
                bodyArea.setText(selected.getBody());
            }
        });
        grid.addRow(row++, templateLabel, templateCombo);

        // Channel selector
        channelCombo.setItems(FXCollections.observableArrayList(PreferredChannel.values()));
        boolean hasEmail = recipientEmail != null && !recipientEmail.isBlank();
        boolean hasPhone = recipientPhone != null && !recipientPhone.isBlank();
        // The user may switch channels only when both contact details are present and the caller
        // asked for BOTH; in every other case the channel box is locked to the initial value,
        // which for BOTH with one contact detail is that detail's channel.
        boolean enableChannelChoice = hasEmail && hasPhone && preferredChannel == PreferredChannel.BOTH;
        if (preferredChannel == PreferredChannel.BOTH && hasEmail != hasPhone) {
            channelCombo.setValue(hasEmail ? PreferredChannel.EMAIL : PreferredChannel.SMS);
        } else if (preferredChannel != null) {
            channelCombo.setValue(preferredChannel);
        } else {
            channelCombo.setValue(PreferredChannel.EMAIL);
        }
        channelCombo.setDisable(!enableChannelChoice);
        grid.addRow(row++, new Label("Channel"), channelCombo);

        // Subject
        grid.addRow(row++, new Label("Subject"), subjectField);

        // Placeholder insertion bar for subject
        Set<String> placeholderKeys = placeholders != null ? placeholders.keySet() : Set.of();
        if (!placeholderKeys.isEmpty()) {
            HBox subjectBar = PlaceholderHelper.buildInsertionBar(subjectField, placeholderKeys);
            grid.addRow(row++, new Label("Insert for subject:"), subjectBar);
        }

        // Body
        Label bodyLabel = new Label("Message Body");
        bodyArea.setPrefRowCount(10);
        bodyArea.setWrapText(true);
        // The body label gets a row of its own and the text area goes in column 1 of the following
        // row, giving it the full width of the second column.
        grid.addRow(row++, bodyLabel);
        grid.add(bodyArea, 1, row++);
        GridPane.setHgrow(bodyArea, Priority.ALWAYS);

        // Placeholder insertion bar for body
        if (!placeholderKeys.isEmpty()) {
            HBox bodyBar = PlaceholderHelper.buildInsertionBar(bodyArea, placeholderKeys);
            grid.addRow(row++, new Label("Insert for body:"), bodyBar);
        }

        // Attachment info
        if (attachment != null) {
            Label attachInfo = new Label("Attached: " + attachment.getName());
            grid.addRow(row++, attachInfo);
        }

        // Placeholder hint
        if (!placeholderKeys.isEmpty()) {
            String hint = "Available placeholders: " + String.join(", ", placeholderKeys);
            Label hintLabel = new Label(hint);
            hintLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");
            hintLabel.setWrapText(true);
            // The hint and the error label span both columns; the error label takes the last row,
            // so row is not advanced after it.
            grid.add(hintLabel, 0, row, 2, 1);
            row++;
        }

        grid.add(errorLabel, 0, row, 2, 1);

        GridPane.setHgrow(subjectField, Priority.ALWAYS);
        subjectField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(templateCombo, Priority.ALWAYS);
        GridPane.setHgrow(bodyArea, Priority.ALWAYS);

        return grid;
    }

    /**
     * Maps the chosen channel to a template channel, with BOTH using email templates, and replaces
     * the template list; without a category the list is simply emptied.
     */
    private void loadTemplates() {
        PreferredChannel ch = channelCombo.getValue();
        if (ch == null) {
            // Falls back to EMAIL so later lookups and validate always see a channel.
            ch = PreferredChannel.EMAIL;
            channelCombo.setValue(ch);
        }

        Channel channel = null;
        if (ch == PreferredChannel.EMAIL || ch == PreferredChannel.BOTH) {
            channel = Channel.EMAIL;
        } else if (ch == PreferredChannel.SMS) {
            channel = Channel.SMS;
        }

        if (channel != null && category != null) {
            List<MessageTemplate> templates = templateService.getTemplates(category, channel);
            templateCombo.setItems(FXCollections.observableArrayList(templates));

            MessageTemplate def = templateService.getDefaultTemplate(category, channel);
            if (def != null) {
                // Selecting the default fires the template listener, which copies its subject and
                // body into the form.
                templateCombo.setValue(def);
            }
        } else {
            templateCombo.setItems(FXCollections.observableArrayList());
        }
    }

    /**
     * Clears the previous error, then checks in order: non-blank body, an email address for EMAIL
     * or BOTH, and a phone number for SMS or BOTH; only the first failure is shown.
     */
    private boolean validate() {
        errorLabel.setText("");

        String body = bodyArea.getText();
        if (body == null || body.isBlank()) {
            errorLabel.setText("Message body cannot be empty.");
            return false;
        }

        PreferredChannel ch = channelCombo.getValue();
        if (ch == PreferredChannel.EMAIL || ch == PreferredChannel.BOTH) {
            if (recipientEmail == null || recipientEmail.isBlank()) {
                errorLabel.setText("Recipient email is required for email messages.");
                return false;
            }
        }
        if (ch == PreferredChannel.SMS || ch == PreferredChannel.BOTH) {
            if (recipientPhone == null || recipientPhone.isBlank()) {
                errorLabel.setText("Recipient phone is required for SMS messages.");
                return false;
            }
        }

        return true;
    }

    /**
     * Reads all form values on the calling thread before building the Task, so call() works only
     * with these captured locals and the dialog's final fields.
     */
    private void startSend() {
        String subjectTemplate = subjectField.getText();
        String bodyTemplate = bodyArea.getText();
        PreferredChannel ch = channelCombo.getValue();
        // No selected template sends a null template id; a missing entity type is logged as
        // MANUAL.
        Long templateId = templateCombo.getValue() != null ? templateCombo.getValue().getId() : null;
        String refType = entityType != null ? entityType : "MANUAL";

        Task<BulkSendResult> task = new Task<>() {
            @Override
            protected BulkSendResult call() {
                int sentCount = 0;
                int failed = 0;
                StringBuilder failureDetails = new StringBuilder();
                // Drives the progress bar: for BOTH the email step reports 1 of 2 and the SMS step
                // 2 of 2; a single channel goes straight to 1 of 1.
                int totalSteps = (ch == PreferredChannel.BOTH) ? 2 : 1;
                int done = 0;

                // Render the templates, filling in placeholders with actual values
                String renderedBody = templateService.render(bodyTemplate, placeholders);
                // The subject is rendered even for SMS, which uses only the body; the attachment
                // goes only with the email.
                String renderedSubject = templateService.render(subjectTemplate, placeholders);

                // Send email if selected
                if (ch == PreferredChannel.EMAIL || ch == PreferredChannel.BOTH) {
                    updateMessage("Sending email to " + recipientEmail + "...");
                    MessageLog log = messageLogService.sendEmail(
                            recipientEmail,
                            renderedSubject,
                            renderedBody,
                            attachment,
                            templateId,
                            refType,
                            entityId,
                            false
                    );
                    // Any status other than SENT counts as a failure, and its error text is
                    // appended so the user can see which channel failed and why.
                    if (log.getStatus() == MessageLog.Status.SENT) {
                        sentCount++;
                    } else {
                        failed++;
                        failureDetails.append("Email to ")
                                .append(recipientEmail)
                                .append(": ")
                                .append(log.getErrorMessage())
                                .append("\n");
                    }
                    done++;
                    updateProgress(done, totalSteps);
                }

                // Send SMS if selected
                if (ch == PreferredChannel.SMS || ch == PreferredChannel.BOTH) {
                    updateMessage("Sending SMS to " + recipientPhone + "...");
                    MessageLog log = messageLogService.sendSms(
                            recipientPhone,
                            renderedBody,
                            templateId,
                            refType,
                            entityId
                    );
                    if (log.getStatus() == MessageLog.Status.SENT) {
                        sentCount++;
                    } else {
                        failed++;
                        failureDetails.append("SMS to ")
                                .append(recipientPhone)
                                .append(": ")
                                .append(log.getErrorMessage())
                                .append("\n");
                    }
                    done++;
                    updateProgress(done, totalSteps);
                }

                // Failure lines end in a newline, so trim drops the last one; with no failures the
                // details are an empty string.
                return new BulkSendResult(sentCount, failed, 0, failureDetails.toString().trim());
            }
        };

        BulkSendProgressDialog<BulkSendResult> progressDialog =
                new BulkSendProgressDialog<>("Sending Message", task);
        if (getDialogPane().getScene() != null) {
            progressDialog.initOwner(getDialogPane().getScene().getWindow());
        }

        // Blocks until the progress dialog closes; an empty result is treated as the task failing,
        // and its exception message is shown if there is one.
        Optional<BulkSendResult> result = progressDialog.showAndWait();
        if (result.isPresent()) {
            BulkSendResult r = result.get();
            // At least one success counts as sent: with BOTH, a delivered email and a failed SMS
            // give sent 1 and failed 1, which shows a warning and then closes with true.
            if (r.sent() > 0) {
                sent = true;
                if (r.failed() > 0) {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Sent Partially");
                    alert.setHeaderText("One channel failed to send.");
                    alert.setContentText(r.failureDetails());
                    alert.showAndWait();
                }
                setResult(true);
                close();
            } else {
                // Nothing was delivered, so the dialog stays open with the failure details, or a
                // generic message when they are blank, and OK can be pressed again.
                errorLabel.setText(r.failureDetails().isBlank() ? "Failed to send." : r.failureDetails());
                okButton.setDisable(false);
            }
        } else {
            Throwable ex = progressDialog.getTask().getException();
            errorLabel.setText("Failed to send" + (ex != null ? ": " + ex.getMessage() : "."));
            okButton.setDisable(false);
        }
    }
}
