/*
 * Modal dialog that records a new value for an asset as of a chosen date through
 * AssetService.updateValue. The current value is shown above the form for reference. OK runs
 * trySave inside an event filter and consumes the event on failure, so the dialog stays open with
 * the error. The result converter reports true only after a successful save. Unlike the sale
 * dialog, it shows no live preview.
 */
package com.ixrelio.asset.ui;

import com.ixrelio.asset.Asset;
import com.ixrelio.asset.AssetService;
import com.ixrelio.core.SpringContextHolder;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

/** Records a new value for an asset as of a chosen date. */
public class UpdateAssetValueDialog extends Dialog<Boolean> {

    private final AssetService assetService = SpringContextHolder.getBean(AssetService.class);
    private final Asset asset;
    private final TextField valueField = new TextField();
    private final DatePicker datePicker = new DatePicker(LocalDate.now());
    private final Label errorLabel = new Label();
    /**
     * Null until OK is pressed; written by the OK filter and read by the result converter.
     */
    private Boolean saved;

    public UpdateAssetValueDialog(Asset asset) {
        this.asset = asset;
        setTitle("Update Value — " + asset.getName());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(420);
        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Cancel or closing gives false; OK gives the saved outcome, which is true when the dialog
        // closes, because failed saves never reach this point.
        setResultConverter(bt -> bt == ButtonType.OK ? saved : false);
        Button ok = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // Consuming the ACTION event in this filter blocks the dialog's default close on OK.
        ok.addEventFilter(ActionEvent.ACTION, e -> {
            saved = trySave();
            if (saved == null || !saved) {
                e.consume();
            }
        });
    }

    private GridPane buildForm() {
        // Computed once when the dialog is built; it is not refreshed if the date or the entered
        // value changes.
        Label current = new Label("Currently valued at UGX " + String.format("%,.0f", asset.currentValue()));
        current.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        valueField.setPromptText("New value (UGX)");
        datePicker.setMaxWidth(Double.MAX_VALUE);

        GridPane grid = new GridPane();
        grid.setHgap(12); grid.setVgap(10); grid.setPadding(new Insets(16, 8, 8, 8));
        ColumnConstraints labelCol = new ColumnConstraints(); labelCol.setPercentWidth(32);
        ColumnConstraints inputCol = new ColumnConstraints(); inputCol.setPercentWidth(68); inputCol.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labelCol, inputCol);

        int row = 0;
        grid.add(current, 0, row++, 2, 1);
        grid.addRow(row++, label("New value*"), valueField);
        // Not marked required. The picker starts at today, but a cleared picker passes null on to
        // updateValue.
        grid.addRow(row++, label("As of"), datePicker);
        grid.add(errorLabel, 0, row, 2, 1);
        GridPane.setHgrow(valueField, Priority.ALWAYS);
        return grid;
    }

    private Boolean trySave() {
        errorLabel.setText("");
        try {
            // Commas are stripped so "2,500,000" parses as 2500000; blank or non-numeric text
            // throws NumberFormatException and shows the prompt below.
            BigDecimal value = new BigDecimal(valueField.getText().trim().replace(",", ""));
            assetService.updateValue(asset.getId(), value, datePicker.getValue());
            return true;
        } catch (NumberFormatException e) {
            errorLabel.setText("Enter a valid value.");
            return false;
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return false;
        }
    }

    private Label label(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #1E2B3C; -fx-font-size: 13px;");
        l.setAlignment(Pos.CENTER_RIGHT);
        l.setMaxWidth(Double.MAX_VALUE);
        return l;
    }
}
