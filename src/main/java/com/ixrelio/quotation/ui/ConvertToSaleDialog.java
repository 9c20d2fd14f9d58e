/*
 * Turns a quotation into a sale through a modal form where the user picks cash or credit, enters
 * how much is paid now and picks the account it goes into. The OK button's event filter runs
 * validate() and then tryConvert(), which calls QuotationService.convertToSale; the dialog only
 * closes once that call returns a sale. The result converter then hands back the stored sale, or
 * null on Cancel. Cash sales must be paid in full, while credit sales accept any deposit from zero
 * up to the total.
 */
package com.ixrelio.quotation.ui;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.quotation.Quotation;
import com.ixrelio.quotation.QuotationItem;
import com.ixrelio.quotation.QuotationService;
import com.ixrelio.sales.Sale;

import java.math.BigDecimal;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Modal dialog for converting a quotation into a {@link Sale}.
 * <p>
 * Custom/non-stocked lines are not carried over. The dialog shows the total of the
 * sale that will be made (the stocked lines only) and runs validation on OK click.
 */
public class ConvertToSaleDialog extends Dialog<Sale> {

	/**
	 * Fetched from the Spring context when the dialog is built, so that context must be up before
	 * any instance is created.
	 */
	private final QuotationService quotationService =
			SpringContextHolder.getBean(QuotationService.class);
	private final Quotation quotation;
	/** The stocked lines' total: what the sale will come to, the custom lines left out. */
	private final BigDecimal saleTotal;

	private final ToggleGroup saleTypeGroup = new ToggleGroup();
	private final RadioButton cashRadio = new RadioButton("Cash");
	private final RadioButton creditRadio = new RadioButton("Credit");
	private final TextField amountPaidField = new TextField();
	private final ComboBox<CashBankTransaction.AccountType> accountBox = new ComboBox<>();
	private final Label errorLabel = new Label();

	/**
	 * Set only inside the OK filter after a conversion succeeds; the result converter returns this
	 * value, so it is the single hand-off from the service call to whoever shows the dialog.
	 */
	private Sale savedResult;

	/**
	 * Creates the dialog for the given quotation.
	 *
	 * @param quotation the quotation being converted
	 */
	public ConvertToSaleDialog(Quotation quotation) {
		this.quotation = quotation;
		this.saleTotal = quotation.getItems().stream().filter(QuotationItem::isStockedProduct)
				.map(QuotationItem::lineTotal).reduce(BigDecimal.ZERO, BigDecimal::add);

		setTitle("Convert to Sale — " + quotation.getQuotationNumber());
		initModality(Modality.APPLICATION_MODAL);

		getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		getDialogPane().setContent(buildForm());
		getDialogPane().setPrefWidth(440);
		getDialogPane().setPrefHeight(320);

		errorLabel.setStyle("-fx-text-fill: #EB5757;");
		errorLabel.setWrapText(true);

		// The conversion has already happened by the time this runs, so no service work happens
		// here; Cancel or closing the window always yields null.
		setResultConverter(buttonType ->
				buttonType == ButtonType.OK ? savedResult : null);

		Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
		// The filter sees the OK action before the dialog acts on it. Consuming the event keeps
		// the dialog open, on either a validation error or a failed conversion, so the user can
		// correct the input and try again without losing what they typed.
		okButton.addEventFilter(ActionEvent.ACTION, event -> {
			if (!validate()) {
				event.consume();
				return;
			}
			savedResult = tryConvert();
			if (savedResult == null) {
				event.consume();
			}
		});
	}

	private GridPane buildForm() {
		GridPane grid = new GridPane();
		grid.setHgap(16);
		grid.setVgap(10);
		grid.setPadding(new Insets(16, 16, 8, 16));

		ColumnConstraints labelCol = new ColumnConstraints();
		labelCol.setPercentWidth(25);
		ColumnConstraints fieldCol = new ColumnConstraints();
		fieldCol.setPercentWidth(75);
		grid.getColumnConstraints().addAll(labelCol, fieldCol);

		int row = 0;

		// Total line at top, large font
		Label totalLabel = new Label("Sale total:");
		totalLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
		// Grouped with no decimals, so a total of 1234567.5 shows as "UGX 1,234,568".
		Label totalValue = new Label("UGX " + String.format("%,.0f", saleTotal));
		totalValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));
		grid.add(totalLabel, 0, row);
		grid.add(totalValue, 1, row++);

		// Info note about custom/non-stocked lines
		Label infoLabel = new Label("Custom/non‑stocked lines are not carried over to the sale and should be invoiced separately.");
		infoLabel.setWrapText(true);
		infoLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");
		grid.add(infoLabel, 0, row, 2, 1);
		row++;

		// Sale type
		cashRadio.setToggleGroup(saleTypeGroup);
		creditRadio.setToggleGroup(saleTypeGroup);
		// Credit is the default because it is the only type that accepts the preset amount of "0".
		creditRadio.setSelected(true); // default to credit
		HBox saleTypeRow = new HBox(16, cashRadio, creditRadio);
		grid.add(mutedLabel("Sale type"), 0, row);
		grid.add(saleTypeRow, 1, row++);

		// Amount paid now
		amountPaidField.setPromptText("Amount paid now");
		amountPaidField.setText("0");
		Button fullButton = new Button("Full", new FontIcon(Feather.CHECK_CIRCLE));
		fullButton.setStyle(UiTheme.secondaryButtonStyle());
		// Fills in the exact total, which meets the cash rule since a payment equal to the total
		// passes the full-payment check.
		fullButton.setOnAction(e -> amountPaidField.setText(saleTotal.toPlainString()));
		HBox amountRow = new HBox(6, amountPaidField, fullButton);
		HBox.setHgrow(amountPaidField, Priority.ALWAYS);
		grid.add(mutedLabel("Amount paid"), 0, row);
		grid.add(amountRow, 1, row++);

		// Account for deposit
		accountBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
		accountBox.setValue(CashBankTransaction.AccountType.CASH);
		accountBox.setMaxWidth(Double.MAX_VALUE);
		grid.add(mutedLabel("Received into"), 0, row);
		grid.add(accountBox, 1, row++);

		// Error label
		grid.add(errorLabel, 0, row, 2, 1);

		// Set horizontal grow on every second grid child
		for (int i = 0; i < row; i++) {
			Node field = grid.getChildren().get(i * 2 + 1);
			GridPane.setHgrow(field, Priority.ALWAYS);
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

		// Both branches trim the text before parsing, so leading or trailing spaces are accepted;
		// any text BigDecimal cannot parse gives the format error rather than an exception.
		boolean isCash = cashRadio.isSelected();
		String paidText = amountPaidField.getText().trim();

		if (isCash) {
			// Cash sales require full payment
			if (paidText.isEmpty()) {
				errorLabel.setText("Amount paid is required for cash sales.");
				return false;
			}
			try {
				BigDecimal paid = new BigDecimal(paidText);
				if (paid.compareTo(BigDecimal.ZERO) <= 0) {
					errorLabel.setText("Amount paid must be greater than zero.");
					return false;
				}
				// Paying less than the total is rejected, but paying more is not. With a total of
				// 150000, entering 100000 fails and entering 150000 or 160000 passes.
				if (paid.compareTo(saleTotal) < 0) {
					errorLabel.setText("Cash sales require full payment (total = "
							+ saleTotal.toPlainString() + ").");
					return false;
				}
			} catch (NumberFormatException e) {
				errorLabel.setText("Invalid amount format.");
				return false;
			}
		} else {
			// Credit sales: amount must be between 0 and total (deposit optional)
			if (!paidText.isEmpty()) {
				try {
					BigDecimal paid = new BigDecimal(paidText);
					if (paid.compareTo(BigDecimal.ZERO) < 0 || paid.compareTo(saleTotal) > 0) {
						errorLabel.setText("Amount must be between 0 and the total.");
						return false;
					}
				} catch (NumberFormatException e) {
					errorLabel.setText("Invalid amount format.");
					return false;
				}
			}
		}

		return true;
	}

	private Sale tryConvert() {
		try {
			// The field is parsed again rather than reusing validate()'s value; an empty field
			// becomes ZERO, which only a credit sale can reach.
			BigDecimal amountPaid = amountPaidField.getText().trim().isEmpty()
					? BigDecimal.ZERO
					: new BigDecimal(amountPaidField.getText().trim());

			Sale.SaleType saleType = cashRadio.isSelected() ? Sale.SaleType.CASH : Sale.SaleType.CREDIT;

			return quotationService.convertToSale(
				quotation.getId(),
				amountPaid,
				accountBox.getValue(),
				saleType
			);
		} catch (Exception e) {
			// Any exception from the service, such as a rejected conversion, is shown as its
			// message, and the null return makes the OK filter keep the dialog open.
			errorLabel.setText(e.getMessage());
			return null;
		}
	}
}
