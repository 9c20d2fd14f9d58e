/*
 * Builds a modal, close-only dialog that shows one sale read-only: a header, a line-item table and
 * a single totals line. The constructor calls buildContent, which gets the table from buildTable
 * and formats amounts with money, discountTotal and displayDiscount. All sale values are read once
 * when the dialog opens. The only exception is the Returned column, which asks SaleReturnService
 * for each row as its cell value is built.
 */
package com.ixrelio.sales.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleItem;
import com.ixrelio.sales.SaleReturnService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;

/**
 * Read-only breakdown of a single sale: header details, every line with quantity and profit, and
 * the sale-level totals.
 *
 * <p>Each line also shows how much has already been returned for that item.
 */
public class SaleDetailDialog extends Dialog<Void> {

  private static final DateTimeFormatter DATE_FORMAT =
      DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");

  /**
   * Looked up from the Spring context when the field is initialised, which happens before the
   * constructor body calls buildContent, so the Returned column can use it.
   */
  private final SaleReturnService saleReturnService =
      SpringContextHolder.getBean(SaleReturnService.class);

  public SaleDetailDialog(Sale sale) {
    setTitle("Sale Details — " + sale.getSaleNumber());
    initModality(Modality.APPLICATION_MODAL);
    getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    getDialogPane().setContent(buildContent(sale));
    getDialogPane().setPrefWidth(700);
    getDialogPane().setPrefHeight(480);
  }

  /**
   * Lays out the rows from top to bottom: title, meta line, item table, totals, then optional
   * notes and void reason.
   */
  private VBox buildContent(Sale sale) {
    Label title = new Label(sale.getSaleNumber() + (sale.isVoided() ? "  (VOIDED)" : ""));
    title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 16));
    title.setTextFill(sale.isVoided() ? Color.web("#EB5757") : Color.web("#1E2B3C"));

    // A sale with no customer is labelled as a walk-in rather than left blank.
    String customerName =
        sale.getCustomer() != null ? sale.getCustomer().getName() : "Walk-in customer";
    Label meta =
        new Label(
            sale.getSaleDate().format(DATE_FORMAT)
                + "  ·  "
                + customerName
                + "  ·  "
                + sale.getSaleType()
                + "  ·  "
                + sale.getStatus());
    meta.setFont(Font.font("Segoe UI", 12));
    meta.setTextFill(Color.web("#6B7688"));

    TableView<SaleItem> table = buildTable();
    table.setItems(FXCollections.observableArrayList(sale.getItems()));

    // Realized profit comes from totalProfit and expected profit from expectedProfit; both feed
    // the profit text and the red-text check below.
    BigDecimal realized = sale.totalProfit();
    BigDecimal expected = sale.expectedProfit();

    // Checks run in order: a voided sale shows no figure, a draft shows only expected profit,
    // matching values collapse into one "Profit", and otherwise both values appear side by side.
    String profitText;
    if (sale.isVoided()) {
      profitText = "Profit: — (voided)";
    } else if (sale.getStatus() == Sale.SaleStatus.DRAFT) {
      profitText = "Expected Profit: " + money(expected);
    } else if (realized.compareTo(expected) == 0) {
      profitText = "Profit: " + money(realized);
    } else {
      profitText =
          "Realized Profit: "
              + money(realized)
              + "   ·   Expected Profit: "
              + money(expected);
    }
    Label totals =
        new Label(
            "Subtotal: "
                + money(sale.getSubtotal())
                + "   ·   Discount: "
                + money(discountTotal(sale))
                + "   ·   Total: "
                + money(sale.getTotal())
                + "   ·   Paid: "
                + money(sale.getAmountPaid())
                + "   ·   Balance Due: "
                + money(sale.getBalanceDue())
                + "   ·   "
                + profitText);
    totals.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 12));
    totals.setWrapText(true);
    // The totals line turns red only for a non-voided, non-draft sale whose realized profit is
    // below zero; a negative expected profit on a draft stays in the default colour.
    if (!sale.isVoided()
        && sale.getStatus() != Sale.SaleStatus.DRAFT
        && realized.signum() < 0) {
      totals.setTextFill(Color.web("#EB5757"));
    }

    VBox box = new VBox(10, title, meta, table, totals);
    // Blank or whitespace-only notes are skipped, so an empty "Notes:" line never appears.
    if (sale.getNotes() != null && !sale.getNotes().isBlank()) {
      box.getChildren().add(mutedNote("Notes: " + sale.getNotes()));
    }
    // The void reason appears only when the sale is voided and a reason is set.
    if (sale.isVoided() && sale.getVoidReason() != null) {
      Label voidInfo = mutedNote("Voided: " + sale.getVoidReason());
      voidInfo.setTextFill(Color.web("#EB5757"));
      box.getChildren().add(voidInfo);
    }
    box.setPadding(new Insets(8));
    return box;
  }

  private Label mutedNote(String text) {
    Label l = new Label(text);
    l.setFont(Font.font("Segoe UI", 11));
    l.setTextFill(Color.web("#6B7688"));
    l.setWrapText(true);
    return l;
  }

  private TableView<SaleItem> buildTable() {
    TableView<SaleItem> table = new TableView<>();

    TableColumn<SaleItem, String> nameCol = new TableColumn<>("Product");
    nameCol.setCellValueFactory(
        c -> new SimpleStringProperty(c.getValue().getProduct().getName()));
    nameCol.setPrefWidth(160);

    TableColumn<SaleItem, String> qtyCol = new TableColumn<>("Qty");
    // Items with a custom display unit show that unit's quantity and name, for example "2 boxes";
    // other items show the base quantity through plain.
    qtyCol.setCellValueFactory(
        c ->
            new SimpleStringProperty(
                c.getValue().hasCustomDisplayUnit()
                    ? c.getValue().getDisplayUnitQuantity().stripTrailingZeros().toPlainString()
                        + " "
                        + c.getValue().getDisplayUnitName()
                    : plain(c.getValue().getQuantity())));

    TableColumn<SaleItem, String> returnedCol = new TableColumn<>("Returned");
    returnedCol.setCellValueFactory(
        c -> {
          SaleItem item = c.getValue();
          // This is one service call per row, made whenever the cell value is computed.
          BigDecimal returned = saleReturnService.returnedQuantityForSaleItem(item.getId());
          // Show blank when nothing has been returned yet.
          return new SimpleStringProperty(
              returned.compareTo(BigDecimal.ZERO) > 0
                  ? returned.stripTrailingZeros().toPlainString()
                  : "");
        });
    returnedCol.setPrefWidth(80);
    returnedCol.setStyle("-fx-alignment: CENTER;");

    TableColumn<SaleItem, String> priceCol = new TableColumn<>("Unit Price");
    priceCol.setCellValueFactory(
        c -> {
          SaleItem item = c.getValue();
          BigDecimal qty = item.hasCustomDisplayUnit() ? item.getDisplayUnitQuantity() : item.getQuantity();
          // The unit price is the line's final price divided by the quantity shown (in its display
          // unit when it has one), rounded half-up to 2 places; for example 1000 / 3 gives 333.33,
          // which money shows as "UGX 333". A zero quantity shows 0 instead of dividing, because
          // BigDecimal throws on division by zero.
          return new SimpleStringProperty(
              money(
                  qty.compareTo(BigDecimal.ZERO) == 0
                      ? BigDecimal.ZERO
                      : item.getFinalPrice().divide(qty, 2, RoundingMode.HALF_UP)));
        });

    TableColumn<SaleItem, String> discountCol = new TableColumn<>("Discount");
    discountCol.setCellValueFactory(
        c ->
            new SimpleStringProperty(
                money(displayDiscount(c.getValue().getDiscountAmount()))));

    TableColumn<SaleItem, String> totalCol = new TableColumn<>("Line Total");
    totalCol.setCellValueFactory(
        c -> new SimpleStringProperty(money(c.getValue().getFinalPrice())));

    TableColumn<SaleItem, String> profitCol = new TableColumn<>("Expected Profit");
    profitCol.setCellValueFactory(
        c -> new SimpleStringProperty(money(c.getValue().getProfit())));

    table.getColumns().addAll(List.of(nameCol, qtyCol, returnedCol, priceCol, discountCol, totalCol, profitCol));
    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    table.setPrefHeight(280);
    table.setPlaceholder(new Label("No items on this sale."));
    return table;
  }

  /**
   * A null quantity is shown as "0", and trailing zeros are dropped, so 5.000 becomes "5".
   */
  private String plain(BigDecimal value) {
    return value == null ? "0" : value.stripTrailingZeros().toPlainString();
  }

  /**
   * Adds up the clamped per-item discounts, so the header discount always matches the sum of the
   * Discount column. For example, discounts of 500, -200 and null give 500 + 0 + 0 = 500.
   */
  private BigDecimal discountTotal(Sale sale) {
    BigDecimal total = BigDecimal.ZERO;
    for (SaleItem item : sale.getItems()) total = total.add(displayDiscount(item.getDiscountAmount()));
    return total;
  }

  /**
   * Null becomes zero and negative amounts are clamped to zero, so only positive discounts are
   * ever displayed.
   */
  private BigDecimal displayDiscount(BigDecimal amount) {
    if (amount == null) return BigDecimal.ZERO;
    return amount.max(BigDecimal.ZERO);
  }

  /**
   * Formats the amount with grouping and no decimals, rounding half-up, so 1234.5 becomes "UGX
   * 1,235"; null becomes "UGX 0".
   */
  private String money(BigDecimal amount) {
    if (amount == null) return "UGX 0";
    return "UGX " + String.format("%,.0f", amount);
  }
}
