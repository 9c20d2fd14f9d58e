/*
 * Hosts four inventory screens as tabs that cannot be closed and keeps them in step. A stock
 * change reported by the stock-levels screen refreshes both history screens, and each history tab
 * also reloads whenever it becomes selected.
 */
package com.ixrelio.inventory.ui;

import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

public class InventoryView extends BorderPane {

    public InventoryView() {
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: #F4F6F9;");

        StockLevelsView stockLevelsView = new StockLevelsView();
        MovementHistoryView historyView = new MovementHistoryView();
        InventoryAdjustmentHistoryView adjustmentHistoryView = new InventoryAdjustmentHistoryView();
        StockTakeView stockTakeView = new StockTakeView();

        // Both history views are created before this callback, so it can refresh them directly.
        stockLevelsView.setOnStockChanged(() -> {
            historyView.refresh();
            adjustmentHistoryView.refresh();
        });

        Tab stockTab = new Tab("Stock Levels", stockLevelsView);
        Tab adjustmentHistoryTab = new Tab("Adjustment History", adjustmentHistoryView);
        // The handler runs on both selection and deselection; the isSelected check limits
        // reloading to the moment the tab is opened.
        adjustmentHistoryTab.setOnSelectionChanged(e -> {
            if (adjustmentHistoryTab.isSelected()) {
                adjustmentHistoryView.refresh();
            }
        });
        Tab stockTakeTab = new Tab("Stock Take", stockTakeView);
        Tab historyTab = new Tab("Movement History", historyView);
        historyTab.setOnSelectionChanged(e -> {
            if (historyTab.isSelected()) historyView.refresh();
        });

        tabPane.getTabs().addAll(stockTab, adjustmentHistoryTab, stockTakeTab, historyTab);
        setPadding(new Insets(0));
        setCenter(tabPane);
    }
}
