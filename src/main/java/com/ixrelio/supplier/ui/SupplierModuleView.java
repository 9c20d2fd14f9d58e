/*
 * Lays out the supplier module as three fixed tabs: suppliers, new purchase and purchase history.
 * The history tab reloads both when a purchase is completed and whenever it is selected.
 */
package com.ixrelio.supplier.ui;

import com.ixrelio.purchase.ui.NewPurchaseView;
import com.ixrelio.purchase.ui.PurchaseHistoryView;

import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

public class SupplierModuleView extends BorderPane {

    public SupplierModuleView() {
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: #F4F6F9;");

        SupplierView supplierView = new SupplierView();
        NewPurchaseView newPurchaseView = new NewPurchaseView();
        PurchaseHistoryView purchaseHistoryView = new PurchaseHistoryView();

        // Completing a purchase reloads the history view at once, even if its tab is not showing.
        newPurchaseView.setOnPurchaseCompleted(purchaseHistoryView::refresh);

        Tab suppliersTab = new Tab("Suppliers", supplierView);
        Tab newPurchaseTab = new Tab("New Purchase", newPurchaseView);
        Tab historyTab = new Tab("Purchase History", purchaseHistoryView);

        // The handler fires on both selection and deselection, so the check limits the reload to
        // when the tab becomes selected.
        historyTab.setOnSelectionChanged(e -> {
            if (historyTab.isSelected()) {
                purchaseHistoryView.refresh();
            }
        });

        tabPane.getTabs().addAll(suppliersTab, newPurchaseTab, historyTab);
        setPadding(new Insets(0));
        setCenter(tabPane);
    }
}
