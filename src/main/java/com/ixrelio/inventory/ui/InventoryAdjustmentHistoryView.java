/*
 * Shows a searchable, filterable table of recorded inventory adjustments loaded from
 * InventoryAdjustmentService. The constructor builds a header with a search box and a reason
 * filter, defines the table columns, then loads data once. After that, search edits, reason
 * changes, the clear button and the refresh button all lead to refresh. refresh re-queries the
 * service with the current filter values and replaces both the table items and the count label.
 * Cell text is derived from each adjustment as rows render, with fallbacks for missing quantities,
 * notes and users.
 */
package com.ixrelio.inventory.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.inventory.AdjustmentReason;
import com.ixrelio.inventory.InventoryAdjustment;
import com.ixrelio.inventory.InventoryAdjustmentService;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.hibernate.LazyInitializationException;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class InventoryAdjustmentHistoryView extends BorderPane {

    /**
     * Shared by all instances; it renders a two-digit day, the month abbreviation in the default
     * locale, a four-digit year and 24-hour time.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");

    /**
     * Fetched once per view instance during field initialisation, which runs before the
     * constructor body.
     */
    private final InventoryAdjustmentService adjustmentService =
            SpringContextHolder.getBean(InventoryAdjustmentService.class);

    /**
     * Read by refresh on every call, together with reasonFilter; listeners registered in
     * buildHeader make edits to either one call refresh.
     */
    private final TextField searchField = new TextField();
    private final ComboBox<AdjustmentReason> reasonFilter = new ComboBox<>();
    private final TableView<InventoryAdjustment> tableView = new TableView<>();
    /**
     * Rewritten by refresh with the number of rows returned.
     */
    private final Label summaryLabel = new Label();

    public InventoryAdjustmentHistoryView() {
        setPadding(new Insets(24));
        setTop(buildHeader());
        buildTable();
        setCenter(tableView);
        BorderPane.setMargin(tableView, new Insets(16, 0, 0, 0));
        // Runs last because it reads the search and reason controls and writes the summary label.
        // The first load therefore uses an empty search term and no reason selected.
        refresh();
    }

    private VBox buildHeader() {
        Label title = new Label("Inventory Adjustment History");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        summaryLabel.setFont(Font.font("Segoe UI", 12));
        summaryLabel.setTextFill(Color.web("#6B7688"));

        searchField.setPromptText("Search by product name or code...");
        searchField.setPrefWidth(260);
        // Fires on every keystroke, so each character typed triggers a full service search.
        searchField.textProperty().addListener((obs, old, val) -> refresh());

        reasonFilter.setPromptText("All reasons");
        reasonFilter.setItems(FXCollections.observableArrayList(AdjustmentReason.values()));
        // When the value is null, either before any choice or after clearing, refresh passes null
        // as the reason and the prompt text shows.
        reasonFilter.valueProperty().addListener((obs, old, val) -> refresh());

        Button clearFilterButton = new Button("Clear reason filter");
        clearFilterButton.setStyle(UiTheme.secondaryButtonStyle());
        // Setting null fires the value listener above, so clearing also reloads the table.
        clearFilterButton.setOnAction(e -> reasonFilter.setValue(null));

        Button refreshButton = new Button();
        FontIcon refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(18);
        refreshButton.setGraphic(refreshIcon);
        refreshButton.setTooltip(new Tooltip("Refresh adjustment history"));
        refreshButton.setStyle("-fx-background-color: transparent; -fx-text-fill: "
                + UiTheme.COLOR_ACCENT + "; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());

        // Placed last so it absorbs spare width and keeps the controls packed at the left.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox toolbar = new HBox(10, searchField, reasonFilter, clearFilterButton, refreshButton, spacer);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        return new VBox(6, title, summaryLabel, toolbar);
    }

    private void buildTable() {
        TableColumn<InventoryAdjustment, String> numberCol = new TableColumn<>("Adjustment #");
        numberCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getAdjustmentNumber()));
        numberCol.setPrefWidth(150);

        TableColumn<InventoryAdjustment, String> dateCol = new TableColumn<>("Date");
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getAdjustmentDate().format(DATE_FORMAT)));
        dateCol.setPrefWidth(150);

        TableColumn<InventoryAdjustment, String> productCol = new TableColumn<>("Product");
        productCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getProduct().getName()));
        productCol.setPrefWidth(200);

        TableColumn<InventoryAdjustment, String> previousCol = new TableColumn<>("Previous");
        // plain shows a missing quantity as 0.
        previousCol.setCellValueFactory(c -> new SimpleStringProperty(
                plain(c.getValue().getPreviousQuantity())));

        TableColumn<InventoryAdjustment, String> deltaCol = new TableColumn<>("Change");
        // Only strictly positive changes get a leading plus; negatives already carry their minus.
        // For example, 5.00 shows as +5, -2.50 as -2.5 and zero as 0.
        deltaCol.setCellValueFactory(c -> new SimpleStringProperty(
                (c.getValue().getAdjustmentQuantity().signum() > 0 ? "+" : "")
                        + plain(c.getValue().getAdjustmentQuantity())));
        // Colours by the sign text built above: a leading plus is green, and anything else,
        // including zero, is red.
        deltaCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Cells are reused as the table scrolls, so empty rows must have their text
                // cleared.
                if (empty || value == null) {
                    setText(null);
                } else {
                    setText(value);
                    setTextFill(value.startsWith("+")
                            ? Color.web("#27AE60")
                            : Color.web("#EB5757"));
                }
            }
        });

        TableColumn<InventoryAdjustment, String> newQtyCol = new TableColumn<>("New Qty");
        newQtyCol.setCellValueFactory(c -> new SimpleStringProperty(
                plain(c.getValue().getNewQuantity())));

        TableColumn<InventoryAdjustment, String> reasonCol = new TableColumn<>("Reason");
        reasonCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getReason().label()));
        reasonCol.setPrefWidth(160);

        TableColumn<InventoryAdjustment, String> userCol = new TableColumn<>("Performed By");
        // Delegated so that a user record that cannot be loaded does not break row rendering.
        userCol.setCellValueFactory(c -> new SimpleStringProperty(getPerformedByName(c.getValue())));
        userCol.setPrefWidth(140);

        TableColumn<InventoryAdjustment, String> notesCol = new TableColumn<>("Notes");
        notesCol.setCellValueFactory(c -> new SimpleStringProperty(notesFor(c.getValue())));
        notesCol.setPrefWidth(220);

        TableColumn<InventoryAdjustment, String> sourceCol = new TableColumn<>("Source");
        sourceCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getSourceStockTakeSessionId() != null ? "Stock Take" : "Manual"));

        tableView.getColumns().addAll(List.of(
                numberCol, dateCol, productCol, previousCol, deltaCol, newQtyCol,
                reasonCol, userCol, notesCol, sourceCol
        ));
        // Preferred widths above are adjusted so that all columns fit the table width.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No inventory adjustments recorded yet."));
    }

    /**
     * Returns "-" when no user is recorded and otherwise the full name. If reading the user throws
     * LazyInitializationException, it returns "User #" plus the id, or "User #?" when the
     * reference is null.
     */
    private String getPerformedByName(InventoryAdjustment adjustment) {
        try {
            if (adjustment.getPerformedBy() == null) {
                return "-";
            }
            return adjustment.getPerformedBy().getFullName();
        } catch (LazyInitializationException e) {
            // User not loaded outside the session; fall back to showing the id
            return "User #" + (adjustment.getPerformedBy() != null
                    ? adjustment.getPerformedBy().getId()
                    : "?");
        }
    }

    /**
     * Sends the current search text and reason, leaving the other three criteria null, and swaps
     * in a fresh list each time. The label pluralises by count: 1 gives "1 adjustment", while 0
     * gives "0 adjustments".
     */
    public void refresh() {
        String term = searchField.getText();
        List<InventoryAdjustment> results = adjustmentService.search(
                term,
                reasonFilter.getValue(),
                null, null, null
        );
        tableView.setItems(FXCollections.observableArrayList(results));
        summaryLabel.setText(results.size() + " adjustment"
                + (results.size() == 1 ? "" : "s"));
    }

    /**
     * For OTHER with an explanation, shows the explanation followed by any non-blank notes. For
     * example, "Water damage" with notes "shelf B" gives "Water damage - shelf B", and blank notes
     * give just "Water damage". All other cases, including OTHER without an explanation, show the
     * notes or an empty string when they are null.
     */
    private String notesFor(InventoryAdjustment adj) {
        if (adj.getReason() == AdjustmentReason.OTHER
                && adj.getOtherReasonExplanation() != null) {
            return adj.getOtherReasonExplanation()
                    + (adj.getNotes() != null && !adj.getNotes().isBlank()
                    ? " - " + adj.getNotes() : "");
        }
        return adj.getNotes() != null ? adj.getNotes() : "";
    }

    /**
     * Strips trailing zeros without switching to scientific notation: 12.500 gives "12.5", 100.00
     * gives "100" rather than "1E+2", and null gives "0".
     */
    private static String plain(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
