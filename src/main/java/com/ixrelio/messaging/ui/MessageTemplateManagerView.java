/*
 * Builds a JavaFX screen that lists message templates in a table and lets the user add, edit,
 * preview, delete and restore default templates. Every change goes through the service taken from
 * the Spring context. After each change, refresh reloads the whole list from findAll and replaces
 * the table's items, so rows are never patched in place. The constructor builds the header and the
 * columns before the first refresh, so the table is fully set up when data arrives. The add and
 * edit buttons share openForm: add passes null and edit passes the row's template.
 */
package com.ixrelio.messaging.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.messaging.MessageTemplate;
import com.ixrelio.messaging.MessageTemplateService;
import com.ixrelio.settings.ui.TemplateFormDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class MessageTemplateManagerView extends BorderPane {

    /**
     * Looked up once per view through the static holder while the fields are initialised. The
     * Spring context must already be running when this view is constructed, or construction fails
     * before the constructor body runs.
     */
    private final MessageTemplateService messageTemplateService =
            SpringContextHolder.getBean(MessageTemplateService.class);

    /**
     * The one table on this screen. Its items list is swapped as a whole by refresh rather than
     * edited.
     */
    private final TableView<MessageTemplate> tableView = new TableView<>();

    public MessageTemplateManagerView() {
        setPadding(new Insets(24));
        setTop(buildHeader());
        // buildTable adds its columns to the tableView field instead of returning a node, so the
        // field itself is then placed in the centre.
        buildTable();
        setCenter(tableView);
        BorderPane.setMargin(tableView, new Insets(16, 0, 0, 0));
        // Loads the first rows on the calling thread, so creating the view waits for findAll to
        // return.
        refresh();
    }

    private VBox buildHeader() {
        Label title = new Label("Message Templates");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
        title.setTextFill(Color.web("#1E2B3C"));

        Label subtitle = new Label("Reusable email/SMS text with placeholders like {{customerName}}.");
        subtitle.setFont(Font.font("Segoe UI", 12));
        subtitle.setTextFill(Color.web("#6B7688"));

        Button addButton = new Button("Add Template", new FontIcon(Feather.PLUS));
        addButton.setStyle(UiTheme.primaryButtonStyle());
        // Passing null as the existing template is how openForm is asked for a new template rather
        // than an edit.
        addButton.setOnAction(e -> openForm(null));

        Button helpButton = new Button("How it works", new FontIcon(Feather.HELP_CIRCLE));
        helpButton.setStyle(UiTheme.secondaryButtonStyle());
        helpButton.setOnAction(e -> new MessageTemplateHelpDialog().showAndWait());

        Button restoreButton = new Button("Restore Defaults", new FontIcon(Feather.REFRESH_CW));
        restoreButton.setStyle(UiTheme.secondaryButtonStyle());
        restoreButton.setOnAction(e -> {
            // The service's count of inserted templates is shown to the user. refresh runs before
            // the alert, so the table already holds the restored rows when the message appears.
            // When nothing was missing, the message reads "0 default template(s) were added."
            int inserted = messageTemplateService.insertDefaultsIfNotExist();
            refresh();
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Templates Restored");
            alert.setHeaderText(null);
            alert.setContentText(inserted + " default template(s) were added.");
            alert.showAndWait();
        });

        Region spacer = new Region();
        // The spacer takes up all spare width, which pushes the three buttons to the right edge of
        // the toolbar.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(10, spacer, restoreButton, helpButton, addButton);

        VBox header = new VBox(6, title, subtitle, toolbar);
        VBox.setMargin(toolbar, new Insets(8, 0, 0, 0));
        return header;
    }

    @SuppressWarnings("unchecked")
    private void buildTable() {
        TableColumn<MessageTemplate, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
        nameCol.setPrefWidth(180);

        TableColumn<MessageTemplate, String> categoryCol = new TableColumn<>("Category");
        // A null category or channel shows "-" so that toString is never called on null.
        categoryCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getCategory() != null ? c.getValue().getCategory().toString() : "-"));
        categoryCol.setPrefWidth(100);

        TableColumn<MessageTemplate, String> channelCol = new TableColumn<>("Channel");
        channelCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getChannel() != null ? c.getValue().getChannel().toString() : "-"));
        channelCol.setPrefWidth(80);

        TableColumn<MessageTemplate, String> subjectCol = new TableColumn<>("Subject");
        subjectCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getSubject() != null ? c.getValue().getSubject() : "-"));
        subjectCol.setPrefWidth(200);

        TableColumn<MessageTemplate, String> previewCol = new TableColumn<>("Body Preview");
        previewCol.setCellValueFactory(c ->
                new SimpleStringProperty(preview(c.getValue().getBody())));
        previewCol.setPrefWidth(280);

        TableColumn<MessageTemplate, Void> actionsCol = new TableColumn<>("");
        // The actions column carries no value (Void). Each cell builds its buttons once and looks
        // up the template from its row when a button is clicked. Cells are reused for different
        // rows as the table scrolls, so the template is never captured when the cell is created.
        actionsCol.setCellFactory(col -> new TableCell<>() {
            private final Button previewButton = new Button("Preview");
            private final Button editButton = new Button("Edit");
            private final Button deleteButton = new Button("", new FontIcon(Feather.TRASH_2));
            private final HBox box = new HBox(6, previewButton, editButton, deleteButton);
            {
                previewButton.setStyle(UiTheme.secondaryButtonStyle());
                editButton.setStyle(UiTheme.secondaryButtonStyle());
                deleteButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
                previewButton.setOnAction(e -> {
                    // The row item is read at click time because this cell may now be showing a
                    // different template than when it was built.
                    MessageTemplate t = getTableRow().getItem();
                    if (t != null) showPreview(t);
                });
                editButton.setOnAction(e -> openForm(getTableRow().getItem()));
                deleteButton.setOnAction(e -> {
                    MessageTemplate t = getTableRow().getItem();
                    if (t == null) return;
                    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                            "Delete template \"" + t.getName() + "\"?",
                            ButtonType.YES, ButtonType.NO);
                    // The template is deleted only when Yes is chosen. No, or closing the dialog
                    // with no result, leaves everything unchanged.
                    confirm.showAndWait().ifPresent(button -> {
                        if (button == ButtonType.YES) {
                            messageTemplateService.delete(t.getId());
                            refresh();
                        }
                    });
                });
            }
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // The buttons are hidden on empty cells and on rows without an item, so the filler
                // rows below the data show no actions.
                setGraphic(empty || getTableRow().getItem() == null ? null : box);
            }
        });
        actionsCol.setPrefWidth(180);

        tableView.getColumns().addAll(List.of(nameCol, categoryCol, channelCol, subjectCol, previewCol, actionsCol));
        // Columns are resized so that together they fill the table's width, which makes the
        // preferred widths act as starting proportions rather than fixed sizes.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label(
                "No templates yet \u2014 click \"Add Template\" to create one, or \"How it works\" for a quick walkthrough."));
    }

    private void showPreview(MessageTemplate template) {
        // A fresh map of fixed sample values is built on every click. It is grouped by record
        // kind: customer, document, supplier, employee, loan and product. Only keys placed here
        // get a sample value when the preview dialog is built.
        Map<String, String> sample = new HashMap<>();
        sample.put("customerName", "John Doe");
        sample.put("customerPhone", "+256 700 000 000");
        sample.put("customerEmail", "john@example.com");
        sample.put("customerBusinessName", "Doe Enterprises");
        sample.put("outstandingBalance", "UGX 150,000");
        sample.put("receiptNumber", "R-123456");
        sample.put("invoiceNumber", "INV-2026-001");
        sample.put("quotationNumber", "Q-2026-001");
        sample.put("total", "UGX 50,000");
        sample.put("amountPaid", "UGX 50,000");
        sample.put("paymentMethod", "CASH");
        sample.put("paymentDate", "2026-08-02");
        sample.put("expiryDate", "2026-09-02");
        // Supplier placeholders
        sample.put("supplierName", "ABC Supplies");
        sample.put("contactPerson", "Jane Smith");
        sample.put("supplierPhone", "+256 700 000 111");
        sample.put("supplierEmail", "info@supplier.example");
        // Employee placeholders
        sample.put("employeeName", "Alice Wonder");
        sample.put("role", "Accountant");
        sample.put("employeePhone", "+256 700 000 222");
        sample.put("employeeEmail", "alice@company.example");
        // Loan placeholders
        sample.put("loanNumber", "LN-2026-001");
        sample.put("bankName", "Stanbic Bank");
        sample.put("accountNumber", "1001234567");
        sample.put("principalAmount", "UGX 10,000,000");
        sample.put("interestRate", "18.5%");
        sample.put("installmentAmount", "UGX 850,000");
        sample.put("nextDueDate", "2026-09-15");
        sample.put("maturityDate", "2027-03-15");
        sample.put("paymentFrequency", "MONTHLY");
        sample.put("status", "ACTIVE");
        // Product placeholders
        sample.put("productName", "Premium Widget");
        sample.put("productCode", "WID-100");
        sample.put("productDescription", "High\u2011quality widget with gold plating");
        sample.put("productPrice", "UGX 25,000");
        sample.put("stockQuantity", "120");
        sample.put("reorderLevel", "50");

        // showAndWait blocks until the preview dialog is closed.
        new TemplatePreviewDialog(template, sample).showAndWait();
    }

    private String preview(String body) {
        // A null body gives an empty cell instead of an exception.
        if (body == null) return "";
        // Only "\n" is replaced, so a "\r" from a CRLF body stays in the text.
        String oneLine = body.replace("\n", " ");
        // The text is capped at 70 characters plus "...". A 100-character body becomes its first
        // 70 characters followed by "...", 73 in all. A body of exactly 70 characters is returned
        // unchanged.
        return oneLine.length() > 70 ? oneLine.substring(0, 70) + "..." : oneLine;
    }

    private void refresh() {
        // A new observable list wraps whatever findAll returns. It is rebuilt after every add,
        // edit, delete and restore.
        tableView.setItems(FXCollections.observableArrayList(messageTemplateService.findAll()));
    }

    private void openForm(MessageTemplate existing) {
        TemplateFormDialog dialog = new TemplateFormDialog(existing);
        // The table is reloaded only when the dialog returns a result. Cancelling leaves the
        // current rows as they are.
        dialog.showAndWait().ifPresent(saved -> refresh());
    }
}
