/*
 * Modal dialog that records the sale or disposal of an asset by passing price, date and receiving
 * account to AssetService.sell. Whenever the price or date changes, it recomputes the asset's
 * value on that date and shows the gain or loss against the typed price. The OK button, relabelled
 * Sell, has an event filter that runs trySave first and consumes the event on failure, so the
 * dialog stays open with the error shown. The result converter then returns the outcome stored in
 * saved.
 */
package com.ixrelio.asset.ui;

import com.ixrelio.asset.Asset;
import com.ixrelio.asset.AssetService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

public class SellAssetDialog extends Dialog<Boolean> {

    private final AssetService assetService = SpringContextHolder.getBean(AssetService.class);
    private final Asset asset;
    private final TextField priceField = new TextField();
    private final DatePicker datePicker = new DatePicker(LocalDate.now());
    private final ComboBox<CashBankTransaction.AccountType> accountBox = new ComboBox<>();
    private final Label resultLabel = new Label();
    private final Label errorLabel = new Label();
    /**
     * Null until Sell is pressed; written by the OK filter and read by the result converter.
     */
    private Boolean saved;

    public SellAssetDialog(Asset asset) {
        this.asset = asset;
        setTitle("Sell Asset — " + asset.getName());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(440);
        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Cancel or closing gives false; OK gives saved, which is true whenever the dialog
        // actually closes through OK, because any failure consumes the event.
        setResultConverter(bt -> bt == ButtonType.OK ? saved : false);
        Button ok = (Button) getDialogPane().lookupButton(ButtonType.OK);
        ok.setText("Sell");
        // A filter runs before the dialog's own OK handling, so consuming the event here is what
        // stops the dialog from closing.
        ok.addEventFilter(ActionEvent.ACTION, e -> {
            saved = trySave();
            if (saved == null || !saved) {
                e.consume();
            }
        });
        // Fills the summary with the value as of today before the user types anything.
        updateResult();
    }

    private GridPane buildForm() {
        priceField.setPromptText("Amount received (0 if scrapped or given away)");
        accountBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
        accountBox.setValue(CashBankTransaction.AccountType.CASH);
        accountBox.setMaxWidth(Double.MAX_VALUE);
        datePicker.setMaxWidth(Double.MAX_VALUE);

        // Both listeners feed the same preview; the account choice does not change it, so it has
        // none.
        priceField.textProperty().addListener((o, a, b) -> updateResult());
        datePicker.valueProperty().addListener((o, a, b) -> updateResult());

        resultLabel.setWrapText(true);
        resultLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold;");

        GridPane grid = new GridPane();
        grid.setHgap(12); grid.setVgap(10); grid.setPadding(new Insets(16, 8, 8, 8));
        ColumnConstraints labelCol = new ColumnConstraints(); labelCol.setPercentWidth(32);
        ColumnConstraints inputCol = new ColumnConstraints(); inputCol.setPercentWidth(68); inputCol.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labelCol, inputCol);

        int row = 0;
        grid.addRow(row++, label("Sale price*"), priceField);
        grid.addRow(row++, label("Sale date*"), datePicker);
        grid.addRow(row++, label("Received in*"), accountBox);
        grid.add(resultLabel, 0, row++, 2, 1);
        grid.add(errorLabel, 0, row, 2, 1);
        GridPane.setHgrow(priceField, Priority.ALWAYS);
        return grid;
    }

    private void updateResult() {
        // An empty date picker falls back to today only for this preview; trySave passes the
        // picker value unchanged.
        LocalDate date = datePicker.getValue() != null ? datePicker.getValue() : LocalDate.now();
        BigDecimal book = asset.valueOn(date);
        // Groups thousands and drops decimals, rounding half up for BigDecimal, so 1234567.5 shows
        // as 1,234,568.
        String text = "Value on that date: UGX " + String.format("%,.0f", book);
        String color = "#6B7688";
        try {
            if (!priceField.getText().isBlank()) {
                // Commas are stripped so grouped input parses; e.g. value 1,200,000 and price
                // "1,500,000" give diff 300,000 and "gain of UGX 300,000". A zero difference is
                // shown as a gain.
                BigDecimal price = new BigDecimal(priceField.getText().trim().replace(",", ""));
                BigDecimal diff = price.subtract(book);
                text += "   →   " + (diff.signum() >= 0 ? "gain of UGX " : "loss of UGX ") + String.format("%,.0f", diff.abs());
                color = diff.signum() >= 0 ? "#27AE60" : "#EB5757";
            }
        } catch (NumberFormatException ignored) {
            // Not a number yet — just leave the book value written above.
        }
        resultLabel.setText(text);
        resultLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: " + color + ";");
    }

    private Boolean trySave() {
        errorLabel.setText("");
        try {
            // A blank field makes BigDecimal("") throw NumberFormatException, so an empty price
            // gets the same message as bad text. Sign and range are not checked here.
            BigDecimal price = new BigDecimal(priceField.getText().trim().replace(",", ""));
            assetService.sell(asset.getId(), price, datePicker.getValue(), accountBox.getValue());
            return true;
        } catch (NumberFormatException e) {
            errorLabel.setText("Enter a valid sale price.");
            return false;
        } catch (Exception e) {
            // Any rejection from the service is shown as its message text, and the dialog stays
            // open.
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
