/*
 * Builds a modal editor for one service offering: a header form on the first tab plus four lists
 * of repeating rows (time rates, parameters, materials, staff) that are built only from Swing-free
 * JavaFX controls and held in memory. In edit mode the constructor reloads the full service,
 * builds every tab, then fills the fields and rows from it; a new service gets default values
 * instead. Each row object is kept twice, in a list for saving and as a node in its tab's box, and
 * its remove button takes it out of both. Pressing OK runs save() inside an event filter: it
 * parses every field and row, calls the catalog to create or update, and stores the outcome for
 * the result converter. Any exception leaves the dialog open with the message shown under the
 * tabs.
 */
package com.ixrelio.services.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.services.MarkupType;
import com.ixrelio.services.ParameterCombine;
import com.ixrelio.services.PricingModel;
import com.ixrelio.services.ServiceCatalogService;
import com.ixrelio.services.ServiceMaterial;
import com.ixrelio.services.ServiceOffering;
import com.ixrelio.services.ServiceParameter;
import com.ixrelio.services.ServiceStaffRequirement;
import com.ixrelio.services.TimeUnitType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Modal dialog to add / edit a {@link ServiceOffering}.
 *
 * <p>One view covers every pricing model. Rows (rates / parameters /
 * materials / staff) are added and removed instantly with no confirmation;
 * nothing is stored until the dialog is saved.
 */
public class ServiceFormDialog extends Dialog<ServiceOffering> {

    /**
     * Field initialisers run before the constructor body, so both beans are already looked up when
     * the constructor calls catalog at the reload and code-generation steps.
     */
    private final ServiceCatalogService catalog = SpringContextHolder.getBean(ServiceCatalogService.class);
    private final ProductService productService = SpringContextHolder.getBean(ProductService.class);

    /**
     * In edit mode this holds the copy reloaded with its child rows, not the object passed in;
     * populate() reads it and save() takes its id for the update call.
     */
    private final ServiceOffering existing;   // null = new
    private final boolean isEdit;
    /**
     * Set only when save() finishes without throwing; the result converter hands it back for OK,
     * and stays null if the user cancels.
     */
    private ServiceOffering savedResult;      // what save() produced
    /**
     * Filled by products() the first time any material row opens the picker, then reused by every
     * later pick while this dialog is open.
     */
    private List<Product> productCache;

    //Header fields
    private final TextField codeField = new TextField();
    private final TextField nameField = new TextField();
    private final TextField categoryField = new TextField();
    private final TextArea descriptionArea = new TextArea();
    private final ComboBox<PricingModel> modelBox = new ComboBox<>();
    private final TextField basePriceField = new TextField();
    private final TextField unitPriceField = new TextField();
    private final TextField unitLabelField = new TextField();
    private final ComboBox<ParameterCombine> combineBox = new ComboBox<>();
    private final TextField minChargeField = new TextField();
    private final TextField floorField = new TextField();
    private final TextField incrementField = new TextField();
    private final TextField defaultDurationField = new TextField();

    //----------layout-constants-----------
    private static final double DIALOG_W = 860;
    /**
     * Preferred size applied to the dialog pane in the constructor; material rows wrap at 740 so
     * they fit inside this width.
     */
    private static final double DIALOG_H = 680;

    //-------COSTING & FISCAL FIELDS--------------
    private final TextField markupField = new TextField();
    private final TextField overheadField = new TextField();
    private final TextField otherCostField = new TextField();
    private final TextField fiscalTaxField = new TextField();
    private final TextField fiscalCommodityField = new TextField();
    private final TextField fiscalUnitField = new TextField();
    private final TextArea notesArea = new TextArea();
    private final CheckBox activeCheck = new CheckBox("Active (can be sold)");

    /**
     * Text is rebuilt by updateModelHint() whenever the pricing model or the combine mode changes.
     */
    private final Label modelHint = new Label();

    //Recipe rows
    private final VBox rateRows = new VBox(6);

    private final VBox paramRows = new VBox(6);

    private final VBox materialRows = new VBox(6);

    private final VBox staffRows = new VBox(6);

    /**
     * Each list keeps the same order as its box's children, which is the order rows were added;
     * save() sends row requests in this order.
     */
    private final List<RateRow> rates = new ArrayList<>();
    private final List<ParamRow> params = new ArrayList<>();
    private final List<MaterialRow> materials = new ArrayList<>();
    private final List<StaffRow> staff = new ArrayList<>();

    private final Label errorLabel = new Label();

    /**
     * A null argument opens an empty form for a new service; any other value is used only for its
     * id.
     */
    public ServiceFormDialog(ServiceOffering existingHeader) {
        this.isEdit = existingHeader != null;
        // Load the service together with its rates, parameters, materials and staff
        this.existing = isEdit ? catalog.getWithDetails(existingHeader.getId()) : null;

        setTitle(isEdit ? "Edit Service" : "Add Service");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The form must be built before populate() or the defaults below, because
        // buildGeneralTab() registers the listeners that refresh the model hint when the combo
        // boxes get their values.
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(DIALOG_W);
        getDialogPane().setPrefHeight(DIALOG_H);

        // Style and wrapping for the message shown when save() throws; long messages wrap instead
        // of widening the dialog.
        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // New services start active, FIXED, ADD, increment 1 and all money fields at 0; default
        // duration stays blank, which save() treats as unset.
        if (isEdit) {
            populate();
        } else {
            activeCheck.setSelected(true);
            modelBox.setValue(PricingModel.FIXED);
            combineBox.setValue(ParameterCombine.ADD);
            // The suggested code is fetched once when the dialog opens; the user may still
            // overwrite it.
            codeField.setText(catalog.generateUniqueCode());
            incrementField.setText("1");
            for (TextField f : new TextField[]{basePriceField, unitPriceField,
                    minChargeField, floorField, markupField, overheadField, otherCostField}) {
                f.setText("0");
            }
        }
        // Called once more after the initial values are in place, so the hint also matches when a
        // loaded model leaves the combo box value unchanged.
        updateModelHint();

        // On OK this returns the result the event filter has just produced; the filter runs before
        // the dialog's own OK handling, which is why savedResult is already set here.
        setResultConverter(bt -> bt == ButtonType.OK ? savedResult : null);

        // Validate in a save filter so we stay open on a problem
        Button ok = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // Running save() in an event filter lets a failure consume the event, so the dialog does
        // not close and the user can correct the input.
        ok.addEventFilter(javafx.event.ActionEvent.ACTION, ev -> {
            try {
                save();
                // Clears any message left from an earlier failed attempt.
                errorLabel.setText("");
            } catch (Exception ex) {
                // Some exceptions carry no message, so the exception's own string is shown instead
                // of an empty label.
                errorLabel.setText(ex.getMessage() != null ? ex.getMessage() : ex.toString());
                ev.consume();
            }
        });
    }

    /**
     * Stacks the five tabs over the shared error label, so a save error is visible whichever tab
     * is open.
     */
    private VBox buildForm() {
        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getTabs().addAll(
                new Tab("General & Pricing", scroll(buildGeneralTab())),
                new Tab("Time rates", scroll(buildRatesTab())),
                new Tab("Parameters", scroll(buildParamsTab())),
                new Tab("Materials", scroll(buildMaterialsTab())),
                new Tab("Staff", scroll(buildStaffTab())));
        // Lets the tab pane take all spare height, keeping the error label at the bottom.
        VBox.setVgrow(tabs, Priority.ALWAYS);
        return new VBox(10, tabs, errorLabel);
    }

    /**
     * Wraps a tab body so long row lists scroll vertically; fit-to-width makes the content stretch
     * to the viewport width.
     */
    private ScrollPane scroll(Region content) {
        ScrollPane sp = new ScrollPane(content);
        sp.setFitToWidth(true);
        sp.setStyle("-fx-background-color: transparent;");
        return sp;
    }

    //General tab - header fields + pricing model selector
    private GridPane buildGeneralTab() {
        // Builds the header grid and registers the model and combine listeners; it must run only
        // once, which holds because buildForm() is called only from the constructor.
        modelBox.setItems(FXCollections.observableArrayList(PricingModel.values()));
        combineBox.setItems(FXCollections.observableArrayList(ParameterCombine.values()));
        modelBox.valueProperty().addListener((o, a, b) -> updateModelHint());
        combineBox.valueProperty().addListener((o, a, b) -> updateModelHint());

        descriptionArea.setPrefRowCount(2);
        notesArea.setPrefRowCount(2);
        modelHint.setWrapText(true);
        modelHint.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");
        codeField.setPromptText("e.g. SRV-0001");
        categoryField.setPromptText("e.g. Cleaning, Repairs, Consulting");
        unitLabelField.setPromptText("person, room, m2 ...");
        defaultDurationField.setPromptText("minutes (optional)");

        // Four columns: fixed 150-pixel label columns (0 and 2) and two growing field columns (1
        // and 3).
        GridPane g = new GridPane();
        g.setHgap(12);
        g.setVgap(8);
        g.setPadding(new Insets(14));
        ColumnConstraints c1 = new ColumnConstraints(150);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setHgrow(Priority.ALWAYS);
        c2.setFillWidth(true);
        ColumnConstraints c3 = new ColumnConstraints(150);
        ColumnConstraints c4 = new ColumnConstraints();
        c4.setHgrow(Priority.ALWAYS);
        c4.setFillWidth(true);
        g.getColumnConstraints().addAll(c1, c2, c3, c4);

        // The row counter advances with r++ on the last control of each grid row; section titles
        // and the hint span all four columns, text areas span columns 1 to 3.
        int r = 0;
        g.add(lbl("Name *"), 0, r);
        g.add(nameField, 1, r);
        g.add(lbl("Code *"), 2, r);
        g.add(codeField, 3, r++);
        g.add(lbl("Category"), 0, r);
        g.add(categoryField, 1, r);
        // The active check box sits in column 3 with column 2 left empty on this row.
        g.add(activeCheck, 3, r++);
        g.add(lbl("Description"), 0, r);
        g.add(descriptionArea, 1, r, 3, 1);
        r++;

        g.add(section("How the client is charged"), 0, r++, 4, 1);
        g.add(lbl("Pricing model *"), 0, r);
        g.add(modelBox, 1, r);
        g.add(lbl("Parameters combine"), 2, r);
        g.add(combineBox, 3, r++);
        g.add(modelHint, 0, r++, 4, 1);

        g.add(lbl("Base / set-up price"), 0, r);
        g.add(basePriceField, 1, r);
        g.add(lbl("Unit price"), 2, r);
        g.add(unitPriceField, 3, r++);
        g.add(lbl("Unit label"), 0, r);
        g.add(unitLabelField, 1, r);
        g.add(lbl("Cost-plus markup %"), 2, r);
        g.add(markupField, 3, r++);
        g.add(lbl("Billing increment (min)"), 0, r);
        g.add(incrementField, 1, r);
        g.add(lbl("Default duration (min)"), 2, r);
        g.add(defaultDurationField, 3, r++);
        g.add(lbl("Minimum charge"), 0, r);
        g.add(minChargeField, 1, r);
        g.add(lbl("Floor price (per unit)"), 2, r);
        g.add(floorField, 3, r++);

        g.add(section("What it costs us (other costs; materials and staff have their own tabs)"), 0, r++, 4, 1);
        g.add(lbl("Other cost per unit"), 0, r);
        g.add(otherCostField, 1, r);
        g.add(lbl("Overhead %"), 2, r);
        g.add(overheadField, 3, r++);

        g.add(section("Fiscal / e-invoicing (optional)"), 0, r++, 4, 1);
        g.add(lbl("Tax category"), 0, r);
        g.add(fiscalTaxField, 1, r);
        g.add(lbl("Commodity code"), 2, r);
        g.add(fiscalCommodityField, 3, r++);
        g.add(lbl("Unit code"), 0, r);
        g.add(fiscalUnitField, 1, r++);

        g.add(lbl("Notes"), 0, r);
        g.add(notesArea, 1, r, 3, 1);
        return g;
    }

    /**
     * Each add button calls its add method with null, which produces a blank row with that row
     * type's defaults.
     */
    private VBox buildRatesTab() {
        Button add = new Button("Add rate", new FontIcon(Feather.PLUS));
        add.setStyle(UiTheme.secondaryButtonStyle());
        add.setOnAction(e -> addRateRow(null, null));
        return tab("Used by time-based services. Add one row per unit you price in. "
                + "When a job spans several units the cheapest sensible mix is charged "
                + "(9 hours is never dearer than a day if a Day rate exists).", rateRows, add);
    }

    private VBox buildParamsTab() {
        Button add = new Button("Add parameter", new FontIcon(Feather.PLUS));
        add.setStyle(UiTheme.secondaryButtonStyle());
        add.setOnAction(e -> addParamRow(null));
        return tab("Used by multi-parameter services: named inputs the cashier fills in "
                + "(Hours, People, Rooms...). 'Rate' is used when parameters are added up; "
                + "when they are multiplied only the values and the Unit price matter.", paramRows, add);
    }

    private VBox buildMaterialsTab() {
        Button add = new Button("Add material", new FontIcon(Feather.PLUS));
        add.setStyle(UiTheme.secondaryButtonStyle());
        add.setOnAction(e -> addMaterialRow(null));
        return tab("Materials used per unit of quantity. Inventory products are taken from "
                + "stock at FIFO cost when the sale is made. Tick 'Charge client' to add the "
                + "material to the price (cost + markup, or the product's selling price); "
                + "leave it unticked to include it in the service price as a cost only.", materialRows, add);
    }

    private VBox buildStaffTab() {
        Button add = new Button("Add staff role", new FontIcon(Feather.PLUS));
        add.setStyle(UiTheme.secondaryButtonStyle());
        add.setOnAction(e -> addStaffRow(null));
        return tab("Labour the service needs, used to cost it. Tick 'Pay per job' only for "
                + "casual / per-job / commission pay: that cost reduces profit in Profit & Loss. "
                + "Salaried staff are already paid through payroll, so leave it unticked to "
                + "avoid counting their pay twice (it still counts in the service's true job profit).", staffRows, add);
    }

    /**
     * Help text, the row box and the add button are stacked, so new rows appear above the add
     * button as they are appended.
     */
    private VBox tab(String help, VBox rows, Button addButton) {
        Label l = new Label(help);
        l.setWrapText(true);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");
        VBox box = new VBox(10, l, rows, addButton);
        box.setPadding(new Insets(14));
        return box;
    }

    private javafx.scene.control.Label lbl(String text) {
        javafx.scene.control.Label l = new javafx.scene.control.Label(text);
        l.setStyle("-fx-text-fill: #6B7688;");
        return l;
    }

    private javafx.scene.control.Label section(String text) {
        javafx.scene.control.Label l = new javafx.scene.control.Label(text);
        l.setStyle("-fx-font-weight: bold; -fx-padding: 10 0 0 0;");
        return l;
    }

    /**
     * A switch expression over an enum without a default must cover every constant, so a new
     * PricingModel constant needs a case here before this compiles.
     */
    private void updateModelHint() {
        PricingModel m = modelBox.getValue();
        if (m == null) { modelHint.setText(""); return; }
        modelHint.setText(switch (m) {
            case FIXED -> "Price = Base price x quantity.";
            case TIME_BASED -> "Price = rate card charge for the duration (Time rates tab), "
                    + "rounded up to the billing increment, + set-up price.";
            case PER_UNIT -> "Price = Unit price x quantity (units, persons, rooms, m2 ...) "
                    + "+ set-up price once.";
            // Only the multi-parameter text depends on the combine box, which is why that box also
            // has a listener; a null combine value shows the sum formula.
            case MULTI_PARAMETER -> combineBox.getValue() == ParameterCombine.MULTIPLY
                    ? "Price = Unit price x (all parameter values multiplied) + set-up price."
                    : "Price = sum of (parameter value x parameter rate) + set-up price.";
            case COST_PLUS -> "Price = total job cost (materials + staff + other + overhead) "
                    + "+ markup %, + set-up price.";
        });
    }

//###########################################################REPEATING-ROWS################
    private void addRateRow(TimeUnitType unit, BigDecimal rate) {
        // Adds the row to the list save() reads and its node to the visible box; both must stay in
        // step.
        RateRow row = new RateRow(unit, rate);
        rates.add(row);
        rateRows.getChildren().add(row.node);
    }

    private void addParamRow(ServiceParameter p) {
        ParamRow row = new ParamRow(p);
        params.add(row);
        paramRows.getChildren().add(row.node);
    }

    private void addMaterialRow(ServiceMaterial m) {
        MaterialRow row = new MaterialRow(m);
        materials.add(row);
        materialRows.getChildren().add(row.node);
    }

    private void addStaffRow(ServiceStaffRequirement s) {
        StaffRow row = new StaffRow(s);
        staff.add(row);
        staffRows.getChildren().add(row.node);
    }

    /**
     * A null text is shown as an empty field; the prompt text appears while the field is empty.
     */
    private static TextField field(String prompt, double width, String text) {
        TextField f = new TextField(text == null ? "" : text);
        f.setPromptText(prompt);
        f.setPrefWidth(width);
        return f;
    }

    /**
     * Removal happens at once with no confirmation; the action passed in decides which list and
     * box the row leaves.
     */
    private static Button removeButton(Runnable action) {
        Button b = new Button("", new FontIcon(Feather.X));
        b.setStyle(UiTheme.secondaryButtonStyle());
        b.setOnAction(e -> action.run());
        return b;
    }

    /** One row holding one time-based rate. */
    private final class RateRow {
        /**
         * The combo box is not editable and always gets a value in the constructor, so a unit is
         * always chosen.
         */
        final ComboBox<TimeUnitType> unitBox = new ComboBox<>(
                FXCollections.observableArrayList(TimeUnitType.values()));
        final TextField rateField;
        final HBox node;

        RateRow(TimeUnitType unit, BigDecimal rate) {
            // Blank rows start as per-hour; a blank rate field is read as zero by num() at save
            // time.
            unitBox.setValue(unit != null ? unit : TimeUnitType.HOUR);
            // stripTrailingZeros alone can give scientific form: 100.00 becomes 1E+2, and
            // toPlainString turns that back into 100.
            rateField = field("Rate", 140, rate != null
                    ? rate.stripTrailingZeros().toPlainString() : "");
            node = new HBox(8, new Label("Per"), unitBox, new Label("charge"), rateField);
            node.setAlignment(Pos.CENTER_LEFT);
            // The closure removes this exact row instance from the list and its node from the box,
            // so the two stay in step.
            node.getChildren().add(removeButton(() -> {
                rates.remove(this);
                rateRows.getChildren().remove(node);
            }));
        }

        /**
         * Throws an IllegalArgumentException naming Time rate if the rate text is not a number;
         * the OK filter shows it.
         */
        ServiceCatalogService.RateRequest toRequest() {
            return new ServiceCatalogService.RateRequest(unitBox.getValue(), num(rateField, "Time rate"));
        }
    }

    /** One row holding a named input parameter. */
    private final class ParamRow {
        /**
         * Name, unit label, rate and default value inputs for one parameter, in that order in the
         * row.
         */
        final TextField nameF, unitF, rateF, defF;
        final HBox node;

        /**
         * New rows start with rate 0 and default 1; a loaded parameter must have non-null rate and
         * default, since both are read without a null check.
         */
        ParamRow(ServiceParameter p) {
            nameF = field("Name (Hours)", 140, p != null ? p.getName() : "");
            unitF = field("Unit label", 90, p != null ? p.getUnitLabel() : "");
            rateF = field("Rate", 110, p != null
                    ? p.getRate().stripTrailingZeros().toPlainString() : "0");
            defF = field("Default", 80, p != null
                    ? p.getDefaultValue().stripTrailingZeros().toPlainString() : "1");
            node = new HBox(8, nameF, unitF, new Label("rate"), rateF, new Label("default"), defF);
            node.setAlignment(Pos.CENTER_LEFT);
            node.getChildren().add(removeButton(() -> {
                params.remove(this);
                paramRows.getChildren().remove(node);
            }));
        }

        /**
         * Name and unit text are sent exactly as typed; only the two numbers are parsed.
         */
        ServiceCatalogService.ParameterRequest toRequest() {
            return new ServiceCatalogService.ParameterRequest(nameF.getText(), unitF.getText(),
                    num(rateF, "Parameter rate"), num(defF, "Parameter default"));
        }
    }

    /** One row holding a material line — stock product OR external. */
    private final class MaterialRow {
        /**
         * Chosen stock product, or null when the row describes an external item; changed by the
         * picker and the clear button.
         */
        Product product;
        final Button productButton = new Button("Choose product...");
        final TextField externalName, qtyF, extCostF, markupValueF;
        final ComboBox<MarkupType> markupBox = new ComboBox<>(
                FXCollections.observableArrayList(MarkupType.values()));
        final CheckBox chargedCheck = new CheckBox("Charge client");
        final FlowPane node = new FlowPane(8, 6);

        /**
         * Quantity is read without a null check, while external cost and markup value fall back to
         * 0 when absent.
         */
        MaterialRow(ServiceMaterial m) {
            product = m != null ? m.getProduct() : null;
            externalName = field("or external item name", 160, m != null ? m.getExternalName() : "");
            qtyF = field("Qty / unit", 80, m != null
                    ? m.getQuantity().stripTrailingZeros().toPlainString() : "1");
            extCostF = field("External unit cost", 110, m != null && m.getExternalUnitCost() != null
                    ? m.getExternalUnitCost().stripTrailingZeros().toPlainString() : "0");
            markupValueF = field("Markup value", 90, m != null && m.getMarkupValue() != null
                    ? m.getMarkupValue().stripTrailingZeros().toPlainString() : "0");
            // New rows start with no markup and the charge box unticked, so the material counts as
            // cost only.
            markupBox.setValue(m != null ? m.getMarkupType() : MarkupType.NONE);
            chargedCheck.setSelected(m != null && m.isChargedToClient());

            productButton.setStyle(UiTheme.secondaryButtonStyle());
            // Cancelling the picker returns null, which leaves the current product as it was.
            productButton.setOnAction(e -> {
                Product p = pickProduct();
                if (p != null) { product = p; refreshProductState(); }
            });
            Button clear = new Button("", new FontIcon(Feather.SLASH));
            clear.setStyle(UiTheme.secondaryButtonStyle());
            clear.setTooltip(new Tooltip("Use an external (non-stock) item instead"));
            // Clearing the product re-enables the external name and cost fields.
            clear.setOnAction(e -> { product = null; refreshProductState(); });

            node.getChildren().addAll(productButton, clear, externalName,
                    new Label("qty"), qtyF, new Label("cost"), extCostF,
                    markupBox, markupValueF, chargedCheck,
                    removeButton(() -> {
                        materials.remove(this);
                        materialRows.getChildren().remove(node);
                    }));
            // Wrap width keeps the many controls of one material on two lines inside the dialog.
            node.setPrefWrapLength(740);
            node.setPadding(new Insets(6));
            node.setStyle("-fx-border-color: #E3E7ED; -fx-border-radius: 6;");
            // Run once at the end so a loaded product's name shows on the button and the external
            // fields start disabled.
            refreshProductState();
        }

        /** Stock product and free-text cost are mutually exclusive inputs. */
        void refreshProductState() {
            // Only enables or disables the external fields; their text is kept and toRequest()
            // still reads it when a product is set.
            productButton.setText(product != null ? product.getName() : "Choose product...");
            externalName.setDisable(product != null);
            extCostF.setDisable(product != null);
        }

        /**
         * Sends the product id when a product is chosen, otherwise null together with the external
         * name and cost.
         */
        ServiceCatalogService.MaterialRequest toRequest() {
            return new ServiceCatalogService.MaterialRequest(product != null ? product.getId() : null,
                    externalName.getText(), num(qtyF, "Material quantity"), num(extCostF, "External cost"),
                    markupBox.getValue(), num(markupValueF, "Markup value"),
                    chargedCheck.isSelected(), null);
        }
    }

    /** One row holding one staff requirement. */
    private final class StaffRow {
        /**
         * People, hours per unit and cost per hour inputs, plus the role name.
         */
        final TextField roleF, headF, hoursF, costF;
        final CheckBox followsCheck = new CheckBox("Follows duration");
        final CheckBox payCheck = new CheckBox("Pay per job");
        final FlowPane node = new FlowPane(8, 6);

        StaffRow(ServiceStaffRequirement s) {
            roleF = field("Role (Technician)", 150, s != null ? s.getRoleName() : "");
            headF = field("People", 60, s != null ? String.valueOf(s.getHeadcount()) : "1");
            hoursF = field("Hours / unit", 90, s != null
                    ? s.getHoursPerUnit().stripTrailingZeros().toPlainString() : "1");
            costF = field("Cost / hour", 100, s != null
                    ? s.getCostRatePerHour().stripTrailingZeros().toPlainString() : "0");
            followsCheck.setSelected(s != null && s.isFollowsDuration());
            payCheck.setSelected(s != null && s.isPayPerJob());
            // Ticking Follows duration disables the hours field, since hours then come from the
            // job duration rather than this value.
            followsCheck.selectedProperty().addListener((o, a, b) -> hoursF.setDisable(b));
            // The check box was set before the listener existed, so the hours field's initial
            // state is applied here by hand.
            hoursF.setDisable(followsCheck.isSelected());

            node.getChildren().addAll(roleF, new Label("x"), headF, hoursF, followsCheck,
                    costF, payCheck, removeButton(() -> {
                        staff.remove(this);
                        staffRows.getChildren().remove(node);
                    }));
            node.setPrefWrapLength(740);
            node.setPadding(new Insets(6));
            node.setStyle("-fx-border-color: #E3E7ED; -fx-border-radius: 6;");
        }

        /**
         * Unlike num(), headcount parsing does not treat blank as zero or strip commas: "2"
         * passes, while "2.0", "1,000" or an empty field throw.
         */
        ServiceCatalogService.StaffRequest toRequest() {
            int head;
            try {
                // Hours are still parsed and sent when the field is disabled by Follows duration.
                head = Integer.parseInt(headF.getText().trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Staff 'People' must be a whole number");
            }
            return new ServiceCatalogService.StaffRequest(roleF.getText(), head,
                    num(hoursF, "Staff hours"), followsCheck.isSelected(),
                    num(costF, "Staff cost per hour"), payCheck.isSelected());
        }
    }

    private List<Product> products() {
        // Loaded once per dialog; products added elsewhere after the first pick do not appear
        // until the dialog is reopened.
        if (productCache == null) productCache = productService.findAll();
        return productCache;
    }

    /**
     * Opens a nested modal list of all products with a search box; returns the selected product,
     * or null on cancel or when nothing is selected.
     */
    private Product pickProduct() {
        Dialog<Product> d = new Dialog<>();
        d.setTitle("Choose product");
        d.initModality(Modality.APPLICATION_MODAL);
        d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        TextField search = new TextField();
        search.setPromptText("Search by name or code...");
        // Starts with a predicate that shows everything; the search listener replaces it as the
        // user types.
        FilteredList<Product> filtered = new FilteredList<>(
                FXCollections.observableArrayList(products()), p -> true);
        // Case-insensitive substring match on name or code after trimming, so typing " abc " shows
        // a product whose code contains ABC; null names or codes never match.
        search.textProperty().addListener((o, a, term) -> {
            String t = term == null ? "" : term.trim().toLowerCase();
            filtered.setPredicate(p -> t.isEmpty()
                    || (p.getName() != null && p.getName().toLowerCase().contains(t))
                    || (p.getCode() != null && p.getCode().toLowerCase().contains(t)));
        });

        ListView<Product> list = new ListView<>(filtered);
        // Each cell shows name, code and buying price with grouping and no decimals, so 1234.5
        // appears as 1,235 in an English locale.
        list.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(Product p, boolean empty) {
                super.updateItem(p, empty);
                // Cells are reused, so empty cells must reset their text to null or they keep an
                // old product's label.
                setText(empty || p == null ? null
                        : p.getName() + "  ·  " + p.getCode() + "  ·  cost "
                        + String.format("%,.0f", p.getBuyingPrice()));
            }
        });
        list.setPrefSize(520, 360);
        // A double-click fires the OK button, which goes through the same result converter as a
        // normal OK.
        list.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && list.getSelectionModel().getSelectedItem() != null) {
                ((Button) d.getDialogPane().lookupButton(ButtonType.OK)).fire();
            }
        });

        d.getDialogPane().setContent(new VBox(8, search, list));
        // OK with no selection returns null, which the caller treats like cancel.
        d.setResultConverter(bt -> bt == ButtonType.OK ? list.getSelectionModel().getSelectedItem() : null);
        return d.showAndWait().orElse(null);
    }

    /**
     * Copies the reloaded service into the form, then rebuilds the four row lists from its child
     * collections.
     */
    private void populate() {
        ServiceOffering s = existing;
        codeField.setText(s.getCode());
        nameField.setText(s.getName());
        categoryField.setText(s.getCategory());
        descriptionArea.setText(s.getDescription());
        modelBox.setValue(s.getPricingModel());
        combineBox.setValue(s.getParameterCombine());
        basePriceField.setText(plain(s.getBasePrice()));
        unitPriceField.setText(plain(s.getUnitPrice()));
        unitLabelField.setText(s.getUnitLabel());
        minChargeField.setText(plain(s.getMinimumCharge()));
        floorField.setText(plain(s.getFloorPrice()));
        // The billing increment is stored as a primitive number, while the default duration may be
        // absent and then shows blank.
        incrementField.setText(String.valueOf(s.getBillingIncrementMinutes()));
        defaultDurationField.setText(s.getDefaultDurationMinutes() != null
                ? String.valueOf(s.getDefaultDurationMinutes()) : "");
        markupField.setText(plain(s.getCostPlusMarkupPercent()));
        overheadField.setText(plain(s.getOverheadPercent()));
        otherCostField.setText(plain(s.getOtherCostPerUnit()));
        fiscalTaxField.setText(s.getFiscalTaxCategory());
        fiscalCommodityField.setText(s.getFiscalCommodityCode());
        fiscalUnitField.setText(s.getFiscalUnitCode());
        notesArea.setText(s.getNotes());
        activeCheck.setSelected(s.isActive());

        // Rates are shown shortest unit first, by the unit's length in minutes; parameters follow
        // their stored sort order; materials and staff keep their loaded order.
        s.getRates().stream()
                .sorted(Comparator.comparingLong(r -> r.getUnit().getMinutes()))
                .forEach(r -> addRateRow(r.getUnit(), r.getRate()));
        s.getParameters().stream()
                .sorted(Comparator.comparingInt(ServiceParameter::getSortOrder))
                .forEach(this::addParamRow);
        s.getMaterials().forEach(this::addMaterialRow);
        s.getStaff().forEach(this::addStaffRow);
    }

    /**
     * Builds a fresh header object instead of changing the loaded one; every field and row is
     * parsed before the catalog is called, so the first invalid value throws before anything is
     * stored.
     */
    private void save() {
        ServiceOffering h = new ServiceOffering();
        h.setCode(codeField.getText());
        h.setName(nameField.getText());
        h.setCategory(categoryField.getText());
        h.setDescription(descriptionArea.getText());
        h.setPricingModel(modelBox.getValue());
        h.setParameterCombine(combineBox.getValue());
        h.setBasePrice(num(basePriceField, "Base price"));
        h.setUnitPrice(num(unitPriceField, "Unit price"));
        h.setUnitLabel(unitLabelField.getText());
        h.setMinimumCharge(num(minChargeField, "Minimum charge"));
        h.setFloorPrice(num(floorField, "Floor price"));
        h.setCostPlusMarkupPercent(num(markupField, "Markup %"));
        h.setOverheadPercent(num(overheadField, "Overhead %"));
        h.setOtherCostPerUnit(num(otherCostField, "Other cost"));
        h.setFiscalTaxCategory(fiscalTaxField.getText());
        h.setFiscalCommodityCode(fiscalCommodityField.getText());
        h.setFiscalUnitCode(fiscalUnitField.getText());
        h.setNotes(notesArea.getText());
        h.setActive(activeCheck.isSelected());

        //The billing increment is kept at 1 minute or more.
        try {
            // Values below 1 are raised to 1, so "0" or "-5" saves as 1; blank or non-whole input
            // such as "7.5" throws.
            h.setBillingIncrementMinutes(Math.max(1, Integer.parseInt(incrementField.getText().trim())));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Billing increment must be a whole number of minutes");
        }

        //------DEFAULT DURATION, optional: left unset when blank------
        String dd = defaultDurationField.getText() == null ? "" : defaultDurationField.getText().trim();
        // A blank duration leaves the setter uncalled, so the header keeps whatever value a new
        // ServiceOffering has.
        if (!dd.isEmpty()) {
            try {
                h.setDefaultDurationMinutes(Integer.parseInt(dd));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Default duration must be a whole number of minutes");
            }
        }

        // Rows are converted in tab order (rates, parameters, materials, staff); the first row
        // that fails to parse stops the save.
        ServiceCatalogService.ServiceDetails details = new ServiceCatalogService.ServiceDetails(
                rates.stream().map(RateRow::toRequest).toList(),
                params.stream().map(ParamRow::toRequest).toList(),
                materials.stream().map(MaterialRow::toRequest).toList(),
                staff.stream().map(StaffRow::toRequest).toList());

        // Update uses the id of the reloaded service; create is used for a new one.
        savedResult = isEdit ? catalog.update(existing.getId(), h, details)
                : catalog.create(h, details);
    }
    /**
     * Commas are dropped before parsing, so "1,250.50" reads as 1250.50; blank or null text counts
     * as zero, and anything else unparsable throws with the given label.
     */
    private static BigDecimal num(TextField f, String label) {
        String t = f.getText() == null ? "" : f.getText().trim().replace(",", "");
        if (t.isEmpty()) return BigDecimal.ZERO;
        try {
            return new BigDecimal(t);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(label + " must be a number");
        }
    }

    /**
     * Turns a stored amount into editable text without trailing zeros, so 12.500 shows as 12.5 and
     * null shows as 0.
     */
    private static String plain(BigDecimal v) {
        return v == null ? "0" : v.stripTrailingZeros().toPlainString();
    }
}
