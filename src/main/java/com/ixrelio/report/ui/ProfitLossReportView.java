/*
 * Shows a profit and loss statement for a date range picked with two date pickers or preset
 * buttons, and exports that statement as a PDF. Every range change goes through refresh, which
 * fetches a ProfitAndLossReport from ReportService, keeps it in currentReport and rebuilds the
 * statement card. setRange sets both pickers under the suppressRangeEvents flag, so a preset
 * causes one reload instead of one per picker. The export button reuses the stored report rather
 * than fetching again, so the PDF always matches what is on screen.
 */
package com.ixrelio.report.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.report.ProfitAndLossReport;
import com.ixrelio.report.ReportPdfService;
import com.ixrelio.report.ReportService;

import java.io.File;
import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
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

/**
 * Profit & Loss statement for a chosen date range, with presets (today, week,
 * month, year) and PDF export.
 */
public class ProfitLossReportView extends BorderPane {

    /**
     * Both services are looked up from the Spring context when the view is constructed, so the
     * context has to be running before this view is created.
     */
    private final ReportService reportService = SpringContextHolder.getBean(ReportService.class);
    private final ReportPdfService reportPdfService = SpringContextHolder.getBean(ReportPdfService.class);

    private final DatePicker fromPicker = new DatePicker();
    private final DatePicker toPicker = new DatePicker();
    private final VBox statementBox = new VBox();

    /**
     * Set only after a successful report load in refresh. It stays null until then, and exportPdf
     * checks for that.
     */
    private ProfitAndLossReport currentReport;
    /**
     * True only inside setRange, while it changes both pickers. refresh returns at once while it
     * is set.
     */
    private boolean suppressRangeEvents;

    public ProfitLossReportView() {
        setPadding(new Insets(24));
        setTop(buildHeader());

        statementBox.setSpacing(10);
        statementBox.setPadding(new Insets(24));
        statementBox.setStyle(UiTheme.cardStyle());
        statementBox.setMaxWidth(480);

        ScrollPane scroll = new ScrollPane(statementBox);
        scroll.setFitToWidth(false);
        scroll.setStyle("-fx-background-color: transparent;");
        setCenter(scroll);
        BorderPane.setMargin(scroll, new Insets(16, 0, 0, 0));

        // Runs last, after the statement card is set up, so the view opens with month-to-date
        // figures already loaded.
        setThisMonth();
    }

    private VBox buildHeader() {
        Label title = new Label("Profit & Loss");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        return new VBox(16, title, buildRangeRow());
    }

    private HBox buildRangeRow() {
        fromPicker.setPrefWidth(150);
        toPicker.setPrefWidth(150);
        // These listeners fire on every value change, including changes made by code in setRange
        // and by the swap in refresh, not only on user edits.
        fromPicker.valueProperty().addListener((obs, old, val) -> refresh());
        toPicker.valueProperty().addListener((obs, old, val) -> refresh());

        Button todayButton = presetButton("Today", this::setToday);
        Button weekButton = presetButton("This Week", this::setThisWeek);
        Button monthButton = presetButton("This Month", this::setThisMonth);
        Button yearButton = presetButton("This Year", this::setThisYear);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Button exportButton = new Button("Export PDF", new FontIcon(Feather.DOWNLOAD));
        exportButton.setStyle(UiTheme.primaryButtonStyle());
        exportButton.setOnAction(e -> exportPdf());

        HBox row = new HBox(10,
                mutedLabel("From"), fromPicker, mutedLabel("To"), toPicker,
                todayButton, weekButton, monthButton, yearButton,
                spacer, exportButton
        );
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private Button presetButton(String label, Runnable action) {
        Button button = new Button(label);
        button.setStyle(UiTheme.secondaryButtonStyle());
        button.setOnAction(e -> action.run());
        return button;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setTextFill(Color.web("#6B7688"));
        l.setFont(Font.font("Segoe UI", 12));
        return l;
    }

    private void setToday() {
        setRange(LocalDate.now(), LocalDate.now());
    }

    private void setThisWeek() {
        // java.time weeks run Monday to Sunday, so on a Sunday this reaches back six days to the
        // previous Monday.
        setRange(LocalDate.now().with(DayOfWeek.MONDAY), LocalDate.now());
    }

    private void setThisMonth() {
        setRange(LocalDate.now().withDayOfMonth(1), LocalDate.now());
    }

    private void setThisYear() {
        setRange(LocalDate.now().withDayOfYear(1), LocalDate.now());
    }

    private void setRange(LocalDate from, LocalDate to) {
        // Without the flag, each setValue would trigger its own refresh. If the old end date came
        // before the new start date, the first call alone would briefly create a reversed range
        // and set off the swap.
        suppressRangeEvents = true;
        fromPicker.setValue(from);
        toPicker.setValue(to);
        suppressRangeEvents = false;
        // One explicit reload happens after both dates are in place.
        refresh();
    }

    private void renderStatement(ProfitAndLossReport report) {
        // The card is rebuilt from scratch on every refresh, so rows never pile up across range
        // changes.
        statementBox.getChildren().clear();

        Label periodLabel = new Label(report.from() + " to " + report.to());
        periodLabel.setFont(Font.font("Segoe UI", 12));
        periodLabel.setTextFill(Color.web("#6B7688"));

        statementBox.getChildren().addAll(
                periodLabel,
                statementRow("Revenue", report.revenue(), false, "#1E2B3C"),
                statementRow("Cost of Goods Sold", report.costOfGoodsSold().negate(), false, "#EB5757"),
                new Separator(),
                statementRow("Gross Profit", report.grossProfit(), true,
                        report.grossProfit().signum() >= 0 ? "#27AE60" : "#EB5757"),
                marginLabel("Gross margin: " + report.grossMarginPercent() + "%"),
                statementRow("Expenses", report.totalExpenses().negate(), false, "#EB5757"),
                new Separator(),
                statementRow("Net Profit", report.netProfit(), true,
                        report.netProfit().signum() >= 0 ? "#27AE60" : "#EB5757"),
                marginLabel("Net margin: " + report.netMarginPercent() + "%")
        );
    }

    private HBox statementRow(String label, BigDecimal amount, boolean emphasized, String valueColor) {
        Label l = new Label(label);
        l.setFont(Font.font("Segoe UI", emphasized ? FontWeight.BOLD : FontWeight.NORMAL, emphasized ? 15 : 13));
        l.setTextFill(Color.web(emphasized ? "#1E2B3C" : "#6B7688"));

        Label value = new Label(formatMoney(amount));
        value.setFont(Font.font("Segoe UI", emphasized ? FontWeight.BOLD : FontWeight.SEMI_BOLD, emphasized ? 15 : 13));
        value.setTextFill(Color.web(valueColor));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The growing spacer pushes the amount to the right edge. The 420 minimum width keeps rows
        // aligned inside the card, which is capped at 480.
        HBox row = new HBox(l, spacer, value);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMinWidth(420);
        return row;
    }

    private Label marginLabel(String text) {
        Label l = new Label(text);
        l.setFont(Font.font("Segoe UI", 11));
        l.setTextFill(Color.web("#6B7688"));
        return l;
    }

    private void refresh() {
        // A picker whose text was cleared holds null. In that case nothing loads and the last
        // statement stays on screen.
        if (suppressRangeEvents || fromPicker.getValue() == null || toPicker.getValue() == null) {
            return;
        }
        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();
        if (from.isAfter(to)) {
            // Swapping fires the value listeners, which refresh with the corrected range.
            fromPicker.setValue(to);
            toPicker.setValue(from);
            return;
        }
        // The report is stored before rendering, so exportPdf always works from the range
        // currently shown.
        currentReport = reportService.profitAndLossReport(from, to);
        renderStatement(currentReport);
    }

    private void exportPdf() {
        // If no report has loaded yet, the button does nothing.
        if (currentReport == null) {
            return;
        }
        try {
            File pdf = reportPdfService.generateProfitAndLossPdf(currentReport);
            boolean opened = reportPdfService.openFile(pdf);
            // A false result means the file was still written but no viewer opened, so the saved
            // path is shown instead of an error.
            if (!opened) {
                Alert info = new Alert(Alert.AlertType.INFORMATION);
                info.setTitle("Report Saved");
                info.setHeaderText("Couldn't open a PDF viewer automatically");
                info.setContentText("The report was saved to:\n" + pdf.getAbsolutePath());
                info.showAndWait();
            }
        } catch (Exception e) {
            Alert error = new Alert(Alert.AlertType.ERROR);
            error.setTitle("Export Error");
            error.setHeaderText("Could not generate the report PDF");
            // Any failure during generation or opening ends up here, and the exception message is
            // shown as the dialog text.
            error.setContentText(e.getMessage());
            error.showAndWait();
        }
    }

    private static String formatMoney(BigDecimal amount) {
        if (amount == null) {
            // A missing amount is shown as zero rather than causing a failure.
            return "UGX 0";
        }
        // The amount is formatted from its absolute value so the minus can be placed before the
        // currency code. "%,.0f" rounds BigDecimal values half-up to whole units and groups the
        // digits, so -1234.5 becomes "-UGX 1,235" in an English locale.
        String formatted = String.format("%,.0f", amount.abs());
        return (amount.signum() < 0 ? "-UGX " : "UGX ") + formatted;
    }
}
