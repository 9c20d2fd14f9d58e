/*
 * Presents a modal form that creates a new message template or edits an existing one, and makes
 * the saved template the dialog's result. The constructor builds the grid and installs a result
 * converter. For an edit, it then copies the template's values over the form defaults. On OK a
 * button filter calls save, which validates the inputs, writes them into the template object and
 * passes it to MessageTemplateService. Cancel yields no result; a failure keeps the dialog open
 * with its message.
 */
package com.ixrelio.settings.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.messaging.Category;
import com.ixrelio.messaging.Channel;
import com.ixrelio.messaging.MessageTemplate;
import com.ixrelio.messaging.MessageTemplateService;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

/**
 * Dialog for creating/editing a message template.
 */
public class TemplateFormDialog extends Dialog<MessageTemplate> {

    private final MessageTemplateService templateService = SpringContextHolder.getBean(MessageTemplateService.class);

    /**
     * Null means create mode; otherwise save writes the form values into this same object before
     * handing it to the service.
     */
    private final MessageTemplate template;
    private final TextField nameField = new TextField();
    private final ComboBox<Category> categoryBox = new ComboBox<>();
    private final ComboBox<Channel> channelBox = new ComboBox<>();
    private final TextField subjectField = new TextField();
    private final TextArea bodyArea = new TextArea();
    private final CheckBox defaultCheck = new CheckBox("Use as default for this category/channel");
    /**
     * Spans both grid columns beneath the form and receives the message of a failed save.
     */
    private final Label errorLabel = new Label();
    /** The template save returned on OK; the dialog's result. */
    private MessageTemplate saved;

    public TemplateFormDialog(MessageTemplate existing) {
        this.template = existing;
        setTitle(existing == null ? "New Message Template" : "Edit Template");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(600);
        getDialogPane().setPrefHeight(500);
        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // OK saves first; a validation or service exception is caught, its message put in
        // errorLabel and the click consumed, so the dialog stays open showing it and nothing is saved.
        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
            try {
                saved = save();
            } catch (Exception e) {
                errorLabel.setText(e.getMessage());
                event.consume();
            }
        });
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? saved : null);

        // Runs after buildForm, so the template's own values replace the CUSTOMER and EMAIL
        // defaults chosen there.
        if (existing != null) {
            populateFields();
        }
    }

    private GridPane buildForm() {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16));

        // Preselection means a new template starts as CUSTOMER over EMAIL unless the user changes
        // it.
        categoryBox.setItems(FXCollections.observableArrayList(Category.values()));
        categoryBox.setValue(Category.CUSTOMER);
        channelBox.setItems(FXCollections.observableArrayList(Channel.values()));
        channelBox.setValue(Channel.EMAIL);

        int row = 0;
        grid.addRow(row++, new Label("Name*"), nameField);
        grid.addRow(row++, new Label("Category*"), categoryBox);
        grid.addRow(row++, new Label("Channel*"), channelBox);
        grid.addRow(row++, new Label("Subject (email only)"), subjectField);
        // The Body label has a row to itself, and the text area goes into column 1 of the
        // following row.
        grid.addRow(row++, new Label("Body*"));
        grid.add(bodyArea, 1, row++);
        grid.addRow(row++, defaultCheck);
        grid.add(errorLabel, 0, row, 2, 1);

        GridPane.setHgrow(nameField, Priority.ALWAYS);
        GridPane.setHgrow(categoryBox, Priority.ALWAYS);
        GridPane.setHgrow(channelBox, Priority.ALWAYS);
        GridPane.setHgrow(subjectField, Priority.ALWAYS);
        GridPane.setHgrow(bodyArea, Priority.ALWAYS);

        nameField.setMaxWidth(Double.MAX_VALUE);
        categoryBox.setMaxWidth(Double.MAX_VALUE);
        channelBox.setMaxWidth(Double.MAX_VALUE);
        subjectField.setMaxWidth(Double.MAX_VALUE);
        bodyArea.setPrefRowCount(8);

        return grid;
    }

    private void populateFields() {
        nameField.setText(template.getName());
        categoryBox.setValue(template.getCategory());
        channelBox.setValue(template.getChannel());
        subjectField.setText(template.getSubject() != null ? template.getSubject() : "");
        bodyArea.setText(template.getBody());
        defaultCheck.setSelected(template.isDefault());
    }

    private MessageTemplate save() {
        // Validation runs in field order and stops at the first failure; for example, an empty
        // name and a blank body report only "Name is required.".
        String name = nameField.getText().trim();
        if (name.isEmpty()) throw new IllegalArgumentException("Name is required.");

        Category category = categoryBox.getValue();
        if (category == null) throw new IllegalArgumentException("Category is required.");

        Channel channel = channelBox.getValue();
        if (channel == null) throw new IllegalArgumentException("Channel is required.");

        // The body is tested with isBlank but stored untrimmed, unlike name and subject, so its
        // surrounding whitespace is kept.
        String body = bodyArea.getText();
        if (body == null || body.isBlank()) throw new IllegalArgumentException("Body is required.");

        MessageTemplate t = template != null ? template : new MessageTemplate();
        var oldName = t.getName();
        var oldCategory = t.getCategory();
        var oldChannel = t.getChannel();
        var oldSubject = t.getSubject();
        var oldBody = t.getBody();
        var oldDefault = t.isDefault();
        t.setName(name);
        t.setCategory(category);
        t.setChannel(channel);
        // A blank subject is stored as null rather than an empty string; for example, "  " becomes
        // null and " Hi " becomes "Hi".
        t.setSubject(subjectField.getText().trim().isEmpty() ? null : subjectField.getText().trim());
        t.setBody(body);
        t.setDefault(defaultCheck.isSelected());

        // Whatever the service returns becomes the dialog result handed back to the caller.
        try {
            return templateService.save(t);
        } catch (RuntimeException e) {
            t.setName(oldName);
            t.setCategory(oldCategory);
            t.setChannel(oldChannel);
            t.setSubject(oldSubject);
            t.setBody(oldBody);
            t.setDefault(oldDefault);
            throw e;
        }
    }
}
