/*
 * Builds a dashboard pane with six quotation counts and rates, a status-filterable table of every
 * quotation, and a side list of open quotations whose expiry falls within the next week. refresh
 * is the single load path. It calls QuotationService.expireOverdue, fetches all quotations once
 * into allQuotations, and then rebuilds the KPI labels, the table and the expiry list from that
 * cached list. Changing the status filter only re-filters the cache, so nothing is fetched again
 * until refresh runs from the constructor, the Refresh button or an outside caller.
 */
package com.ixrelio.quotation.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.quotation.Quotation;
import com.ixrelio.quotation.QuotationService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Analytics view for quotations — shows performance metrics and quotations nearing expiry.
 */
public class QuotationAnalyticsView extends BorderPane {

    /**
     * Gives day, abbreviated month and four-digit year for the table dates and expiry rows; no
     * locale is passed, so month text follows the default locale.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy");
    /**
     * Statuses treated as finished by the expiry panel: a quotation in one of these is left out of
     * the nearing-expiry list even when its expiry date is close.
     */
    private static final Set<Quotation.Status> RESOLVED_STATUSES = EnumSet.of(
            Quotation.Status.ACCEPTED, Quotation.Status.CONVERTED, Quotation.Status.REJECTED,
            Quotation.Status.CANCELLED);

    /**
     * Looked up from the Spring context while the view is being constructed, so the context must
     * already be available before this pane is created.
     */
    private final QuotationService quotationService = SpringContextHolder.getBean(QuotationService.class);

    /**
     * Apart from the extra "ALL" entry, its items must match Quotation.Status constant names
     * exactly, because applyFilter turns the selection into a status with valueOf.
     */
    private final ComboBox<String> statusFilterBox = new ComboBox<>();
    private final TableView<Quotation> tableView = new TableView<>();

    /**
     * Rebuilt from scratch on every refresh; it holds either one row per nearing-expiry quotation
     * or a single placeholder label.
     */
    private final VBox nearingExpiryList = new VBox(8);
    private final Label nearingExpiryCountLabel = new Label();

    // KPI labels that get refreshed
    private final Label totalValue = new Label();
    private final Label acceptedValue = new Label();
    private final Label convertedValue = new Label();
    private final Label rejectedValue = new Label();
    private final Label conversionRateValue = new Label();
    private final Label convertedRevenueValue = new Label();

    /** All quotations loaded in the last refresh — cached so we don't re-fetch on filter changes. */
    private List<Quotation> allQuotations = List.of();

    /**
     * The panels are built before refresh runs, because refresh writes into the labels, table and
     * expiry list that the builders place in the layout.
     */
    public QuotationAnalyticsView() {
        setPadding(new Insets(24));
        setTop(buildHeader());

        HBox center = new HBox(20, buildTablePanel(), buildNearingExpiryPanel());
        // Only child 0, the table panel, grows sideways, so extra width goes to the table while
        // the expiry panel keeps its preferred 320 px.
        HBox.setHgrow(center.getChildren().get(0), Priority.ALWAYS);
        setCenter(center);
        BorderPane.setMargin(center, new Insets(16, 0, 0, 0));

        refresh();
    }

    // =========================================================================
    // Header: title + refresh button + KPI cards
    // =========================================================================

    private VBox buildHeader() {
        Label title = new Label("Quotation Analytics");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        Button refreshButton = new Button("Refresh", new FontIcon(Feather.REFRESH_CW));
        refreshButton.setStyle(UiTheme.secondaryButtonStyle());
        refreshButton.setOnAction(e -> refresh());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox titleRow = new HBox(title, spacer, refreshButton);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        FlowPane kpiRow = buildKpiRow();

        return new VBox(16, titleRow, kpiRow);
    }

    /**
     * The value labels are fields rather than locals, so refreshKpis can change their text later
     * without rebuilding the cards. The FlowPane wraps the six cards onto more rows when the view
     * is narrower than their combined width.
     */
    private FlowPane buildKpiRow() {
        totalValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        acceptedValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        convertedValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        rejectedValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        conversionRateValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        convertedRevenueValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));

        FlowPane row = new FlowPane();
        row.setHgap(16);
        row.setVgap(16);
        row.getChildren().addAll(
                kpiCard("Total Quotations", totalValue, Feather.FILE_TEXT, UiTheme.COLOR_ACCENT),
                kpiCard("Accepted", acceptedValue, Feather.CHECK, "#27AE60"),
                kpiCard("Converted to Sale", convertedValue, Feather.SHOPPING_CART, "#27AE60"),
                kpiCard("Rejected", rejectedValue, Feather.X_CIRCLE, "#EB5757"),
                kpiCard("Conversion Rate", conversionRateValue, Feather.TRENDING_UP, UiTheme.COLOR_ACCENT),
                kpiCard("Revenue from Converted", convertedRevenueValue, Feather.DOLLAR_SIGN, "#27AE60")
        );
        return row;
    }

    private VBox kpiCard(String label, Label valueLabel, Feather icon, String accentColor) {
        FontIcon fontIcon = new FontIcon(icon);
        fontIcon.setIconSize(18);
        fontIcon.setIconColor(Color.web(accentColor));

        StackPane iconBox = new StackPane(fontIcon);
        iconBox.setPrefSize(32, 32);
        // Appending "22" to a six-digit hex colour adds a CSS alpha byte, so "#27AE60" becomes
        // "#27AE6022". That is a faint tint of the icon colour, since 0x22 is 34 of 255, about 13%
        // opacity.
        iconBox.setStyle("-fx-background-color: " + accentColor + "22; -fx-background-radius: 8;");

        Label captionLabel = new Label(label);
        captionLabel.setFont(Font.font("Segoe UI", 12));
        captionLabel.setTextFill(Color.web("#6B7688"));

        HBox top = new HBox(10, iconBox, captionLabel);
        top.setAlignment(Pos.CENTER_LEFT);

        // The card holds the same valueLabel instance that was passed in, so later setText calls
        // on that field show up here.
        VBox card = new VBox(8, top, valueLabel);
        card.setPadding(new Insets(14));
        card.setPrefWidth(190);
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    // =========================================================================
    // Left panel: full quotation list with status filter
    // =========================================================================

    private VBox buildTablePanel() {
        Label title = new Label("All Quotations");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 16));
        title.setTextFill(Color.web("#1E2B3C"));

        statusFilterBox.setItems(FXCollections.observableArrayList(
                "ALL", "DRAFT", "SENT", "ACCEPTED", "REJECTED", "EXPIRED", "CONVERTED", "CANCELLED"));
        // The value is set before the listener is attached, so this first value does not trigger
        // applyFilter while the table is still unbuilt.
        statusFilterBox.setValue("ALL");
        statusFilterBox.setPrefWidth(160);
        // Any later change only re-filters the cached list; no service call is made.
        statusFilterBox.valueProperty().addListener((obs, old, val) -> applyFilter());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(10, mutedLabel("Status"), statusFilterBox, spacer);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        buildTable();

        VBox box = new VBox(12, title, toolbar, tableView);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        return box;
    }

    private void buildTable() {
        TableColumn<Quotation, String> numberCol = new TableColumn<>("Quotation #");
        // Each cell value is wrapped in a new property when the cell updates, so edits to a
        // Quotation object do not appear until the table's items are replaced.
        numberCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getQuotationNumber()));
        numberCol.setPrefWidth(140);

        TableColumn<Quotation, String> customerCol = new TableColumn<>("Customer");
        // A missing customer shows "-" instead of failing on getName.
        customerCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getCustomer() != null ? c.getValue().getCustomer().getName() : "-"));
        customerCol.setPrefWidth(170);

        TableColumn<Quotation, String> dateCol = new TableColumn<>("Date");
        // Null dates render as "-" rather than being formatted.
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getQuotationDate() != null ? c.getValue().getQuotationDate().format(DATE_FORMAT) : "-"));
        dateCol.setPrefWidth(120);

        TableColumn<Quotation, String> expiryCol = new TableColumn<>("Expiry");
        expiryCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getExpiryDate() != null ? c.getValue().getExpiryDate().format(DATE_FORMAT) : "-"));
        expiryCol.setPrefWidth(120);

        TableColumn<Quotation, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getStatus().toString()));
        // The custom cell turns the status text back into an enum to pick its colour through
        // statusColor; empty rows get no text.
        statusCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);
                if (empty || status == null) {
                    setText(null);
                } else {
                    setText(status);
                    // valueOf depends on the text produced by getStatus().toString() in this
                    // column's value factory.
                    setTextFill(statusColor(Quotation.Status.valueOf(status)));
                }
            }
        });

        TableColumn<Quotation, String> totalCol = new TableColumn<>("Total");
        // formatMoney shows a null total as "UGX 0".
        totalCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getTotal())));

        tableView.getColumns().addAll(List.of(numberCol, customerCol, dateCol, expiryCol, statusCol, totalCol));
        // Columns are resized to fill exactly the table's width, so the preferred widths above are
        // starting sizes rather than fixed ones.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No quotations match this filter."));
        tableView.setPrefHeight(420);
    }

    /**
     * The switch names every Status constant and has no default, so adding a constant to
     * Quotation.Status makes this switch expression fail to compile until a case is added.
     */
    private Color statusColor(Quotation.Status status) {
        return switch (status) {
            case DRAFT     -> Color.web("#6B7688");
            case SENT      -> Color.web(UiTheme.COLOR_ACCENT);
            case ACCEPTED, CONVERTED -> Color.web("#27AE60");
            case REJECTED, CANCELLED -> Color.web("#EB5757");
            case EXPIRED   -> Color.web("#E2A03F");
        };
    }

    // =========================================================================
    // Right panel: nearing expiry (next 7 days, still open)
    // =========================================================================

    private VBox buildNearingExpiryPanel() {
        Label title = new Label("Nearing Expiry (7 days)");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
        title.setTextFill(Color.web("#1E2B3C"));

        nearingExpiryCountLabel.setFont(Font.font("Segoe UI", 12));
        nearingExpiryCountLabel.setTextFill(Color.web("#6B7688"));

        // Fit-to-width makes rows take the panel's width, so the list only scrolls vertically when
        // many quotations are close to expiry.
        ScrollPane scroll = new ScrollPane(nearingExpiryList);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent;");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        VBox panel = new VBox(10, title, nearingExpiryCountLabel, scroll);
        panel.setPadding(new Insets(16));
        panel.setStyle(UiTheme.cardStyle());
        panel.setPrefWidth(320);
        panel.setMinWidth(280);
        return panel;
    }

    /**
     * Called only for quotations that passed the expiry filter in refreshNearingExpiry, which
     * guarantees a non-null expiry date for the format call below.
     */
    private VBox nearingExpiryRow(Quotation q) {
        FontIcon icon = new FontIcon(Feather.CLOCK);
        icon.setIconColor(Color.web("#E2A03F"));
        icon.setIconSize(13);

        Label number = new Label(q.getQuotationNumber());
        number.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 12));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label expiry = new Label(q.getExpiryDate().format(DATE_FORMAT));
        expiry.setFont(Font.font("Segoe UI", 11));
        expiry.setTextFill(Color.web("#E2A03F"));

        HBox topRow = new HBox(6, icon, number, spacer, expiry);
        topRow.setAlignment(Pos.CENTER_LEFT);

        // Customer name, or "-" when there is none, and the formatted total share one line,
        // separated by a middle dot.
        Label customerAndTotal = new Label(
                (q.getCustomer() != null ? q.getCustomer().getName() : "-")
                        + "  ·  " + formatMoney(q.getTotal()));
        customerAndTotal.setFont(Font.font("Segoe UI", 11));
        customerAndTotal.setTextFill(Color.web("#6B7688"));

        VBox box = new VBox(2, topRow, customerAndTotal);
        box.setPadding(new Insets(0, 0, 8, 0));
        return box;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setTextFill(Color.web("#6B7688"));
        l.setFont(Font.font("Segoe UI", 12));
        return l;
    }

    // =========================================================================
    // Data loading & derived metrics
    // =========================================================================

    public void refresh() {
        // Runs before findAll, so any status changes it makes are already in the list that feeds
        // the KPIs, table and expiry panel.
        quotationService.expireOverdue();
        // Replaced as a whole on each refresh. The three steps below all read this field, so it
        // must be assigned first.
        allQuotations = quotationService.findAll();

        refreshKpis();
        applyFilter();
        refreshNearingExpiry();
    }

    private void refreshKpis() {
        long total = allQuotations.size();
        long accepted = countByStatus(Quotation.Status.ACCEPTED);
        long converted = countByStatus(Quotation.Status.CONVERTED);
        long rejected = countByStatus(Quotation.Status.REJECTED);

        // Counts accepted plus converted as successes and gives a percentage to one decimal place,
        // rounding half up. For example, 3 accepted and 2 converted out of 12 gives 500 / 12 =
        // 41.66…, shown as 41.7. The zero check avoids dividing by zero, and an empty list shows
        // "0%".
        BigDecimal conversionRate = total == 0 ? BigDecimal.ZERO :
                BigDecimal.valueOf(accepted + converted)
                        .multiply(BigDecimal.valueOf(100))
                        .divide(BigDecimal.valueOf(total), 1, RoundingMode.HALF_UP);

        // Sums the totals of CONVERTED quotations only, starting from zero, so an empty list gives
        // 0.
        BigDecimal convertedRevenue = allQuotations.stream()
                .filter(q -> q.getStatus() == Quotation.Status.CONVERTED)
                .map(Quotation::getTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        totalValue.setText(String.valueOf(total));
        acceptedValue.setText(String.valueOf(accepted));
        convertedValue.setText(String.valueOf(converted));
        rejectedValue.setText(String.valueOf(rejected));
        // BigDecimal keeps the one-decimal scale of the division in its text, e.g. "41.7%".
        conversionRateValue.setText(conversionRate + "%");
        convertedRevenueValue.setText(formatMoney(convertedRevenue));
    }

    /**
     * Each call streams the whole cached list, so refreshKpis walks it once per counted status.
     */
    private long countByStatus(Quotation.Status status) {
        return allQuotations.stream().filter(q -> q.getStatus() == status).count();
    }

    /**
     * A null value or "ALL" shows every cached quotation. Any other selection is converted with
     * Status.valueOf and compared by identity.
     */
    private void applyFilter() {
        String filter = statusFilterBox.getValue();
        List<Quotation> filtered = (filter == null || filter.equals("ALL"))
                ? allQuotations
                : allQuotations.stream().filter(q -> q.getStatus() == Quotation.Status.valueOf(filter)).toList();
        // Copied into a new observable list each time, so sorting inside the table never reorders
        // the cached list.
        tableView.setItems(FXCollections.observableArrayList(filtered));
    }

    private void refreshNearingExpiry() {
        // The window is inclusive at both ends. With today as day 0, expiries on day 0 through day
        // 7 pass, which is eight calendar dates; yesterday and day 8 are dropped.
        LocalDate today = LocalDate.now();
        LocalDate horizon = today.plusDays(7);

        // Quotations with a null expiry date are filtered out before the sort, so the comparator
        // never receives a null date. Quotations with equal dates keep list order, because sorting
        // an ordered stream is stable.
        List<Quotation> nearingExpiry = allQuotations.stream()
                .filter(q -> !RESOLVED_STATUSES.contains(q.getStatus()))
                .filter(q -> q.getExpiryDate() != null
                        && !q.getExpiryDate().isBefore(today)
                        && !q.getExpiryDate().isAfter(horizon))
                .sorted((a, b) -> a.getExpiryDate().compareTo(b.getExpiryDate()))
                .toList();

        // Cleared first, so repeated refreshes replace the rows instead of appending to them.
        nearingExpiryList.getChildren().clear();
        if (nearingExpiry.isEmpty()) {
            Label empty = new Label("Nothing expiring in the next 7 days.");
            empty.setFont(Font.font("Segoe UI", 12));
            empty.setTextFill(Color.web("#6B7688"));
            empty.setWrapText(true);
            nearingExpiryList.getChildren().add(empty);
        } else {
            for (Quotation q : nearingExpiry) {
                nearingExpiryList.getChildren().add(nearingExpiryRow(q));
            }
        }

        // When nothing matches, this reads "0 quotation(s) need follow-up" beside the placeholder
        // text.
        nearingExpiryCountLabel.setText(nearingExpiry.size() + " quotation(s) need follow-up");
    }

    /**
     * Prints whole units with default-locale grouping and no decimals. Formatter rounds a
     * BigDecimal half up, so 1234567.5 becomes "UGX 1,234,568"; a null amount gives "UGX 0".
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
