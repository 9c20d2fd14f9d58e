/*
 * Builds a read-only, scrollable guide to message templates: numbered steps, a table of
 * placeholder keys grouped by entity, and a sample body. Everything is fixed text, assembled once
 * in the constructor through small builder methods that each return a styled VBox. Nothing is read
 * from the template services, so the placeholder table must be kept in step by hand with the keys
 * the rendering code fills. The dialog has only a Close button and returns no value.
 */
package com.ixrelio.messaging.ui;

import com.ixrelio.core.UiTheme;

import java.util.function.BiConsumer;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;

/**
 * Reference popup explaining how {@code {{key}}} placeholder templates work.
 */
public class MessageTemplateHelpDialog extends Dialog<Void> {

    public MessageTemplateHelpDialog() {
        setTitle("How Message Templates Work");
        initModality(Modality.APPLICATION_MODAL);

        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        getDialogPane().setContent(buildContent());
        // The preferred size sets the initial window; content longer than that scrolls inside the
        // ScrollPane from buildContent().
        getDialogPane().setPrefWidth(520);
        getDialogPane().setPrefHeight(620);
    }

    private ScrollPane buildContent() {
        // Sections appear top to bottom in argument order. The placeholder table sits between
        // steps 3 and 4, so it follows the text that introduces placeholders.
        VBox content = new VBox(18,
            intro(),
            step("1. Pick a name",
                "Give it something you'll recognise later, like "
                + "\"Payment Reminder\" or \"Quotation Follow-up\". Names must be unique."),
            step("2. Choose a type",
                "EMAIL templates use the Subject field, SMS templates ignore it entirely, "
                + "and BOTH lets the same template be used for either channel (the Subject "
                + "is simply skipped when it's actually sent as an SMS)."),
            step("3. Write the body using placeholders",
                "Wrap a field name in double curly braces, e.g. {{customerName}}. "
                + "When the message is actually sent, each placeholder is swapped out for "
                + "the real value for that recipient. If a placeholder isn't recognised, "
                + "it's just left blank - it won't cause an error or block sending."),
            placeholderTable(),
            step("4. Save, then use it",
                "Saved templates show up in the \"Template\" dropdown on both the "
                + "single-send and bulk-send message dialogs. Picking one fills in the "
                + "Subject and Body automatically - you can still edit the text before "
                + "sending, it's just a starting point."),
            example()
        );
        content.setPadding(new Insets(4, 12, 12, 4));

        ScrollPane scroll = new ScrollPane(content);
        // fitToWidth makes the content as wide as the viewport, so wrapped labels reflow on resize
        // instead of producing a horizontal scrollbar.
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent;");
        return scroll;
    }

    private VBox intro() {
        Label lead = new Label("Templates save you from retyping the same message every time. "
            + "Build one once, and reuse it for any customer, supplier, or employee.");
        lead.setWrapText(true);
        // Text styling is set per label in code; only the accent colour and the card style come
        // from UiTheme.
        lead.setFont(javafx.scene.text.Font.font("Segoe UI", 13));
        lead.setTextFill(Color.web("#1E2B3C"));
        return new VBox(lead);
    }

    /**
     * Shared builder for each numbered step: a bold 14-point heading over a wrapped 12-point body,
     * with 4 px between them.
     */
    private VBox step(String heading, String body) {
        Label headingLabel = new Label(heading);
        headingLabel.setFont(javafx.scene.text.Font.font("Segoe UI",
            javafx.scene.text.FontWeight.BOLD, 14));
        headingLabel.setTextFill(Color.web("#1E2B3C"));

        Label bodyLabel = new Label(body);
        bodyLabel.setWrapText(true);
        bodyLabel.setFont(javafx.scene.text.Font.font("Segoe UI", 12));
        bodyLabel.setTextFill(Color.web("#6B7688"));

        VBox box = new VBox(4, headingLabel, bodyLabel);
        return box;
    }

    /**
     * Returns the heading, a card holding every key row, and the footnote as one block.
     */
    private VBox placeholderTable() {
        Label heading = new Label("Available placeholders");
        heading.setFont(javafx.scene.text.Font.font("Segoe UI",
            javafx.scene.text.FontWeight.BOLD, 13));
        heading.setTextFill(Color.web("#1E2B3C"));

        VBox table = new VBox(12);
        table.setPadding(new Insets(10));
        // cardStyle() from UiTheme gives the table its background; 12 px separates each section
        // label and row.
        table.setStyle(UiTheme.cardStyle());

        // One builder closes over table and appends a section label followed by one line per row.
        // Each row array is {placeholder, description}, and only indexes 0 and 1 are read.
        BiConsumer<String, String[][]> addSection = (title, rows) -> {
            Label sectionLabel = new Label(title);
            sectionLabel.setFont(javafx.scene.text.Font.font("Segoe UI",
                javafx.scene.text.FontWeight.BOLD, 12));
            sectionLabel.setTextFill(Color.web(UiTheme.COLOR_ACCENT));
            sectionLabel.setPadding(new Insets(8, 0, 4, 0));
            table.getChildren().add(sectionLabel);

            for (String[] row : rows) {
                Label code = new Label(row[0]);
                code.setFont(javafx.scene.text.Font.font("monospace",
                    javafx.scene.text.FontWeight.BOLD, 12));
                code.setTextFill(Color.web("#1E2B3C"));
                // A fixed minimum width on the key label keeps the description column aligned
                // across rows, while the description grows and wraps to fill the rest.
                code.setMinWidth(170);

                Label desc = new Label(row[1]);
                desc.setFont(javafx.scene.text.Font.font("Segoe UI", 12));
                desc.setTextFill(Color.web("#6B7688"));
                desc.setWrapText(true);

                javafx.scene.layout.HBox line = new javafx.scene.layout.HBox(10, code, desc);
                javafx.scene.layout.HBox.setHgrow(desc, javafx.scene.layout.Priority.ALWAYS);
                table.getChildren().add(line);
            }
        };

        // Sections render in call order. {{outstandingBalance}} appears under both Customer and
        // Loan, with descriptions telling the two uses apart.
        addSection.accept("Customer", new String[][]{
            {"{{customerName}}", "The customer's name"},
            {"{{customerPhone}}", "The customer's phone number"},
            {"{{customerEmail}}", "The customer's email address"},
            {"{{customerBusinessName}}", "The customer's business name, if set"},
            {"{{outstandingBalance}}", "Current balance owed (customer / loan)"}
        });

        addSection.accept("Supplier", new String[][]{
            {"{{supplierName}}", "The supplier's name"},
            {"{{contactPerson}}", "Supplier's contact person, if set"},
            {"{{supplierPhone}}", "Supplier's phone number"},
            {"{{supplierEmail}}", "Supplier's email address"}
        });

        addSection.accept("Employee", new String[][]{
            {"{{employeeName}}", "The employee's name"},
            {"{{role}}", "Employee's role/job title"},
            {"{{employeePhone}}", "Employee's phone number"},
            {"{{employeeEmail}}", "Employee's email address"}
        });

        addSection.accept("Payment", new String[][]{
            {"{{amountPaid}}", "Amount paid"},
            {"{{paymentMethod}}", "Payment method (CASH, BANK, MOBILE_MONEY)"},
            {"{{paymentDate}}", "Date the payment was made"}
        });

        addSection.accept("Documents", new String[][]{
            {"{{invoiceNumber}}", "Invoice number"},
            {"{{receiptNumber}}", "Receipt number"},
            {"{{quotationNumber}}", "Quotation number"},
            {"{{expiryDate}}", "Quotation expiry date"},
            {"{{total}}", "Document total"}
        });

        // The listed values are plain description text; nothing here checks them against any type.
        addSection.accept("Loan", new String[][]{
            {"{{loanNumber}}", "The loan's reference number"},
            {"{{bankName}}", "The bank that issued the loan"},
            {"{{accountNumber}}", "The loan account number (if any)"},
            {"{{principalAmount}}", "Original principal amount (UGX)"},
            {"{{interestRate}}", "Annual interest rate (if set)"},
            {"{{installmentAmount}}", "Scheduled installment amount"},
            {"{{outstandingBalance}}", "Remaining balance (loan)"},
            {"{{nextDueDate}}", "Next payment due date"},
            {"{{maturityDate}}", "Loan maturity date"},
            {"{{paymentFrequency}}", "WEEKLY, MONTHLY, or QUARTERLY"},
            {"{{status}}", "ACTIVE, PAID_OFF, DEFAULTED, CLOSED"}
        });

        addSection.accept("Product / Stock", new String[][]{
            {"{{productName}}", "Name of the product"},
            {"{{productCode}}", "Product SKU or code"},
            {"{{productDescription}}", "Description of the product"},
            {"{{productPrice}}", "Selling price of the product"},
            {"{{stockQuantity}}", "Current quantity on hand"},
            {"{{reorderLevel}}", "Minimum stock level (trigger for reorder)"}
        });

        Label footnote = new Label("Bulk\u2011send messages also support {{name}}, {{email}}, and {{phone}}.");
        footnote.setFont(javafx.scene.text.Font.font("Segoe UI", 11));
        footnote.setTextFill(Color.web("#6B7688"));
        footnote.setWrapText(true);
        footnote.setPadding(new Insets(6, 0, 0, 0));

        // Heading, card and footnote are stacked in a wrapper, so the footnote sits outside the
        // card's styled background.
        VBox wrapper = new VBox(6, heading, table, footnote);
        return wrapper;
    }

    private VBox example() {
        Label heading = new Label("Example");
        heading.setFont(javafx.scene.text.Font.font("Segoe UI",
            javafx.scene.text.FontWeight.BOLD, 13));
        heading.setTextFill(Color.web("#1E2B3C"));

        // The sample uses two placeholders from the table above to show a complete body.
        TextArea exampleBody = new TextArea(
            "Hi {{customerName}},\n\n"
            + "This is a friendly reminder from our team that your outstanding "
            + "balance is {{outstandingBalance}}. Please settle this at your "
            + "earliest convenience.\n\n"
            + "Thank you!");
        // A TextArea rather than a Label lets the reader select and copy the sample, while
        // setEditable(false) blocks changes.
        exampleBody.setEditable(false);
        exampleBody.setWrapText(true);
        exampleBody.setPrefRowCount(6);
        exampleBody.setStyle("-fx-font-size: 12px;");

        VBox box = new VBox(6, heading, exampleBody);
        return box;
    }
}
