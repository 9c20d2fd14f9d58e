/*
 * Shows one stock take session in a dialog where the user types physical counts into the table,
 * moves the session to completed and approves it, and can write the session out as CSV or PDF.
 * Every action goes through StockTakeService and then calls refresh. Refresh re-reads the session
 * by id and rebuilds the rows, status text, variance summary and button states, so the view never
 * keeps its own copy of the data. After a successful count, completion or approval the onChanged
 * callback fires so an owner can reload. Both exports re-read the session and share plain for
 * number formatting.
 */
package com.ixrelio.inventory.ui;

import com.ixrelio.core.FileOpener;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.inventory.StockTakeLine;
import com.ixrelio.inventory.StockTakeService;
import com.ixrelio.inventory.StockTakeSession;
import com.ixrelio.security.Permission;
import com.ixrelio.security.SessionContext;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;

/**
 * Detail view for a stock take: enter physical counts per product, view system
 * vs physical vs variance, then approve to apply the inventory adjustments.
 *
 * The full session can be exported to CSV or PDF.
 */
public class StockTakeSessionView extends Dialog<Void> {

    /**
     * Both collaborators are looked up from SpringContextHolder in the constructor rather than
     * passed in.
     */
    private final StockTakeService stockTakeService;
    private final SessionContext sessionContext;

    private final TableView<StockTakeLine> tableView = new TableView<>();

    private final Label statusLabel = new Label();
    private final Label varianceSummaryLabel = new Label();

    /**
     * These buttons are enabled or disabled only by refresh, from the session status and the
     * user's permission, never directly in their click handlers.
     */
    private final Button completeButton = new Button("Complete Count");
    private final Button approveButton = new Button("Approve & Update Inventory");
    private final Button exportPdfButton = new Button("Export PDF");
    private final Button exportCsvButton = new Button("Export CSV");

    /**
     * Shows the last failure message. Refresh, doComplete and the approve path clear it first, so
     * a successful action removes an earlier error.
     */
    private final Label errorLabel = new Label();

    /**
     * Assigned only in the constructor; every service call uses it to re-read or change the same
     * session.
     */
    private Long sessionId;
    /**
     * Starts as a no-op so the actions can fire it whether or not setOnChanged was called; it is
     * always passed null.
     */
    private Consumer<Void> onChanged = v -> {};

    /** Default directory offered when exporting stock takes. */
    private static final Path STOCKTAKE_DIR = Paths.get(
            System.getProperty("user.home"), "ixrelio", "data", "stocktakes");

    /**
     * The layout is built before refresh so the columns, labels and buttons exist when refresh
     * fills them; the session is loaded here, before the dialog is shown.
     */
    public StockTakeSessionView(Long sessionId) {
        this.stockTakeService = SpringContextHolder.getBean(StockTakeService.class);
        this.sessionContext = SpringContextHolder.getBean(SessionContext.class);
        this.sessionId = sessionId;

        setTitle("Stock Take");
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        getDialogPane().setContent(buildContent());
        getDialogPane().setPrefWidth(760);
        getDialogPane().setPrefHeight(560);

        refresh();
    }

    /**
     * Replaces any earlier callback. It runs after each successful count edit, completion and
     * approval, but not after exports.
     */
    public void setOnChanged(Runnable callback) {
        this.onChanged = v -> callback.run();
    }

    private VBox buildContent() {
        buildTable();

        Label title = new Label("Stock Take Detail");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));

        statusLabel.setFont(Font.font("Segoe UI", 12));
        statusLabel.setTextFill(Color.web("#6B7688"));

        varianceSummaryLabel.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 12));
        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        completeButton.setStyle(UiTheme.secondaryButtonStyle());
        completeButton.setOnAction(e -> doComplete());
        approveButton.setStyle(UiTheme.primaryButtonStyle());
        approveButton.setOnAction(e -> doApprove());
        exportPdfButton.setStyle(UiTheme.secondaryButtonStyle());
        exportPdfButton.setOnAction(e -> exportPdf());
        exportCsvButton.setStyle(UiTheme.secondaryButtonStyle());
        exportCsvButton.setOnAction(e -> exportCsv());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The spacer takes all spare width, pushing the complete and approve buttons to the right
        // end while the summary and export buttons stay on the left.
        HBox actionRow = new HBox(10, varianceSummaryLabel, exportPdfButton, exportCsvButton, spacer, completeButton, approveButton);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        VBox box = new VBox(10, title, statusLabel, tableView, actionRow, errorLabel);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        box.setPadding(new Insets(8));
        return box;
    }

    private void buildTable() {
        TableColumn<StockTakeLine, String> productCol = new TableColumn<>("Product");
        productCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getProduct().getName()));
        productCol.setPrefWidth(220);

        TableColumn<StockTakeLine, String> systemCol = new TableColumn<>("System Qty");
        // Numbers go through plain, so 12.500 shows as 12.5 and a missing value as 0.
        systemCol.setCellValueFactory(cd -> new SimpleStringProperty(plain(cd.getValue().getSystemQuantity())));

        TableColumn<StockTakeLine, String> physicalCol = new TableColumn<>("Physical Qty");
        // Uncounted lines show an empty cell rather than 0, so an uncounted line and a counted
        // zero stay distinct.
        physicalCol.setCellValueFactory(cd -> new SimpleStringProperty(
                cd.getValue().isCounted() ? plain(cd.getValue().getPhysicalQuantity()) : ""));
        physicalCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // The typed text is trimmed and parsed as a BigDecimal; blank or non-numeric input throws,
        // and the fallback text is shown only when the exception has no message. On success the
        // service records the count against the row's line id and the whole table is reloaded from
        // the service.
        physicalCol.setOnEditCommit(event -> {
            try {
                BigDecimal counted = new BigDecimal(event.getNewValue().trim());
                stockTakeService.recordCount(sessionId, event.getRowValue().getId(), counted);
                refresh();
                onChanged.accept(null);
            } catch (Exception ex) {
                errorLabel.setText(ex.getMessage() != null ? ex.getMessage() : "Enter a valid quantity.");
            }
        });
        physicalCol.setPrefWidth(120);

        TableColumn<StockTakeLine, String> varianceCol = new TableColumn<>("Variance");
        // Positive variances get a leading plus, so 3 becomes +3, while negatives already carry a
        // minus and zero shows as 0; uncounted lines show a dash.
        varianceCol.setCellValueFactory(cd -> new SimpleStringProperty(
                cd.getValue().isCounted()
                        ? (cd.getValue().variance().signum() > 0 ? "+" : "") + plain(cd.getValue().variance())
                        : "-"));
        // Colour follows the first character of the text: a plus gets one colour, a minus another,
        // and anything else, such as 0, a muted one. The dash for uncounted lines also starts with
        // a minus, so it takes the negative colour.
        varianceCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows are reset because cells are reused while scrolling, and a colour left
                // from an earlier row would otherwise stay.
                if (empty || item == null) {
                    setText(null);
                    setTextFill(Color.BLACK);
                } else {
                    setText(item);
                    if (item.startsWith("+")) setTextFill(Color.web("#27AE60"));
                    else if (item.startsWith("-")) setTextFill(Color.web("#EB5757"));
                    else setTextFill(Color.web("#6B7688"));
                }
            }
        });

        tableView.getColumns().addAll(List.of(productCol, systemCol, physicalCol, varianceCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // This is overwritten per session in refresh, so only sessions reporting isEditable accept
        // count edits.
        tableView.setEditable(true);
        tableView.setPlaceholder(new Label("No products in this stock take."));
    }

    /**
     * Reloads the session on every call and replaces the row list with a new one, so changes made
     * through the service show without keeping old line objects.
     */
    private void refresh() {
        errorLabel.setText("");
        StockTakeSession session = stockTakeService.get(sessionId);
        tableView.setItems(FXCollections.observableArrayList(session.getLines()));
        tableView.setEditable(session.isEditable());

        // Example: the session number and status, then 7/10 counted when seven of ten lines have a
        // count.
        statusLabel.setText(session.getSessionNumber() + "  ·  "
                + session.getStatus() + "  ·  "
                + session.countedLineCount() + "/" + session.getLines().size() + " counted");

        long varianceCount = session.varianceLineCount();
        varianceSummaryLabel.setText(varianceCount + " product(s) with a variance");
        varianceSummaryLabel.setTextFill(varianceCount > 0 ? Color.web("#E2A03F") : Color.web("#27AE60"));

        // Completion is offered only while the session is DRAFT or IN_PROGRESS.
        completeButton.setDisable(session.getStatus() != StockTakeSession.Status.IN_PROGRESS
                && session.getStatus() != StockTakeSession.Status.DRAFT);
        // Approval needs both a COMPLETED session and the MANAGE_INVENTORY permission; if either
        // is missing the button stays disabled.
        approveButton.setDisable(session.getStatus() != StockTakeSession.Status.COMPLETED
                || !sessionContext.has(Permission.MANAGE_INVENTORY));
        
        // Exports need at least one line in the session
        boolean hasLines = session.getLines() != null && !session.getLines().isEmpty();
        exportPdfButton.setDisable(!hasLines);
        exportCsvButton.setDisable(!hasLines);
    }

    /**
     * Asks the service to close counting. On failure the session is not reloaded and the service's
     * message is shown.
     */
    private void doComplete() {
        errorLabel.setText("");
        try {
            stockTakeService.completeSession(sessionId);
            refresh();
            onChanged.accept(null);
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
        }
    }

    private void doApprove() {
        // Re-reads the session so the adjustment count in the prompt matches the current data.
        StockTakeSession session = stockTakeService.get(sessionId);
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "This will create " + session.varianceLineCount() + " inventory adjustment(s) and update real stock quantities for every product with a variance. This cannot be undone directly - only corrected with a further adjustment. Continue?",
                ButtonType.YES, ButtonType.NO);
        confirm.showAndWait().ifPresent(button -> {
            // Any answer but YES, including closing the prompt, leaves the session untouched.
            if (button != ButtonType.YES) return;
            errorLabel.setText("");
            try {
                // With no signed-in user, null is passed as the approver id.
                Long userId = sessionContext.getCurrentUser() != null ? sessionContext.getCurrentUser().getId() : null;
                stockTakeService.approveSession(sessionId, userId);
                refresh();
                onChanged.accept(null);
            } catch (Exception e) {
                errorLabel.setText(e.getMessage());
            }
        });
    }

    private void exportCsv() {
        try {
            // Creates the default folder so the chooser can start there; any error here is ignored
            // and the export goes on.
            Files.createDirectories(STOCKTAKE_DIR);
        } catch (Exception ignored) { }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Stock Take as CSV");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv"));
        fileChooser.setInitialFileName("stocktake_" + sessionId + ".csv");
        fileChooser.setInitialDirectory(STOCKTAKE_DIR.toFile());

        File file = fileChooser.showSaveDialog(getDialogPane().getScene().getWindow());

        // A null file means the user cancelled the chooser, so nothing is written.
        if (file == null) {
            return;
        }

        try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
            StockTakeSession session = stockTakeService.get(sessionId);
            // Layout: a summary header and its row, a blank line, one row per product, a blank
            // line, then a total row; for example 3/5 means three of five lines are counted.
            pw.println("Session,Started,Status,Counted/Total,Products with variance");
            pw.printf("%s,%s,%s,%d/%d,%d%n",
                    session.getSessionNumber(),
                    session.getStartedAt().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                    session.getStatus(),
                    session.countedLineCount(),
                    session.getLines().size(),
                    session.varianceLineCount());
            pw.println();
            pw.println("Product,System Quantity,Physical Quantity,Variance");

            for (StockTakeLine line : session.getLines()) {
                String physical = line.isCounted() ? plain(line.getPhysicalQuantity()) : "";
                String variance = line.isCounted()
                        ? (line.variance().signum() > 0 ? "+" : "") + plain(line.variance())
                        : "";
                // Only the product name is passed through csv; the quantity columns come from
                // plain and contain no commas.
                pw.printf("%s,%s,%s,%s%n",
                        csv(line.getProduct().getName()),
                        plain(line.getSystemQuantity()),
                        physical,
                        variance);
            }

            pw.println();
            pw.printf("Total products with variance,%d%n", session.varianceLineCount());
            pw.close();

            FileOpener.open(file);

        } catch (Exception e) {
            showError("Failed to export CSV: " + e.getMessage());
        }
    }

    private void exportPdf() {
        try {
            Files.createDirectories(STOCKTAKE_DIR);
        } catch (Exception ignored) { }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Stock Take as PDF");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF files (*.pdf)", "*.pdf"));
        fileChooser.setInitialFileName("stocktake_" + sessionId + ".pdf");
        fileChooser.setInitialDirectory(STOCKTAKE_DIR.toFile());

        File file = fileChooser.showSaveDialog(getDialogPane().getScene().getWindow());

        if (file == null) {
            return;
        }

        try {
            StockTakeSession session = stockTakeService.get(sessionId);
            String html = buildHtml(session);

            // The PDF is rendered into memory first, so a rendering failure reaches the catch
            // before the chosen file is opened for writing.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            // The HTML is passed with no base URI; the document uses only inline styles and no
            // external resources.
            builder.withHtmlContent(html, null);
            builder.toStream(buffer);
            builder.run();

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(buffer.toByteArray());
            }

            // Runs only after the file stream has been closed by the try-with-resources block.
            FileOpener.open(file);

        } catch (Exception e) {
            showError("Failed to export PDF: " + e.getMessage());
        }
    }

    /**
     * Each line becomes a table row with the same physical and variance text as the CSV export.
     * Names and quantities pass through escape, while status and counts are inserted as they are.
     */
    private String buildHtml(StockTakeSession session) {
        String businessName = "Stock Take Report";
        StringBuilder rowsHtml = new StringBuilder();

        for (StockTakeLine line : session.getLines()) {
            String physical = line.isCounted() ? plain(line.getPhysicalQuantity()) : "";
            String variance = line.isCounted()
                    ? (line.variance().signum() > 0 ? "+" : "") + plain(line.variance())
                    : "";

            rowsHtml.append("<tr>")
                    .append("<td>").append(escape(line.getProduct().getName())).append("</td>")
                    .append("<td class='num'>").append(escape(plain(line.getSystemQuantity()))).append("</td>")
                    .append("<td class='num'>").append(escape(physical)).append("</td>")
                    .append("<td class='num'>").append(escape(variance)).append("</td>")
                    .append("</tr>");
        }

        return "<html><head><meta charset='UTF-8'/>" +
                "<style>" +
                "body { font-family: Helvetica, Arial, sans-serif; font-size: 12px; color: #1E2B3C; }" +
                "h1 { font-size: 18px; margin-bottom: 4px; }" +
                ".muted { color: #6B7688; font-size: 11px; }" +
                ".header { margin-bottom: 16px; }" +
                "table { width: 100%; border-collapse: collapse; margin-top: 12px; }" +
                "th, td { padding: 6px 8px; border-bottom: 1px solid #E3E7ED; text-align: left; }" +
                "th { background-color: #F4F6F9; font-size: 11px; text-transform: uppercase; }" +
                ".num { text-align: right; }" +
                ".footer { margin-top: 30px; font-size: 10px; color: #6B7688; text-align: center; }" +
                "</style></head><body>" +
                "<div class='header'>" +
                "<h1>" + escape(businessName) + "</h1>" +
                "<div class='muted'>Session: " + escape(session.getSessionNumber()) + " &#183; Started: " +
                session.getStartedAt().format(DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm")) +
                " &#183; Status: " + session.getStatus() + " &#183; Counted: " + session.countedLineCount() + "/" + session.getLines().size() +
                "</div></div>" +
                "<table><thead><tr>" +
                "<th>Product</th>" +
                "<th class='num'>System Qty</th>" +
                "<th class='num'>Physical Qty</th>" +
                "<th class='num'>Variance</th>" +
                "</tr></thead><tbody>" +
                rowsHtml +
                "</tbody></table>" +
                "<div class='footer'>Generated " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm")) + "</div>" +
                "</body></html>";
    }

    /**
     * The ampersand is replaced first so that the entities added for the angle brackets are not
     * escaped a second time; null becomes an empty string.
     */
    private String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Quotes a CSV field when it contains separators, quotes or line breaks. */
    private static String csv(String value) {
        // Null, or text with no comma, quote, CR or LF, is returned unchanged. Otherwise inner
        // quotes are doubled and the value is wrapped in quotes, so Bolts, M8 becomes "Bolts, M8".
        if (value == null || !(value.contains(",") || value.contains("\"")
                || value.contains("\n") || value.contains("\r"))) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private void showError(String message) {
        // Blocks until the user dismisses it.
        Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
        alert.showAndWait();
    }

    /**
     * stripTrailingZeros drops trailing zeros and toPlainString avoids exponent notation: 12.500
     * gives 12.5, and 100, which strips to 1E+2, still prints as 100.
     */
    private static String plain(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
