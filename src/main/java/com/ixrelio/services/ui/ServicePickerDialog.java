/*
 * Runs a modal form that prices one service line and hands back a Result without saving anything.
 * The constructor builds the layout and wires listeners. Choosing a service loads its details,
 * resets quantity, duration and parameter fields, then schedules a quote. Every input edit
 * restarts a 250 ms debounce, and when it fires runQuote prices the line at the list price,
 * redraws the breakdown and fills in the price unless the operator has typed one. Pressing OK runs
 * buildResult, which checks the price against the quote's floor; any failure shows the message and
 * keeps the dialog open.
 */
package com.ixrelio.services.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.employee.Employee;
import com.ixrelio.employee.EmployeeService;
import com.ixrelio.services.PricingModel;
import com.ixrelio.services.ServiceCatalogService;
import com.ixrelio.services.ServiceOffering;
import com.ixrelio.services.ServiceParameter;
import com.ixrelio.services.ServicePricingService;
import com.ixrelio.services.ServiceStaffRequirement;
import com.ixrelio.services.TimeUnitType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * Builds one service line for the <b>Service Sale</b> screen: pick a service,
 * enter quantity / duration / parameters / worker, see full cost and profit
 * intelligence, enter the price the customer is actually paying, and return a
 * validated {@link Result}. It never writes anything - the caller adds the line
 * to the sale being built on the screen.
 *
 * <p>The picker shows the <i>standard</i> price up front so the operator can
 * judge the quote, then lets the price be edited. A price below the service's
 * floor price is rejected.</p>
 */
public class ServicePickerDialog extends Dialog<ServicePickerDialog.Result> {

    /** Everything the Service Sale screen needs to store and mirror the line. */
    public record Result(ServicePricingService.ServiceLineInput input,
                         ServicePricingService.ServiceQuote quote,
                         BigDecimal finalPrice,
                         String workerName) {}

    /**
     * These services are looked up from the Spring context when the dialog is constructed, so the
     * context must be ready before the dialog is created.
     */
    private final ServiceCatalogService catalog = SpringContextHolder.getBean(ServiceCatalogService.class);
    private final ServicePricingService pricing = SpringContextHolder.getBean(ServicePricingService.class);
    private final EmployeeService employeeService = SpringContextHolder.getBean(EmployeeService.class);

    // --- inputs ---
    private final ComboBox<ServiceOffering> serviceBox = new ComboBox<>();
    private final Label qtyLabel = new Label("Quantity");
    private final TextField qtyField = new TextField("1");
    private final TextField durationField = new TextField();
    private final ComboBox<TimeUnitType> durationUnit =
            new ComboBox<>(FXCollections.observableArrayList(TimeUnitType.values()));
    private final HBox durationRow = new HBox(8);
    private final VBox paramBox = new VBox(6);
    /**
     * Maps each parameter name to its field in sort order; the LinkedHashMap makes the values sent
     * for a quote follow the order shown on screen. A repeated name keeps only the last field in
     * the map, although every row is still shown.
     */
    private final Map<String, TextField> paramFields = new LinkedHashMap<>();
    private final ComboBox<Employee> workerBox = new ComboBox<>();
    private final ComboBox<Employee> supervisorBox = new ComboBox<>();
    private final TextField notesField = new TextField();

    // --- price ---
    private final TextField priceField = new TextField();
    private final Label profitAtPriceLabel = new Label();
    private final VBox quoteBox = new VBox(4);
    private final Label errorLabel = new Label();

    /**
     * Each schedule() call restarts this timer, so a burst of typing produces one quote, 250 ms
     * after the last change.
     */
    private final PauseTransition debounce = new PauseTransition(Duration.millis(250));

    /**
     * Null until a service's details load; buildInput and runQuote depend on it.
     */
    private ServiceOffering current;
    /**
     * The most recent successful quote, or null after a failed one; the price checks, the profit
     * label and the Result all read it.
     */
    private ServicePricingService.ServiceQuote lastQuote;
    /** True once the operator has typed their own price - stops auto-seeding it. */
    private boolean priceTouched;
    /** Guard so programmatic price updates don't count as operator edits. */
    private boolean settingPrice;

    /**
     * Set by the OK button filter just before the result converter reads it.
     */
    private Result result;

    public ServicePickerDialog() {
        setTitle("Add Service");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildContent());
        getDialogPane().setPrefWidth(620);
        getDialogPane().setPrefHeight(740);

        Button ok = (Button) getDialogPane().lookupButton(ButtonType.OK);
        ok.setText("Add to sale");
        // Stays disabled until a quote succeeds; runQuote turns it back off whenever quoting
        // fails.
        ok.setDisable(true);
        // The filter runs before the dialog's own OK handling, so consuming the event on a failed
        // build keeps the dialog open with the error shown.
        ok.addEventFilter(ActionEvent.ACTION, ev -> {
            try {
                if (debounce.getStatus() == Animation.Status.RUNNING) {
                    debounce.stop();
                    runQuote(ok);
                }
                result = buildResult();
                errorLabel.setText("");
            } catch (Exception ex) {
                errorLabel.setText(ex.getMessage() != null ? ex.getMessage() : ex.toString());
                ev.consume();
            }
        });
        // Only OK returns the built line; Cancel or closing the window yields null.
        setResultConverter(bt -> bt == ButtonType.OK ? result : null);

        // The debounce hands the OK button to runQuote so it can enable or disable it with each
        // quote.
        debounce.setOnFinished(e -> runQuote(ok));
        wire(ok);
    }

    // ---------------------------------------------------------------- layout

    private VBox buildContent() {
        // The service list is loaded once when the dialog is built and is not refreshed while it
        // stays open.
        List<ServiceOffering> services = catalog.findActive();
        serviceBox.setItems(FXCollections.observableArrayList(services));
        serviceBox.setPromptText(services.isEmpty() ? "No active services - add one under Services" : "Choose a service...");
        serviceBox.setMaxWidth(Double.MAX_VALUE);
        serviceBox.setConverter(new StringConverter<>() {
            @Override public String toString(ServiceOffering s) {
                return s == null ? "" : s.getName() + "  (" + ServiceView.priceSummary(s) + ")";
            }
            @Override public ServiceOffering fromString(String s) { return null; }
        });

        durationUnit.setValue(TimeUnitType.HOUR);
        durationField.setPromptText("e.g. 2");
        durationField.setPrefWidth(90);
        durationRow.getChildren().addAll(new Label("Duration"), durationField, durationUnit);
        durationRow.setAlignment(Pos.CENTER_LEFT);
        // Hidden until the chosen service needs a duration; buildInput reads the duration only
        // while this row is visible.
        setVisibleManaged(durationRow, false);

        qtyField.setPrefWidth(90);
        HBox qtyRow = new HBox(8, qtyLabel, qtyField);
        qtyRow.setAlignment(Pos.CENTER_LEFT);

        List<Employee> staff = new ArrayList<>();
        // If loading employees fails, the error is swallowed and both boxes offer only the empty
        // choice.
        try { for (Employee e : employeeService.findAll()) if (e.isActive()) staff.add(e); }
        catch (Exception ignored) { }
        staff.sort(Comparator.comparing(
                Employee::getName, String.CASE_INSENSITIVE_ORDER));
        configureEmployeeBox(workerBox, "Who does the work (optional)", staff);
        configureEmployeeBox(supervisorBox, "Supervisor (optional)", staff);
        notesField.setPromptText("Notes for this job (optional)");

        priceField.setPrefWidth(140);
        Button useComputed = new Button("Use computed");
        useComputed.setStyle(UiTheme.secondaryButtonStyle());
        // Clearing priceTouched lets later quotes refill the price again. The setPrice call below
        // goes through the settingPrice guard, so it does not set priceTouched back to true.
        useComputed.setOnAction(e -> {
            priceTouched = false;
            if (lastQuote != null) setPrice(lastQuote.standardPrice());
            updateProfitAtPrice();
        });
        HBox priceRow = new HBox(8, new Label("Price charged (UGX)"), priceField, useComputed);
        priceRow.setAlignment(Pos.CENTER_LEFT);

        errorLabel.setWrapText(true);
        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        profitAtPriceLabel.setStyle("-fx-text-fill: #6B7688;");
        quoteBox.setPadding(new Insets(10));
        quoteBox.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 8;");

        VBox box = new VBox(10,
                new Label("Service"), serviceBox,
                qtyRow,
                durationRow,
                paramBox,
                new Label("Assignment"), workerBox, supervisorBox, notesField,
                new Separator(),
                quoteBox,
                priceRow, profitAtPriceLabel,
                errorLabel);
        box.setPadding(new Insets(14));
        ScrollPane sp = new ScrollPane(box);
        sp.setFitToWidth(true);
        return new VBox(sp);
    }

    private void configureEmployeeBox(ComboBox<Employee> box, String prompt, List<Employee> staff) {
        List<Employee> items = new ArrayList<>();
        // The leading null entry lets the operator clear a selection; the converter shows the
        // prompt text for it.
        items.add(null);
        items.addAll(staff);
        box.setItems(FXCollections.observableArrayList(items));
        box.setPromptText(prompt);
        box.setMaxWidth(Double.MAX_VALUE);
        box.setConverter(new StringConverter<>() {
            @Override public String toString(Employee e) {
                return e == null ? prompt
                        : e.getName() + (e.getRole() == null || e.getRole().isBlank() ? "" : "  (" + e.getRole() + ")");
            }
            @Override public Employee fromString(String s) { return null; }
        });
    }

    private void wire(Button ok) {
        serviceBox.valueProperty().addListener((o, a, b) -> onServiceSelected());
        qtyField.textProperty().addListener((o, a, b) -> schedule());
        durationField.textProperty().addListener((o, a, b) -> schedule());
        durationUnit.valueProperty().addListener((o, a, b) -> schedule());
        // Only edits made while settingPrice is false count as the operator's own price. The
        // profit line is refreshed on every change either way.
        priceField.textProperty().addListener((o, a, b) -> {
            if (!settingPrice) priceTouched = true;
            updateProfitAtPrice();
        });
        workerBox.valueProperty().addListener((o, a, b) -> { });
    }

    private static void setVisibleManaged(Region node, boolean visible) {
        node.setVisible(visible);
        // Turning managed off as well stops the layout from keeping empty space for a hidden row.
        node.setManaged(visible);
    }

    // --------------------------------------------------------- service select

    private void onServiceSelected() {
        ServiceOffering header = serviceBox.getValue();
        if (header == null) return;
        // The combo items are headers from findActive; the full record comes from getWithDetails.
        // If that call fails, the previously chosen service and its quote are dropped.
        try { current = catalog.getWithDetails(header.getId()); }
        catch (Exception ex) { current = null; lastQuote = null; errorLabel.setText(ex.getMessage()); return; }

        // A new service drops any typed price so its own standard price is filled in.
        priceTouched = false;

        qtyLabel.setText(current.getPricingModel() == PricingModel.PER_UNIT
                ? "Quantity (" + (current.getUnitLabel() == null ? "units" : current.getUnitLabel()) + ")"
                : "Quantity");
        // Setting the text also fires the quantity listener, which schedules a quote.
        qtyField.setText("1");

        // Duration applies to time based services, or where staff follow the job's duration.
        boolean needsDuration = current.getPricingModel() == PricingModel.TIME_BASED
                || current.getStaff().stream().anyMatch(ServiceStaffRequirement::isFollowsDuration);
        setVisibleManaged(durationRow, needsDuration);
        durationField.clear();
        // Shows the default in the largest unit that divides it evenly: 2880 minutes becomes 2
        // DAY, 180 becomes 3 HOUR and 90 becomes 90 MINUTE.
        if (needsDuration && current.getDefaultDurationMinutes() != null && current.getDefaultDurationMinutes() > 0) {
            int m = current.getDefaultDurationMinutes();
            if (m % 1440 == 0) { durationUnit.setValue(TimeUnitType.DAY); durationField.setText(String.valueOf(m / 1440)); }
            else if (m % 60 == 0) { durationUnit.setValue(TimeUnitType.HOUR); durationField.setText(String.valueOf(m / 60)); }
            else { durationUnit.setValue(TimeUnitType.MINUTE); durationField.setText(String.valueOf(m)); }
        }

        // Multi-parameter service parameter fields.
        paramBox.getChildren().clear();
        paramFields.clear();
        if (current.getPricingModel() == PricingModel.MULTI_PARAMETER) {
            List<ServiceParameter> ps = new ArrayList<>(current.getParameters());
            ps.sort(Comparator.comparingInt(ServiceParameter::getSortOrder));
            for (ServiceParameter p : ps) {
                // stripTrailingZeros plus toPlainString turns a default of 2.50 into "2.5" and 100
                // into "100" rather than scientific notation.
                TextField f = new TextField(p.getDefaultValue().stripTrailingZeros().toPlainString());
                f.setPrefWidth(90);
                f.textProperty().addListener((o, a, b) -> schedule());
                paramFields.put(p.getName(), f);
                Label l = new Label(p.getName() + (p.getUnitLabel() != null ? " (" + p.getUnitLabel() + ")" : ""));
                l.setPrefWidth(160);
                HBox row = new HBox(8, l, f);
                row.setAlignment(Pos.CENTER_LEFT);
                paramBox.getChildren().add(row);
            }
        }
        // Scheduling instead of quoting at once merges this call with the schedules set off by the
        // field changes above into a single quote.
        schedule();
    }

    private void schedule() { debounce.playFromStart(); }

    // ------------------------------------------------------------------ quote

    private ServicePricingService.ServiceLineInput buildInput(BigDecimal negotiated) {
        // Both quoting and the final result go through this method, so a missing service stops
        // both with this message.
        if (current == null) throw new IllegalArgumentException("Choose a service first.");
        // A blank quantity counts as 1.
        BigDecimal qty = parse(qtyField.getText(), "Quantity", BigDecimal.ONE);
        Integer minutes = null;
        if (durationRow.isVisible()) {
            BigDecimal value = parse(durationField.getText(), "Duration", null);
            if (value != null) {
                // Converts to whole minutes, rounding up: 1.5 with a unit of 60 minutes gives 90,
                // and 0.01 of an hour gives 0.6, which becomes 1. intValueExact throws when the
                // value is too large for an int, and callers show that as an error.
                minutes = value.multiply(BigDecimal.valueOf(durationUnit.getValue().getMinutes()))
                        .setScale(0, RoundingMode.CEILING).intValueExact();
            }
        }
        Map<String, BigDecimal> values = null;
        if (!paramFields.isEmpty()) {
            values = new LinkedHashMap<>();
            for (Map.Entry<String, TextField> e : paramFields.entrySet()) {
                // A blank parameter counts as zero.
                values.put(e.getKey(), parse(e.getValue().getText(), e.getKey(), BigDecimal.ZERO));
            }
        }
        Employee w = workerBox.getValue();
        Employee s = supervisorBox.getValue();
        String notes = notesField.getText() == null || notesField.getText().isBlank()
                ? null : notesField.getText().trim();
        // negotiated is null when quoting at the list price and the typed price when building the
        // Result.
        return new ServicePricingService.ServiceLineInput(current.getId(), qty, minutes, values,
                negotiated, w != null ? w.getId() : null, s != null ? s.getId() : null, notes);
    }

    /**
     * Leaves everything unchanged when no service is chosen. Otherwise it either shows a fresh
     * quote and enables OK, or clears the quote display and disables OK, so OK is enabled only
     * while a quote is current.
     */
    private void runQuote(Button ok) {
        if (current == null) return;
        try {
            // Quote at the list price so the picker always shows the standard
            // cost, margin and floor - the operator then prices the deal.
            lastQuote = pricing.quote(buildInput(null));
            errorLabel.setText("");
            renderQuote();
            // Fills in the standard price only while the operator has not typed their own.
            if (!priceTouched) setPrice(lastQuote.standardPrice());
            updateProfitAtPrice();
            ok.setDisable(false);
        } catch (Exception ex) {
            // Clearing lastQuote makes the profit line and buildResult treat the line as not yet
            // priced.
            lastQuote = null;
            quoteBox.getChildren().clear();
            profitAtPriceLabel.setText("");
            errorLabel.setText(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            ok.setDisable(true);
        }
    }

    // ---------------------------------------------------------------- display

    private void renderQuote() {
        // Draws the breakdown lines first, then the computed price, the cost parts, total job cost
        // and the profit at the computed price. That profit shows in red when negative and green
        // otherwise, with any warnings after it.
        quoteBox.getChildren().clear();
        for (ServicePricingService.QuoteLine l : lastQuote.breakdown()) {
            quoteBox.getChildren().add(row(l.label(), money(l.amount()), false, null));
        }
        quoteBox.getChildren().add(new Separator());
        quoteBox.getChildren().add(row("Computed price", money(lastQuote.standardPrice()), true, null));
        quoteBox.getChildren().add(spacer());
        quoteBox.getChildren().add(row("Materials cost", money(lastQuote.materialsCost()), false, "#6B7688"));
        quoteBox.getChildren().add(row("Labour cost",
                money(lastQuote.labourCost())
                        + (lastQuote.labourPaidPerJob().signum() > 0
                        ? "  (paid per job: " + money(lastQuote.labourPaidPerJob()) + ")" : ""),
                false, "#6B7688"));
        quoteBox.getChildren().add(row("Other cost", money(lastQuote.otherCost()), false, "#6B7688"));
        quoteBox.getChildren().add(row("Overhead", money(lastQuote.overheadCost()), false, "#6B7688"));
        quoteBox.getChildren().add(row("Total job cost", money(lastQuote.jobCost()), true, null));
        quoteBox.getChildren().add(row("Job profit at computed price",
                money(lastQuote.jobProfit()) + "  (" + lastQuote.marginPercent().toPlainString() + "%)",
                true, lastQuote.jobProfit().signum() < 0 ? "#EB5757" : "#27AE60"));
        for (String w : lastQuote.warnings()) {
            Label l = new Label("\u26a0 " + w);
            l.setWrapText(true);
            l.setStyle("-fx-text-fill: #E2A03F;");
            quoteBox.getChildren().add(l);
        }
    }

    private HBox row(String left, String right, boolean bold, String color) {
        Label l = new Label(left);
        Label r = new Label(right);
        String style = (bold ? "-fx-font-weight: bold;" : "") + (color != null ? "-fx-text-fill: " + color + ";" : "");
        l.setStyle(style);
        r.setStyle(style);
        l.setWrapText(true);
        // The growing spacer pushes the amount label to the right edge of the row.
        Region sp = new Region();
        HBox.setHgrow(sp, Priority.ALWAYS);
        return new HBox(8, l, sp, r);
    }

    private Region spacer() { Region r = new Region(); r.setPrefHeight(6); return r; }

    private void setPrice(BigDecimal value) {
        // The text listener fires during setText, so the guard must be set before it and cleared
        // after. Otherwise the filled-in price would count as the operator's own.
        settingPrice = true;
        // A price of 50000.00 shows as "50000"; toPlainString stops the stripped value from
        // showing as 5E+4.
        priceField.setText(value.stripTrailingZeros().toPlainString());
        settingPrice = false;
    }

    /** Profit at the typed price - in the books and as a true job profit. */
    private void updateProfitAtPrice() {
        if (lastQuote == null) { profitAtPriceLabel.setText(""); return; }
        try {
            // A blank price counts as zero here, so the label shows the profit at no charge. An
            // unparseable price clears the label instead of showing an error.
            BigDecimal price = parse(priceField.getText(), "Price", BigDecimal.ZERO);
            BigDecimal booksProfit = price.subtract(lastQuote.booksCost());
            BigDecimal jobProfit = price.subtract(lastQuote.jobCost());
            String text = "At this price: profit in books " + money(booksProfit)
                    + ", true job profit " + money(jobProfit);
            // Here a below-floor price only gets a marked warning; buildResult is what refuses it.
            if (price.compareTo(lastQuote.floorPrice()) < 0) {
                text += "  -  BELOW FLOOR (" + money(lastQuote.floorPrice()) + ")";
            }
            profitAtPriceLabel.setText(text);
        } catch (Exception e) {
            profitAtPriceLabel.setText("");
        }
    }

    // ----------------------------------------------------------------- result

    private Result buildResult() {
        // Checks run in a fixed order: a current quote, a price entered, not negative, then not
        // below the floor. With a floor of 40000, a price of 35000 fails the last check and the
        // message shows 40000.
        if (lastQuote == null) throw new IllegalStateException("The price could not be worked out yet.");
        BigDecimal price = parse(priceField.getText(), "Price", null);
        if (price == null) throw new IllegalArgumentException("Enter the price to charge.");
        if (price.signum() < 0) throw new IllegalArgumentException("The price cannot be negative.");
        if (price.compareTo(lastQuote.floorPrice()) < 0) {
            throw new IllegalArgumentException("That price is below the minimum allowed for this service ("
                    + money(lastQuote.floorPrice()) + ").");
        }
        // The input is rebuilt from the current fields with the typed price, then paired with
        // lastQuote.
        ServicePricingService.ServiceLineInput input = buildInput(price);
        Employee w = workerBox.getValue();
        return new Result(input, lastQuote, price, w != null ? w.getName() : null);
    }

    private static BigDecimal parse(String text, String label, BigDecimal ifBlank) {
        // Commas are removed so a value typed as "1,500" parses as 1500.
        String t = text == null ? "" : text.trim().replace(",", "");
        // Blank text returns the caller's default, which may be null to mean "not entered".
        if (t.isEmpty()) return ifBlank;
        try { return new BigDecimal(t); }
        catch (NumberFormatException e) { throw new IllegalArgumentException("Enter a valid number for " + label + "."); }
    }

    /**
     * Rounds to whole units using grouping for the default locale, so 1234.5 shows as "UGX 1,235".
     */
    private static String money(BigDecimal v) { return "UGX " + String.format("%,.0f", v); }
}
