/*
 * Collects a free-text quotation line with a description, an optional unit, a whole-number
 * quantity and a unit price, and returns it as a custom QuotationCartLine. The OK button's event
 * filter first runs validate(), then tryBuild(). If either fails, the event is consumed, so the
 * dialog stays open with a red message. The result converter returns the built line on OK and null
 * on Cancel.
 */
package com.ixrelio.quotation.ui;

import java.math.BigDecimal;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

/**
 * Modal dialog for entering a custom (non-stocked) quotation line. The result is a
 * {@link QuotationCartLine} with {@code customDescription} set, and runs all field
 * validation on OK click.
 */
public class CustomLineDialog extends Dialog<QuotationCartLine> {

	private final TextField descriptionField = new TextField();
	private final TextField unitField = new TextField();
	/**
	 * Starts at 1 so a single-unit charge needs only a description and a price.
	 */
	private final TextField quantityField = new TextField("1");
	private final TextField priceField = new TextField();
	private final Label errorLabel = new Label();

	/**
	 * Filled only after validate() and tryBuild() both succeed; the result converter reads it.
	 */
	private QuotationCartLine builtResult;

	/** Creates the custom-line entry dialog. */
	public CustomLineDialog() {
		setTitle("Add Custom Line");
		initModality(Modality.APPLICATION_MODAL);

		getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		getDialogPane().setContent(buildForm());
		getDialogPane().setPrefWidth(380);

		errorLabel.setStyle("-fx-text-fill: #EB5757;");
		errorLabel.setWrapText(true);

		setResultConverter(buttonType ->
				buttonType == ButtonType.OK ? builtResult : null);

		Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
		// Consuming the ACTION event here stops OK from closing the dialog, which keeps invalid
		// input on screen for correction.
		okButton.addEventFilter(ActionEvent.ACTION, event -> {
			if (!validate()) {
				event.consume();
				return;
			}
			builtResult = tryBuild();
			if (builtResult == null) {
				event.consume();
			}
		});
	}

	private GridPane buildForm() {
		descriptionField.setPromptText("e.g. Installation charge, Transport");
		unitField.setPromptText("e.g. job, trip (optional)");
		priceField.setPromptText("Unit price");

		GridPane grid = new GridPane();
		grid.setHgap(12);
		grid.setVgap(10);
		grid.setPadding(new Insets(16, 8, 8, 8));

		int row = 0;
		grid.addRow(row++, mutedLabel("Description*"), descriptionField);
		grid.addRow(row++, mutedLabel("Unit"), unitField);
		grid.addRow(row++, mutedLabel("Quantity*"), quantityField);
		grid.addRow(row++, mutedLabel("Unit price*"), priceField);
		grid.add(errorLabel, 0, row, 2, 1);
		for (TextField f : List.of(descriptionField, unitField, quantityField, priceField)) {
			GridPane.setHgrow(f, Priority.ALWAYS);
		}
		return grid;
	}

	private Label mutedLabel(String text) {
		Label l = new Label(text);
		l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
		return l;
	}

	private boolean validate() {
		errorLabel.setText("");
		// Blank means empty or whitespace only, so "   " is rejected.
		if (descriptionField.getText() == null || descriptionField.getText().isBlank()) {
			errorLabel.setText("Enter a description.");
			return false;
		}
		// The broad catch covers non-integer quantities such as "1.5" and empty or non-numeric
		// prices, all of which give the same message. A price of zero passes, since only negative
		// prices are rejected.
		try {
			int qty = Integer.parseInt(quantityField.getText().trim());
			if (qty <= 0) {
				errorLabel.setText("Quantity must be greater than zero.");
				return false;
			}
			BigDecimal price = new BigDecimal(priceField.getText().trim());
			if (price.compareTo(BigDecimal.ZERO) < 0) {
				errorLabel.setText("Price cannot be negative.");
				return false;
			}
		} catch (Exception e) {
			errorLabel.setText("Enter a valid quantity and price.");
			return false;
		}
		return true;
	}

	private QuotationCartLine tryBuild() {
		try {
			QuotationCartLine line = QuotationCartLine.customLine();
			line.setCustomDescription(descriptionField.getText().trim());
			// A blank unit is stored as null rather than as an empty string.
			line.setUnitOfMeasure(unitField.getText() == null || unitField.getText().isBlank()
					? null : unitField.getText().trim());
			// Quantity and price are parsed again from the fields; validate() has already checked
			// them, so the catch below mainly surfaces errors raised by the line's setters.
			line.setQuantity(Integer.parseInt(quantityField.getText().trim()));
			line.setUnitPrice(new BigDecimal(priceField.getText().trim()));
			return line;
		} catch (Exception e) {
			errorLabel.setText(e.getMessage());
			return null;
		}
	}
}
