/*
 * Renders a template once with the given sample values and shows the result in a read-only modal
 * with only a Close button. The subject is rendered and shown only for email templates, and the
 * body always appears in a wrapping monospace text area.
 */
package com.ixrelio.messaging.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.messaging.Channel;
import com.ixrelio.messaging.MessageTemplate;
import com.ixrelio.messaging.MessageTemplateService;

import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * Preview dialog that renders a template with sample/provided placeholder values
 * and shows the result in a scrollable TextArea.
 */
public class TemplatePreviewDialog extends Dialog<Void> {

    /**
     * Looked up from the Spring context as each dialog is built, before the constructor body
     * renders anything.
     */
    private final MessageTemplateService templateService = SpringContextHolder.getBean(MessageTemplateService.class);

    public TemplatePreviewDialog(MessageTemplate template, Map<String, String> sampleValues) {
        setTitle("Preview: " + template.getName());
        initModality(Modality.APPLICATION_MODAL);

        VBox content = new VBox(10);
        content.setPadding(new Insets(16));

        // Subject (email only)
        if (template.getChannel() == Channel.EMAIL) {
            // A null subject is rendered as an empty string so an email template without a subject
            // still previews.
            String renderedSubject = templateService.render(
                    template.getSubject() != null ? template.getSubject() : "",
                    sampleValues
            );
            Label subjectLabel = new Label("Subject:");
            subjectLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");
            Label subjectValue = new Label(renderedSubject);
            subjectValue.setWrapText(true);
            content.getChildren().addAll(subjectLabel, subjectValue);
        }

        // Body
        String renderedBody = templateService.render(template.getBody(), sampleValues);
        TextArea bodyArea = new TextArea(renderedBody);
        // Read-only because the preview only shows rendered output, which is never saved back to
        // the template.
        bodyArea.setEditable(false);
        bodyArea.setWrapText(true);
        bodyArea.setPrefRowCount(10);
        bodyArea.setStyle("-fx-font-family: monospace;");
        content.getChildren().add(new Label("Body:"));
        content.getChildren().add(bodyArea);

        // Hint about placeholders
        Label hint = new Label("Placeholders shown with sample data. See 'How it works' for the full list.");
        hint.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");
        content.getChildren().add(hint);

        getDialogPane().setContent(content);
        // Close is the only button, so the dialog returns no result and exists just for viewing.
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        getDialogPane().setPrefWidth(500);
        getDialogPane().setPrefHeight(400);
    }
}
