/*
 * Hosts the quotation screens in a three-tab pane and keeps them in step. The history and
 * analytics views are created once and live as long as the module. The create form in the first
 * tab is replaced by a new NewQuotationView whenever a quotation is saved or a draft or revision
 * is opened from history. Every save or conversion refreshes both long-lived views, and selecting
 * either of their tabs reloads it too.
 */
package com.ixrelio.quotation.ui;

import com.ixrelio.quotation.Quotation;

import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

/**
 * Container that hosts all quotation sub-views in a single tab module:
 * "New Quotation", "Quotations" (history) and "Analytics".
 */
public class QuotationModuleView extends BorderPane {

    private final TabPane tabPane = new TabPane();
    private final Tab newQuotationTab = new Tab("New Quotation");
    private final Tab historyTab = new Tab("Quotations");
    private final Tab analyticsTab = new Tab("Analytics");

    private final QuotationHistoryView historyView = new QuotationHistoryView();
    /**
     * Constructing this view already loads its data once, before its tab is ever selected.
     */
    private final QuotationAnalyticsView analyticsView = new QuotationAnalyticsView();

    public QuotationModuleView() {
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: #F4F6F9;");

        // Gives the first tab its initial, empty create form.
        showFreshCreateForm();

        // History tab — full history table + revise/edit callbacks
        historyView.setOnEditDraft(this::openForEditing);
        historyView.setOnRevise(this::openForRevision);
        // A conversion changes statuses and revenue figures, so both views reload.
        historyView.setOnConverted(() -> {
            historyView.refresh();
            analyticsView.refresh();
        });
        historyTab.setContent(historyView);
        // Refresh history when the tab is selected
        historyTab.setOnSelectionChanged(e -> {
            if (historyTab.isSelected()) {
               historyView.refresh();
            }
        });

        analyticsTab.setContent(analyticsView);
        // Refresh analytics when the tab is selected
        analyticsTab.setOnSelectionChanged(e -> {
            if (analyticsTab.isSelected()) {
                analyticsView.refresh();
            }
        });

        tabPane.getTabs().addAll(newQuotationTab, historyTab, analyticsTab);

        setPadding(new Insets(0));
        setCenter(tabPane);
    }

    /** Replaces the "New Quotation" tab content with a fresh create form. */
    private void showFreshCreateForm() {
        NewQuotationView view = new NewQuotationView();
        // The callback builds a new form before switching tabs, so the saved form is dropped and
        // the next visit to the first tab starts blank.
        view.setOnSaved(() -> {
            historyView.refresh();
            analyticsView.refresh();
            // After saving, switch back to a fresh create form
            showFreshCreateForm();
            tabPane.getSelectionModel().select(historyTab);
        });
        newQuotationTab.setContent(view);
    }

    /** Opens the New Quotation tab pre-loaded with a draft for editing. */
    private void openForEditing(Quotation draft) {
        // Replaces whatever the first tab held, including any unsaved input, and uses the same
        // save callback as a fresh form.
        NewQuotationView view = NewQuotationView.forEditingDraft(draft);
        view.setOnSaved(() -> {
            historyView.refresh();
            analyticsView.refresh();
            showFreshCreateForm();
            tabPane.getSelectionModel().select(historyTab);
        });
        newQuotationTab.setContent(view);
        // The tab is selected after its content is set, so the user lands directly on the loaded
        // draft.
        tabPane.getSelectionModel().select(newQuotationTab);
    }

    /** Opens the New Quotation tab pre-loaded as a revision of an existing quotation. */
    private void openForRevision(Quotation original) {
        // Follows the same flow as openForEditing, but the form is built by forRevision from the
        // chosen quotation.
        NewQuotationView view = NewQuotationView.forRevision(original);
        view.setOnSaved(() -> {
            historyView.refresh();
            analyticsView.refresh();
            showFreshCreateForm();
            tabPane.getSelectionModel().select(historyTab);
        });
        newQuotationTab.setContent(view);
        tabPane.getSelectionModel().select(newQuotationTab);
    }
}
