/*
 * Gathers the Business Intelligence reports into one tab pane with one tab per report view. Every
 * report view is constructed here, when this container is created, even if its tab is never
 * opened.
 */
package com.ixrelio.intelligence.ui;

import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

/**
 * Container for Business Intelligence reporting. Hosts the reports as tabs.
 */
public class BusinessIntelligenceView extends BorderPane {

    public BusinessIntelligenceView() {
        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so the set of reports stays fixed for the life of the view.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: #F4F6F9;");

        tabPane.getTabs().addAll(
            new Tab("Sales & Profit", new SalesProfitSummaryView()),
            new Tab("Product Performance", new ProductPerformanceView()),
            new Tab("Bundle Performance", new BundlePerformanceView()),
            new Tab("Dead Stock", new DeadStockView()),
            new Tab("Profit by Group", new ProfitByGroupView()),
            new Tab("Business Value", new BusinessValueView()),
            new Tab("Business Projection", new BusinessProjectionView()),
            new Tab("Customer Ranking", new CustomerRankingView()),
                new Tab("Supplier Ranking", new SupplierRankingView())
        );

        setPadding(new Insets(0));
        setCenter(tabPane);
    }
}
