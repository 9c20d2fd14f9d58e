/*
 * Displays the business's net worth: a pie chart of asset categories next to a card listing total
 * assets, each liability, total liabilities and net value. refresh pulls one snapshot from the
 * business intelligence service and rebuilds both the chart and the card from it. It runs once at
 * construction and again on each Refresh click.
 */
package com.ixrelio.intelligence.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.intelligence.BusinessIntelligenceService;

import java.math.BigDecimal;

import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Business value snapshot: assets vs. liabilities and the resulting net business value.
 */
public class BusinessValueView extends BorderPane {

    /**
     * Fetched from the Spring context during construction, so that context must be running before
     * this view is built.
     */
    private final BusinessIntelligenceService biService = SpringContextHolder.getBean(BusinessIntelligenceService.class);

    private final PieChart assetChart = new PieChart();
    private final VBox summaryBox = new VBox(12);

    public BusinessValueView() {
        setPadding(new Insets(24));
        setTop(buildHeader());

        // Data loads immediately, and there is no catch here, so an exception from the service
        // propagates out of the constructor.
        refresh();
    }

    private VBox buildHeader() {
        Label title = new Label("Business Value");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        Button refreshButton = new Button("Refresh", new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.REFRESH_CW));
        refreshButton.setStyle(UiTheme.secondaryButtonStyle());
        refreshButton.setOnAction(e -> refresh());

        HBox titleRow = new HBox(title);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox actionRow = new HBox(spacer, refreshButton);

        // The chart and the summary card are configured here, and the VBox returned below carries
        // them as well as the title.
        assetChart.setPrefHeight(280);
        assetChart.setLegendSide(Side.RIGHT);
        summaryBox.setPadding(new Insets(20));
        summaryBox.setStyle(UiTheme.cardStyle());
        summaryBox.setPrefWidth(320);

        HBox content = new HBox(24, assetChart, summaryBox);
        HBox.setHgrow(assetChart, javafx.scene.layout.Priority.ALWAYS);

        // Everything, including the chart content, is placed in the BorderPane's top region; the
        // spacer pushes the Refresh button to the right of the title.
        return new VBox(16, new HBox(title, spacer2(), refreshButton), content);
    }

    private Region spacer2() {
        Region r = new Region();
        HBox.setHgrow(r, javafx.scene.layout.Priority.ALWAYS);
        return r;
    }

    private void refresh() {
        BusinessIntelligenceService.BusinessValueSnapshot snapshot = biService.businessValueSnapshot();

        // Clearing first means each refresh replaces the six slices rather than adding to them.
        assetChart.getData().clear();
        assetChart.getData().addAll(
                new PieChart.Data("Stock", toDouble(snapshot.stockValue())),
                new PieChart.Data("Cash", toDouble(snapshot.cashBalance())),
                new PieChart.Data("Bank", toDouble(snapshot.bankBalance())),
                new PieChart.Data("Mobile Money", toDouble(snapshot.mobileMoneyBalance())),
                new PieChart.Data("Customer Debts Owed to Us", toDouble(snapshot.customerDebtsOwed())),
                new PieChart.Data("Fixed Assets", toDouble(snapshot.fixedAssetsValue()))
        );

        summaryBox.getChildren().clear();
        // The card is rebuilt from scratch each time; only net value changes colour, green at zero
        // or above and red below.
        summaryBox.getChildren().addAll(
                summaryRow("Total Assets", snapshot.totalAssets(), "#27AE60"),
                summaryRow("Supplier Debts (Liability)", snapshot.supplierDebtsOwed(), "#EB5757"),
                summaryRow("Loan Liabilities", snapshot.loanLiabilitiesOwed(), "#EB5757"),
                new Separator(),
                summaryRow("Total Liabilities", snapshot.totalLiabilities(), "#EB5757"),
                new Separator(),
                summaryRow("Net Business Value", snapshot.netBusinessValue(),
                        snapshot.netBusinessValue().signum() >= 0 ? "#27AE60" : "#EB5757")
        );
    }

    private VBox summaryRow(String label, BigDecimal amount, String color) {
        Label l = new Label(label);
        l.setFont(Font.font("Segoe UI", 12));
        l.setTextFill(Color.web("#6B7688"));
        Label v = new Label(formatMoney(amount));
        v.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
        v.setTextFill(Color.web(color));
        return new VBox(2, l, v);
    }

    private double toDouble(BigDecimal amount) {
        // Null amounts become a zero slice, so a missing category contributes nothing to the pie.
        return amount == null ? 0 : amount.doubleValue();
    }

    /**
     * The sign is placed before the currency code rather than inside the number, so -1500 formats
     * as "-UGX 1,500" and 2500000 as "UGX 2,500,000".
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        String formatted = String.format("%,.0f", amount.abs());
        return (amount.signum() < 0 ? "-UGX " : "UGX ") + formatted;
    }
}
