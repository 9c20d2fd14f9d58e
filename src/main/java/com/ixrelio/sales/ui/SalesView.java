/*
 * Builds a two-tab sales screen with a new-sale form and a sales history list, and wires them
 * together. A completed sale refreshes the history, and editing a draft or a sale from the history
 * loads it into the form and switches to the New Sale tab.
 */
package com.ixrelio.sales.ui;

import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

/**
 * Wrapper — hosts NewSaleView and SalesHistoryView as tabs.
 * After a sale is completed the history table is refreshed.
 */
public class SalesView extends BorderPane {

    public SalesView() {
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: #F4F6F9;");

        NewSaleView     newSaleView     = new NewSaleView();
        SalesHistoryView historyView     = new SalesHistoryView();

        Tab newSaleTab = new Tab("New Sale", newSaleView);
        Tab historyTab = new Tab("Sales History", historyView);

        // Completing a sale refreshes the history even while its tab is hidden.
        newSaleView.setOnSaleCompleted(historyView::refresh);

        // Edit Draft flow: prefill NewSaleView from the draft and switch to New Sale tab
        historyView.setOnEditDraft(sale -> {
            newSaleView.prefillFromSale(sale);
            tabPane.getSelectionModel().select(newSaleTab);
        });

        // Edit Sale flow: prefill NewSaleView from the sale and switch to New Sale tab
        historyView.setOnEditSale(sale -> {
            newSaleView.prefillFromSale(sale);
            tabPane.getSelectionModel().select(newSaleTab);
        });

        // Refresh history every time user switches to the Sales History tab
        historyTab.setOnSelectionChanged(e -> {
            if (historyTab.isSelected()) historyView.refresh();
        });

        tabPane.getTabs().addAll(newSaleTab, historyTab);
        setPadding(new Insets(0));
        setCenter(tabPane);
    }
}
