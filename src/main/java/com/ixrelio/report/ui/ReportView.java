/*
 * Groups the report screens into one tab pane whose six tabs cannot be closed, so each report
 * stays reachable for the life of the view.
 */
package com.ixrelio.report.ui;

import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

public class ReportView extends BorderPane {

    public ReportView() {
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: #F4F6F9;");

        // Every report view is constructed here when ReportView is, so PurchaseReportView has
        // already loaded this month's data before its tab is first selected.
        Tab salesReportTab = new Tab("Sales Report", new SalesReportView());
        Tab profitLossTab = new Tab("Profit & Loss", new ProfitLossReportView());
        Tab stockReportTab = new Tab("Stock Report", new StockReportView());
        Tab purchaseReportTab = new Tab("Purchase Report", new PurchaseReportView());
        Tab customerStatementTab = new Tab("Customer Statement", new CustomerStatementView());
        Tab supplierStatementTab = new Tab("Supplier Statement", new SupplierStatementView());

        tabPane.getTabs().addAll(salesReportTab, profitLossTab, stockReportTab, purchaseReportTab, customerStatementTab, supplierStatementTab);
        setPadding(new Insets(0));
        setCenter(tabPane);
    }
}
