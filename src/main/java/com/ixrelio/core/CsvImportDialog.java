/*
 * The CSV import window shared by the customer and supplier lists. The user picks a file, the
 * dialog reads it (UTF-8, comma separated, first row = column headers, fields may be quoted with
 * doubled inner quotes) into rows and shows a preview with any rows it could not read. Import hands
 * the rows to the module's import method, and the dialog then shows how many were imported and the
 * error of every row that failed. Columns are matched by header name, in any order, through the
 * subclass's header aliases; a "Name" column is required.
 */
package com.ixrelio.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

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
 * CSV import of one kind of record; T is the module's import row.
 */
public abstract class CsvImportDialog<T> extends Dialog<Void> {

    /** What the module's import method reports: rows saved, and one message per row that failed. */
    public record Outcome(int successCount, List<String> errors) {}

    private static final ButtonType IMPORT = new ButtonType("Import", ButtonBar.ButtonData.OK_DONE);

    private final String noun;
    private final Map<String, String> headerAliases;
    private final Label fileLabel = new Label("No file chosen");
    private final TableView<T> previewTable = new TableView<>();
    private final Label statusLabel = new Label();
    private final TextArea messagesArea = new TextArea();

    /** Rows read from the chosen file; empty until a file has been read. */
    private List<T> rows = new ArrayList<>();
    private boolean imported;

    /**
     * @param noun          the record's name in lower case, e.g. "customer"
     * @param help          the text under the title naming the recognised columns
     * @param headerAliases header spellings, compared after lower-casing and dropping spaces, '_'
     *                      and '-', mapped to the field key that {@link #toRow} asks for
     */
    protected CsvImportDialog(String noun, String help, Map<String, String> headerAliases) {
        this.noun = noun;
        this.headerAliases = headerAliases;
        String plural = Character.toUpperCase(noun.charAt(0)) + noun.substring(1) + "s";
        setTitle("Import " + plural);
        initModality(Modality.APPLICATION_MODAL);
        setResizable(true);

        getDialogPane().getButtonTypes().addAll(IMPORT, ButtonType.CLOSE);
        getDialogPane().setContent(buildContent(help));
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

    /**
     * One import row from a CSV record, or null to leave the record out after adding its reason
     * to problems. field gives the cell under a field key, or null when the file has no such
     * column; line is the record's line number in the file.
     */
    protected abstract T toRow(UnaryOperator<String> field, int line, List<String> problems);

    /** Hands the rows to the module's import method. */
    protected abstract Outcome importRows(List<T> rows);

    protected void addColumn(String header, Function<T, String> value, double width) {
        TableColumn<T, String> col = new TableColumn<>(header);
        col.setCellValueFactory(c -> new SimpleStringProperty(value.apply(c.getValue())));
        col.setPrefWidth(width);
        previewTable.getColumns().add(col);
    }

    private VBox buildContent(String helpText) {
        Label title = new Label("Import " + noun + "s from a CSV file");
        title.setFont(Font.font(UiTheme.FONT_FAMILY, FontWeight.BOLD, 15));

        Label help = new Label(helpText);
        help.setWrapText(true);
        help.setMinHeight(Region.USE_PREF_SIZE);
        help.setStyle("-fx-text-fill: " + UiTheme.COLOR_TEXT_MUTED + ";");

        Button chooseButton = new Button("Choose File...", new FontIcon(Feather.FOLDER));
        chooseButton.setStyle(UiTheme.secondaryButtonStyle());
        chooseButton.setOnAction(e -> chooseFile());
        HBox fileRow = new HBox(10, chooseButton, fileLabel);
        fileRow.setAlignment(Pos.CENTER_LEFT);

        previewTable.setPlaceholder(new Label("Choose a CSV file to preview its rows."));
        previewTable.setPrefHeight(260);

        messagesArea.setEditable(false);
        messagesArea.setWrapText(true);
        messagesArea.setPrefRowCount(6);

        VBox box = new VBox(10, title, help, fileRow, previewTable, statusLabel, messagesArea);
        box.setPadding(new Insets(12));
        return box;
    }

    private void chooseFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose " + Character.toUpperCase(noun.charAt(0)) + noun.substring(1) + " CSV");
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
        statusLabel.setText(rows.size() + " " + noun + " row(s) ready to import"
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
            Outcome result = importRows(rows);
            imported = true;
            importButton.setDisable(true);
            int failed = result.errors().size();
            statusLabel.setText("Imported " + result.successCount() + " " + noun + "(s)"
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

    /** Reads the file into rows; blank lines are ignored. */
    private List<T> readFile(File file, List<String> problems) throws IOException {
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        List<List<String>> records = parseCsv(text);
        if (records.isEmpty()) {
            throw new IllegalArgumentException("The file is empty.");
        }
        Map<String, Integer> columns = new HashMap<>();
        List<String> header = records.get(0);
        for (int i = 0; i < header.size(); i++) {
            String key = headerAliases.get(normalise(header.get(i)));
            if (key != null) {
                columns.putIfAbsent(key, i);
            }
        }
        if (!columns.containsKey("name")) {
            throw new IllegalArgumentException("The first row must contain a \"Name\" column header.");
        }

        List<T> result = new ArrayList<>();
        int nextLine = 2 + lineBreaks(header);
        for (int r = 1; r < records.size(); r++) {
            List<String> record = records.get(r);
            int line = nextLine;
            nextLine += 1 + lineBreaks(record);
            if (record.stream().allMatch(String::isBlank)) {
                continue;
            }
            T row = toRow(key -> {
                Integer index = columns.get(key);
                return index != null && index < record.size() ? record.get(index) : null;
            }, line, problems);
            if (row != null) {
                result.add(row);
            }
        }
        return result;
    }

    /** Lower-cases a header cell and drops a byte-order mark, spaces, '_' and '-'. */
    private static String normalise(String header) {
        return header.replace("\uFEFF", "").trim().toLowerCase(Locale.ROOT).replaceAll("[\\s_\\-]", "");
    }

    /** Counts the line breaks (CRLF, LF or CR) kept inside the quoted fields of a record. */
    private static int lineBreaks(List<String> record) {
        int count = 0;
        for (String f : record) {
            for (int i = 0; i < f.length(); i++) {
                char c = f.charAt(i);
                if (c == '\n' || (c == '\r' && (i + 1 >= f.length() || f.charAt(i + 1) != '\n'))) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Splits CSV text into records of fields: commas separate fields, double quotes may wrap a
     * field (then commas and line breaks inside it are kept and "" stands for one quote), and
     * CRLF, LF or CR end a record.
     */
    private static List<List<String>> parseCsv(String text) {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        int start = text.startsWith("\uFEFF") ? 1 : 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                record.add(field.toString());
                field.setLength(0);
            } else if (c == '\r' || c == '\n') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                record.add(field.toString());
                field.setLength(0);
                records.add(record);
                record = new ArrayList<>();
            } else {
                field.append(c);
            }
        }
        if (field.length() > 0 || !record.isEmpty()) {
            record.add(field.toString());
            records.add(record);
        }
        return records;
    }
}
