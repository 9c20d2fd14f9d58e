/*
 * Shows a sale's products in a modal, close-only dialog that can switch between a table and a grid
 * of product cards, and adds a services table when the sale has service lines. buildContent builds
 * both views into one StackPane. List and grid toggle buttons call switchView, which sets both
 * visible and managed on each view, so the hidden one takes no layout space. The grid loads every
 * product's default image in one batch lookup and reuses product cards, trimmed to read-only.
 */
package com.ixrelio.sales.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductImage;
import com.ixrelio.product.ProductImageService;
import com.ixrelio.product.ui.ProductCard;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleItem;
import com.ixrelio.services.SaleServiceLine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class SaleItemsDialog extends Dialog<Void> {

  /**
   * Held in a field because the builder methods read it after the constructor has assigned it; the
   * assignment must come before buildContent.
   */
  private final Sale sale;
  private final ProductImageService productImageService =
      SpringContextHolder.getBean(ProductImageService.class);

  private final TableView<SaleItem> tableView = new TableView<>();
  private final FlowPane gridPane = new FlowPane();
  /**
   * Holds both the table and the grid stacked on top of each other; only the visible, managed one
   * takes up space.
   */
  private final StackPane switcher = new StackPane();
  private final ToggleGroup viewToggleGroup = new ToggleGroup();
  private final ToggleButton listToggle = new ToggleButton("List", new FontIcon(Feather.LIST));
  private final ToggleButton gridToggle = new ToggleButton("Grid", new FontIcon(Feather.GRID));

  public SaleItemsDialog(Sale sale) {
    this.sale = sale;
    setTitle("Sale Items – " + sale.getSaleNumber());
    initModality(Modality.APPLICATION_MODAL);
    getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    getDialogPane().setContent(buildContent());
    getDialogPane().setPrefWidth(700);
    getDialogPane().setPrefHeight(500);
    // This runs after buildContent so the initial state matches the selected List toggle: the
    // table is shown and the grid is hidden.
    listToggle.setSelected(true);
    switchView(false);
  }

  private VBox buildContent() {
    Label titleLabel = new Label("Items in " + sale.getSaleNumber());
    titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

    // Toggle buttons
    listToggle.setToggleGroup(viewToggleGroup);
    gridToggle.setToggleGroup(viewToggleGroup);
    listToggle.setStyle(UiTheme.secondaryButtonStyle());
    gridToggle.setStyle(UiTheme.secondaryButtonStyle());
    // Each button forces its own view when pressed; the view does not depend on which toggle the
    // group reports as selected.
    listToggle.setOnAction(e -> switchView(false));
    gridToggle.setOnAction(e -> switchView(true));

    HBox toggleBar = new HBox(8, listToggle, gridToggle);
    toggleBar.setAlignment(Pos.CENTER_LEFT);

    // Both views are built up front, so switching later only changes visibility and loads no
    // images.
    buildTable();
    buildGrid();
    switcher.getChildren().addAll(tableView, gridPane);
    tableView.setVisible(true);
    tableView.setManaged(true);
    gridPane.setVisible(false);
    gridPane.setManaged(false);

    VBox content = new VBox(12, titleLabel, toggleBar, switcher);
    // The services section is added only when there are service lines, so product-only sales show
    // no empty services table.
    if (!sale.getServiceLines().isEmpty()) {
      content.getChildren().add(buildServicesSection());
    }
    content.setPadding(new Insets(16));
    VBox.setVgrow(switcher, Priority.ALWAYS);
    return content;
  }

  private VBox buildServicesSection() {
    Label heading = new Label("Services");
    heading.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

    TableView<SaleServiceLine> table = new TableView<>();

    TableColumn<SaleServiceLine, String> nameCol = new TableColumn<>("Service");
    nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getServiceName()));
    nameCol.setPrefWidth(180);

    TableColumn<SaleServiceLine, String> qtyCol = new TableColumn<>("Qty");
    qtyCol.setCellValueFactory(
        c -> new SimpleStringProperty(c.getValue().getQuantity().stripTrailingZeros().toPlainString()));
    qtyCol.setPrefWidth(60);

    TableColumn<SaleServiceLine, String> workerCol = new TableColumn<>("Done by");
    workerCol.setCellValueFactory(
        c -> new SimpleStringProperty(c.getValue().getWorkerName() != null
            ? c.getValue().getWorkerName() : "-"));
    workerCol.setPrefWidth(120);

    TableColumn<SaleServiceLine, String> priceCol = new TableColumn<>("Price");
    priceCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getFinalPrice())));
    priceCol.setPrefWidth(110);

    TableColumn<SaleServiceLine, String> profitCol = new TableColumn<>("Job profit");
    profitCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().jobProfit())));
    profitCol.setPrefWidth(110);

    table.getColumns().addAll(nameCol, qtyCol, workerCol, priceCol, profitCol);
    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    table.setItems(FXCollections.observableArrayList(sale.getServiceLines()));
    table.setPrefHeight(150);
    return new VBox(6, heading, table);
  }

  /**
   * Fills the shared tableView field with the list view: name, quantity, unit price and line total
   * only, with no discount, profit or returned columns.
   */
  private void buildTable() {
    TableColumn<SaleItem, String> nameCol = new TableColumn<>("Product");
    nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getProduct().getName()));
    nameCol.setPrefWidth(200);

    TableColumn<SaleItem, String> qtyCol = new TableColumn<>("Qty");
    qtyCol.setCellValueFactory(
        c -> {
          SaleItem item = c.getValue();
          String qtyStr;
          // The quantity uses the custom display unit when there is one, matching the rule used in
          // the detail dialog.
          if (item.hasCustomDisplayUnit()) {
            qtyStr = item.getDisplayUnitQuantity().stripTrailingZeros().toPlainString() + " " + item.getDisplayUnitName();
          } else {
            qtyStr = item.getQuantity().stripTrailingZeros().toPlainString();
          }
          return new SimpleStringProperty(qtyStr);
        });
    qtyCol.setPrefWidth(100);

    TableColumn<SaleItem, String> unitPriceCol = new TableColumn<>("Unit Price");
    unitPriceCol.setCellValueFactory(
        c -> {
          SaleItem item = c.getValue();
          BigDecimal qty = item.hasCustomDisplayUnit() ? item.getDisplayUnitQuantity() : item.getQuantity();
          // The unit price is the final price divided by the quantity shown (in its display unit
          // when it has one), rounded half-up to 2 places, with a zero quantity giving zero so the
          // division cannot throw.
          BigDecimal unitPrice =
              qty.compareTo(BigDecimal.ZERO) == 0
                  ? BigDecimal.ZERO
                  : item.getFinalPrice().divide(qty, 2, RoundingMode.HALF_UP);
          return new SimpleStringProperty(formatMoney(unitPrice));
        });
    unitPriceCol.setPrefWidth(120);

    TableColumn<SaleItem, String> lineTotalCol = new TableColumn<>("Line Total");
    lineTotalCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getFinalPrice())));
    lineTotalCol.setPrefWidth(120);

    tableView.getColumns().addAll(nameCol, qtyCol, unitPriceCol, lineTotalCol);
    tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    tableView.setItems(FXCollections.observableArrayList(sale.getItems()));
    tableView.setPlaceholder(new Label("No items on this sale."));
  }

  /**
   * Builds one product card per sale item in the FlowPane. An empty sale gets a single placeholder
   * label and skips the image lookup entirely.
   */
  private void buildGrid() {
    List<SaleItem> items = sale.getItems();
    if (items.isEmpty()) {
      gridPane.getChildren().add(new Label("No items on this sale."));
      return;
    }

    // Collects one product id per item, so a product that appears on several lines is listed more
    // than once.
    List<Long> productIds = items.stream().map(item -> item.getProduct().getId()).collect(Collectors.toList());
    Map<Long, ProductImage> imageMap = productImageService.findDefaultImagesByProductIds(productIds);

    for (SaleItem item : items) {
      Product product = item.getProduct();
      // Uses the product's default image from the batch result when there is one, and otherwise
      // falls back to the image path stored on the product.
      String imagePath = imageMap.containsKey(product.getId())
              ? imageMap.get(product.getId()).getImagePath()
              : product.getImagePath();
      ProductCard card = new ProductCard(product, null, imagePath, null, null);
      card.setCursor(Cursor.DEFAULT);

      // Hide the card's trailing action row; these cards are read-only.
      VBox infoBox = (VBox) card.getChildren().get(1);
      // Treats child 1 of the card as its info VBox and hides that box's last child only when it
      // is an HBox; setManaged(false) also removes the space it would take.
      if (!infoBox.getChildren().isEmpty()) {
        Node lastChild = infoBox.getChildren().get(infoBox.getChildren().size() - 1);
        if (lastChild instanceof HBox) {
          lastChild.setVisible(false);
          lastChild.setManaged(false);
        }
      }

      // The grid shows the base quantity even for items that have a custom display unit, unlike
      // the table's Qty column.
      Label qtyLabel = new Label("Qty: " + item.getQuantity().stripTrailingZeros().toPlainString());
      qtyLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #6B7688;");
      BigDecimal qty = item.getQuantity();
      BigDecimal unitPrice =
          qty.compareTo(BigDecimal.ZERO) == 0
              ? BigDecimal.ZERO
              : item.getFinalPrice().divide(qty, 2, RoundingMode.HALF_UP);
      Label priceLabel = new Label("Unit: " + formatMoney(unitPrice));
      priceLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #6B7688;");
      VBox extraInfo = new VBox(2, qtyLabel, priceLabel);
      extraInfo.setPadding(new Insets(2, 0, 0, 0));
      infoBox.getChildren().add(extraInfo);

      gridPane.getChildren().add(card);
    }
    // Gaps and padding are applied only on the non-empty path, because the early return for an
    // empty sale skips these lines.
    gridPane.setHgap(12);
    gridPane.setVgap(12);
    gridPane.setPadding(new Insets(8));
  }

  /**
   * Visibility and managed are set together for each view, so the hidden one is neither drawn nor
   * given layout space in the StackPane.
   */
  private void switchView(boolean grid) {
    tableView.setVisible(!grid);
    tableView.setManaged(!grid);
    gridPane.setVisible(grid);
    gridPane.setManaged(grid);
  }

  /**
   * Formats with grouping and no decimals, rounding half-up, and prefixes "UGX "; null becomes
   * "UGX 0".
   */
  private String formatMoney(BigDecimal amount) {
    if (amount == null) return "UGX 0";
    return "UGX " + String.format("%,.0f", amount);
  }
}
