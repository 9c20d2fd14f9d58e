/*
 * Builds the service catalogue screen: a header with a title, a search box and a toolbar sits
 * above a table of ServiceOffering rows loaded from the ServiceCatalogService bean. Any change
 * that could alter the list funnels into refresh, which reloads the whole table from the catalogue
 * instead of patching single rows. These changes are typing in the search box, a saved form, or a
 * toggled status. The toolbar buttons, a row's context menu and a double-click all reach the same
 * openForm and toggleActive methods. priceSummary and money turn each offering's pricing fields
 * into the short text shown in the Price and Floor columns.
 */
package com.ixrelio.services.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.services.ParameterCombine;
import com.ixrelio.services.PricingModel;
import com.ixrelio.services.ServiceCatalogService;
import com.ixrelio.services.ServiceOffering;
import com.ixrelio.services.ServiceRate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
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
 * The service catalogue screen — lists everything offered, and lets staff add,
 * edit or disable entries.
 */
public class ServiceView extends BorderPane {

    /**
     * Looked up from the Spring context as the view is constructed, so the context must already be
     * running before any ServiceView is created.
     */
    private final ServiceCatalogService catalog =
            SpringContextHolder.getBean(ServiceCatalogService.class);

    private final TableView<ServiceOffering> tableView = new TableView<>();
    private final TextField searchField = new TextField();
    private final Button editButton = new Button("Edit", new FontIcon(Feather.EDIT));
    private final Button toggleButton = new Button("Toggle Active", new FontIcon(Feather.TOGGLE_LEFT));

    /**
     * The header is built first so its listener and bindings are in place. refresh runs last,
     * while the search box is still empty, so the first load lists every offering through findAll.
     */
    public ServiceView() {
        setTop(buildHeader());
        buildTable();
        setCenter(tableView);
        refresh();
    }

    // ── UI construction ──────────────────────────────────────────────────────

    private VBox buildHeader() {
        Label title = new Label("Services");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        searchField.setPromptText("Search by name, code or category...");
        searchField.setPrefWidth(300);
        // Every keystroke triggers a fresh catalogue query and replaces the table contents.
        searchField.textProperty().addListener((obs, old, val) -> refresh());

        editButton.setStyle(UiTheme.secondaryButtonStyle());
        // The binding below keeps this button disabled while nothing is selected, so selected()
        // returns a row when the action can fire.
        editButton.setOnAction(e -> openForm(selected()));
        editButton.disableProperty().bind(
                Bindings.isNull(tableView.getSelectionModel().selectedItemProperty()));

        toggleButton.setStyle(UiTheme.secondaryButtonStyle());
        toggleButton.setOnAction(e -> toggleActive(selected()));
        toggleButton.disableProperty().bind(
                Bindings.isNull(tableView.getSelectionModel().selectedItemProperty()));

        // Opens the form with no existing offering, unlike the edit paths, which pass the chosen
        // row.
        Button addButton = new Button("Add Service", new FontIcon(Feather.TOOL));
        addButton.setStyle(UiTheme.primaryButtonStyle());
        addButton.setOnAction(e -> openForm(null));

        // The growing spacer pushes Add Service to the right edge while Edit and Toggle stay on
        // the left.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(10, editButton, toggleButton, spacer, addButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        VBox header = new VBox(12, title, searchField, toolbar);
        header.setPadding(new Insets(24, 24, 20, 24));
        return header;
    }

    private void buildTable() {
        TableColumn<ServiceOffering, String> codeCol = new TableColumn<>("Code");
        codeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getCode()));

        TableColumn<ServiceOffering, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
        nameCol.setPrefWidth(220);

        TableColumn<ServiceOffering, String> catCol = new TableColumn<>("Category");
        // A missing category shows as "-" rather than an empty cell.
        catCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getCategory() != null ? c.getValue().getCategory() : "-"));

        TableColumn<ServiceOffering, String> modelCol = new TableColumn<>("Pricing");
        modelCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getPricingModel().label()));

        TableColumn<ServiceOffering, String> priceCol = new TableColumn<>("Price");
        // The text comes from priceSummary, so every pricing model shares one column.
        priceCol.setCellValueFactory(c -> new SimpleStringProperty(priceSummary(c.getValue())));
        priceCol.setPrefWidth(240);

        TableColumn<ServiceOffering, String> floorCol = new TableColumn<>("Floor");
        // Only a strictly positive floor price is shown. Zero or a negative value displays "-".
        floorCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getFloorPrice().signum() > 0
                        ? money(c.getValue().getFloorPrice()) : "-"));

        TableColumn<ServiceOffering, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().isActive() ? "Active" : "Disabled"));

        tableView.getColumns().addAll(List.of(
                codeCol, nameCol, catCol, modelCol, priceCol, floorCol, statusCol));
        // Columns share the table width, so preferred widths act as proportions rather than fixed
        // sizes.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No services yet — click \"Add Service\" to create one."));

        // Each row gets its own context menu. Its actions read row.getItem() when clicked, so a
        // reused row acts on whichever offering it currently shows.
        tableView.setRowFactory(tv -> {
            TableRow<ServiceOffering> row = new TableRow<>();
            ContextMenu menu = new ContextMenu();
            MenuItem edit = new MenuItem("Edit", new FontIcon(Feather.EDIT));
            edit.setOnAction(e -> openForm(row.getItem()));
            MenuItem toggle = new MenuItem("Toggle Active", new FontIcon(Feather.TOGGLE_LEFT));
            toggle.setOnAction(e -> toggleActive(row.getItem()));
            menu.getItems().addAll(edit, new SeparatorMenuItem(), toggle);
            // Empty filler rows below the data get no menu, so the menu actions never run against
            // a missing item.
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(menu));
            row.setOnMouseClicked(e -> {
                // Only a primary-button double-click on a row holding an item opens the form.
                // Right-clicks and single clicks are ignored here.
                if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && !row.isEmpty()) {
                    openForm(row.getItem());
                }
            });
            return row;
        });
    }

    // ── Actions ──────────────────────────────────────────────────────────────

    private void refresh() {
        // A null or blank search term lists everything. Otherwise the trimmed term goes to search,
        // so "  wash " is sent as "wash".
        String term = searchField.getText();
        List<ServiceOffering> results = (term == null || term.isBlank())
                ? catalog.findAll() : catalog.search(term.trim());
        // The table gets a new observable list each time rather than an updated copy of the old
        // one.
        tableView.setItems(FXCollections.observableArrayList(results));
    }

    private ServiceOffering selected() {
        return tableView.getSelectionModel().getSelectedItem();
    }

    private void openForm(ServiceOffering existing) {
        // The table is reloaded only when the dialog returns a result. Closing it without one
        // leaves the rows as they were.
        new ServiceFormDialog(existing).showAndWait().ifPresent(saved -> refresh());
    }

    /**
     * Flips the flag based on the state of the object as last loaded, then reloads so the Status
     * column shows the stored value.
     */
    private void toggleActive(ServiceOffering service) {
        if (service == null) return;
        catalog.setActive(service.getId(), !service.isActive());
        refresh();
    }

    // ── Formatting helpers ───────────────────────────────────────────────────

    /** Short, table-friendly description of a service's pricing. */
    static String priceSummary(ServiceOffering s) {
        // The set-up suffix is used only when the base price is positive. FIXED shows the base
        // price itself and never adds the suffix. For example, PER_UNIT with unit price 5000,
        // label "kg" and base 20000 gives "UGX 5,000 / kg + UGX 20,000 set-up".
        PricingModel model = s.getPricingModel();
        String base = s.getBasePrice().signum() > 0
                ? " + " + money(s.getBasePrice()) + " set-up" : "";
        switch (model) {
            case FIXED:
                return money(s.getBasePrice());
            case PER_UNIT:
                return money(s.getUnitPrice()) + " / "
                        + (s.getUnitLabel() == null ? "unit" : s.getUnitLabel()) + base;
            case TIME_BASED: {
                // List rates from the shortest time unit to the longest.
                List<ServiceRate> rates = new ArrayList<>(s.getRates());
                rates.sort(Comparator.comparingLong(rate -> rate.getUnit().getMinutes()));
                // With no rates the text is "(no rates)", and no set-up suffix is added.
                if (rates.isEmpty()) {
                    return "(no rates)";
                }
                StringBuilder sb = new StringBuilder();
                for (ServiceRate r : rates) {
                    // A comma goes only between entries. Two rates of 10000 and 60000 with unit
                    // labels Hour and Day read "UGX 10,000 / hour, UGX 60,000 / day".
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(money(r.getRate()))
                            .append(" / ").append(r.getUnit().label().toLowerCase());
                }
                return sb + base;
            }
            case MULTI_PARAMETER:
                // MULTIPLY shows the unit price followed by "x parameters". Any other combine mode
                // shows just "by parameters".
                return (s.getParameterCombine() == ParameterCombine.MULTIPLY
                        ? money(s.getUnitPrice()) + " x parameters" : "by parameters") + base;
            case COST_PLUS:
                // stripTrailingZeros plus toPlainString drops padding without switching to
                // exponent form, so 15.50 shows as "15.5" and 20.00 as "20".
                return "Cost + " + s.getCostPlusMarkupPercent().stripTrailingZeros().toPlainString()
                        + "%" + base;
            default:
                // Any pricing model not handled above shows "-".
                return "-";
        }
    }

    private static String money(BigDecimal amount) {
        // A null amount displays as zero instead of failing.
        if (amount == null) return "UGX 0";
        // Rounds to whole units with grouping separators from the default locale. For example,
        // 1234567.6 formats as "UGX 1,234,568".
        return "UGX " + String.format("%,.0f", amount);
    }
}
