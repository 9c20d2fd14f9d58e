/*
 * Imports customers from a CSV file. The user picks a file, the dialog reads it (UTF-8, comma
 * separated, first row = column headers, fields may be quoted with doubled inner quotes) into
 * CustomerImportDto rows and shows a preview with any rows it could not read. Import hands the rows
 * to CustomerService.importCustomers, which saves each one through save, and the dialog then shows
 * how many were imported and the error of every row that failed. Columns are matched by header
 * name, in any order: name (required), business name, phone, email, address, customer type,
 * credit limit, notes.
 */
package com.ixrelio.customer.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.core.util.CsvText;
import com.ixrelio.customer.CustomerService;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * CSV import of customers, opened from the customer list.
 */
public class CustomerImportDialog extends Dialog<Void> {

    /** Header spellings accepted for each field, compared after lower-casing and dropping spaces, '_' and '-'. */
    private static final Map<String, String> HEADER_ALIASES = Map.ofEntries(
            Map.entry("name", "name"),
            Map.entry("customername", "name"),
            Map.entry("businessname", "businessName"),
            Map.entry("business", "businessName"),
            Map.entry("company", "businessName"),
            Map.entry("phone", "phone"),
            Map.entry("phonenumber", "phone"),
            Map.entry("email", "email"),
            Map.entry("emailaddress", "email"),
            Map.entry("address", "address"),
            Map.entry("customertype", "customerType"),
            Map.entry("type", "customerType"),
            Map.entry("creditlimit", "creditLimit"),
            Map.entry("notes", "notes"));

    private static final ButtonType IMPORT = new ButtonType("Import", ButtonBar.ButtonData.OK_DONE);

    private final CustomerService customerService = SpringContextHolder.getBean(CustomerService.class);

    private final Label fileLabel = new Label("No file chosen");
    private final TableView<CustomerService.CustomerImportDto> previewTable = new TableView<>();
    private final Label statusLabel = new Label();
    private final TextArea messagesArea = new TextArea();

    /** Rows read from the chosen file; empty until a file has been read. */
    private List<CustomerService.CustomerImportDto> rows = new ArrayList<>();
    private boolean imported;

    public CustomerImportDialog() {
        setTitle("Import Customers");
        initModality(Modality.APPLICATION_MODAL);
        setResizable(true);

        getDialogPane().getButtonTypes().addAll(IMPORT, ButtonType.CLOSE);
        getDialogPane().setContent(buildContent());
        getDialogPane().setPrefWidth(760);
        getDialogPane().setPrefHeight(560);

        Button importButton = (Button) getDialogPane().lookupButton(IMPORT);
        importButton.setDisable(true);
        // The dialog stays open after importing so the result can be read; Close ends it.
        importButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            runImport(importButton);
        });
        setResultConverter(bt -> null);
    }

    private VBox buildContent() {
        Label title = new Label("Import customers from a CSV file");
        title.setFont(Font.font(UiTheme.FONT_FAMILY, FontWeight.BOLD, 15));

        Label help = new Label("The first row must name the columns. Recognised columns: Name (required), "
                + "Business Name, Phone, Email, Address, Customer Type, Credit Limit, Notes. "
                + "Imported customers start active with a zero balance.");
        help.setWrapText(true);
        help.setMinHeight(Region.USE_PREF_SIZE);
        help.setStyle("-fx-text-fill: " + UiTheme.COLOR_TEXT_MUTED + ";");

        Button chooseButton = new Button("Choose File...", new FontIcon(Feather.FOLDER));
        chooseButton.setStyle(UiTheme.secondaryButtonStyle());
        chooseButton.setOnAction(e -> chooseFile());
        HBox fileRow = new HBox(10, chooseButton, fileLabel);
        fileRow.setAlignment(Pos.CENTER_LEFT);

        addColumn("Name", d -> d.name(), 140);
        addColumn("Business", d -> d.businessName(), 120);
        addColumn("Phone", d -> d.phone(), 100);
        addColumn("Email", d -> d.email(), 140);
        addColumn("Type", d -> d.customerType(), 80);
        addColumn("Credit Limit", d -> d.creditLimit() != null ? d.creditLimit().toPlainString() : "", 100);
        previewTable.setPlaceholder(new Label("Choose a CSV file to preview its rows."));
        previewTable.setPrefHeight(260);

        messagesArea.setEditable(false);
        messagesArea.setWrapText(true);
        messagesArea.setPrefRowCount(6);

        VBox box = new VBox(10, title, help, fileRow, previewTable, statusLabel, messagesArea);
        box.setPadding(new Insets(12));
        return box;
    }

    private void addColumn(String header, java.util.function.Function<CustomerService.CustomerImportDto, String> value,
                           double width) {
        TableColumn<CustomerService.CustomerImportDto, String> col = new TableColumn<>(header);
        col.setCellValueFactory(c -> new SimpleStringProperty(value.apply(c.getValue())));
        col.setPrefWidth(width);
        previewTable.getColumns().add(col);
    }

    private void chooseFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose Customer CSV");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV Files", "*.csv", "*.txt"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        File file = chooser.showOpenDialog(getDialogPane().getScene().getWindow());
        if (file == null) {
            return;
        }
        fileLabel.setText(file.getName());
        imported = false;
        List<String> problems = new ArrayList<>();
        try {
            rows = readFile(file, problems);
        } catch (IOException | IllegalArgumentException e) {
            rows = new ArrayList<>();
            problems.add(e.getMessage());
        }
        previewTable.setItems(FXCollections.observableArrayList(rows));
        statusLabel.setText(rows.size() + " customer row(s) ready to import"
                + (problems.isEmpty() ? "." : ", " + problems.size() + " row(s) skipped:"));
        statusLabel.setStyle("-fx-text-fill: " + UiTheme.COLOR_TEXT + ";");
        messagesArea.setText(String.join("\n", problems));
        getDialogPane().lookupButton(IMPORT).setDisable(rows.isEmpty());
    }

    private void runImport(Button importButton) {
        if (rows.isEmpty() || imported) {
            return;
        }
        try {
            CustomerService.ImportResult result = customerService.importCustomers(rows);
            imported = true;
            importButton.setDisable(true);
            int failed = result.errors().size();
            statusLabel.setText("Imported " + result.successCount() + " customer(s)"
                    + (failed > 0 ? "; " + failed + " failed:" : "."));
            statusLabel.setStyle("-fx-text-fill: " + (failed > 0 ? UiTheme.COLOR_WARNING : UiTheme.COLOR_SUCCESS)
                    + "; -fx-font-weight: bold;");
            messagesArea.setText(String.join("\n", result.errors()));
        } catch (RuntimeException e) {
            statusLabel.setText("Import failed.");
            statusLabel.setStyle("-fx-text-fill: " + UiTheme.COLOR_DANGER + "; -fx-font-weight: bold;");
            messagesArea.setText(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Reads the file into rows. A row whose credit limit is not a number is left out and reported
     * in problems; blank lines are ignored.
     */
    static List<CustomerService.CustomerImportDto> readFile(File file, List<String> problems) throws IOException {
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        List<List<String>> records = CsvText.parseCsv(text);
        if (records.isEmpty()) {
            throw new IllegalArgumentException("The file is empty.");
        }
        Map<String, Integer> columns = new HashMap<>();
        List<String> header = records.get(0);
        for (int i = 0; i < header.size(); i++) {
            String key = HEADER_ALIASES.get(CsvText.normalise(header.get(i)));
            if (key != null) {
                columns.putIfAbsent(key, i);
            }
        }
        if (!columns.containsKey("name")) {
            throw new IllegalArgumentException("The first row must contain a \"Name\" column header.");
        }

        List<CustomerService.CustomerImportDto> result = new ArrayList<>();
        for (int r = 1; r < records.size(); r++) {
            List<String> record = records.get(r);
            if (record.stream().allMatch(String::isBlank)) {
                continue;
            }
            int line = r + 1;
            BigDecimal creditLimit;
            String rawLimit = field(record, columns, "creditLimit");
            try {
                creditLimit = parseAmount(rawLimit);
            } catch (NumberFormatException e) {
                problems.add("Row " + line + ": credit limit \"" + rawLimit + "\" is not a number");
                continue;
            }
            result.add(new CustomerService.CustomerImportDto(
                    field(record, columns, "name"),
                    field(record, columns, "businessName"),
                    field(record, columns, "phone"),
                    field(record, columns, "email"),
                    field(record, columns, "address"),
                    field(record, columns, "customerType"),
                    creditLimit,
                    field(record, columns, "notes")));
        }
        return result;
    }

    private static String field(List<String> record, Map<String, Integer> columns, String key) {
        Integer index = columns.get(key);
        return index != null && index < record.size() ? record.get(index) : null;
    }

    /** Null for an empty value; grouping commas, spaces and a UGX prefix are ignored. */
    private static BigDecimal parseAmount(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String cleaned = raw.trim().replaceFirst("(?i)^UGX", "").replace(",", "").replace(" ", "");
        return new BigDecimal(cleaned);
    }
}
