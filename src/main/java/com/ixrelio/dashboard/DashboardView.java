/*
 * Builds a scrollable dashboard from figures fetched from other services, rebuilding the whole
 * content tree when constructed and on every refresh. buildContent first stores the current user's
 * visible widget set in the visible field, and every builder then checks that set through shows(),
 * so the builders must run after that assignment. KPI tiles go into a wrapping row and the three
 * list panels into a bottom row; if neither row gets any children, a notice is added in their
 * place. The header can also email today's summary to the owner addresses, sending on a background
 * thread and reporting the outcome in alerts.
 */
package com.ixrelio.dashboard;

import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.expense.ExpenseService;
import com.ixrelio.loan.Loan;
import com.ixrelio.loan.LoanService;
import com.ixrelio.messaging.BusinessSnapshotProvider;
import com.ixrelio.messaging.MessageLog;
import com.ixrelio.messaging.MessageLogService;
import com.ixrelio.messaging.MessagingSettings;
import com.ixrelio.messaging.MessagingSettingsService;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.report.ReportPdfService;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SalesService;
import com.ixrelio.supplier.SupplierService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The main overview screen — read-only summaries pulled from other parts of the app
 * (no data of its own): KPI cards, low stock alerts, recent transactions, loan reminders.
 */
public class DashboardView extends ScrollPane {

    /**
     * Formats sale timestamps in recent transaction rows as day, short month name and 24-hour
     * time.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("dd MMM, HH:mm");
    private static final DateTimeFormatter DUE_DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM");

    /**
     * Every service is looked up from the Spring context while the fields initialise, so the
     * context must be ready before this view is constructed; the references never change
     * afterwards.
     */
    private final ProductService productService = SpringContextHolder.getBean(ProductService.class);
    private final SalesService salesService = SpringContextHolder.getBean(SalesService.class);
    private final CustomerService customerService = SpringContextHolder.getBean(CustomerService.class);
    private final SupplierService supplierService = SpringContextHolder.getBean(SupplierService.class);
    private final ExpenseService expenseService = SpringContextHolder.getBean(ExpenseService.class);
    private final CashBankService cashBankService = SpringContextHolder.getBean(CashBankService.class);
    private final LoanService loanService = SpringContextHolder.getBean(LoanService.class);
    private final MessagingSettingsService messagingSettingsService = SpringContextHolder.getBean(MessagingSettingsService.class);
    private final MessageLogService messageLogService = SpringContextHolder.getBean(MessageLogService.class);
    private final BusinessSnapshotProvider businessSnapshotProvider = SpringContextHolder.getBean(BusinessSnapshotProvider.class);
    private final ReportPdfService reportPdfService = SpringContextHolder.getBean(ReportPdfService.class);
    private final DashboardVisibilityService visibilityService = SpringContextHolder.getBean(DashboardVisibilityService.class);

    // Captured once per buildContent() call — shows() reads this so the visible widgets
    // are only resolved a single time per refresh. Empty until first build.
    private Set<DashboardWidget> visible = Set.of();

    /**
     * Fit-to-width stretches the content to the viewport width, so the wrapping KPI row reflows as
     * the window resizes instead of scrolling sideways.
     */
    public DashboardView() {
        setFitToWidth(true);
        setStyle("-fx-background-color: transparent;");
        setContent(buildContent());
    }

    /**
     * Replaces the whole content tree, so visibility and every figure are read again; nothing is
     * updated in place, and scroll position and focus inside the old content are lost.
     */
    public void refresh() {
        setContent(buildContent());
    }

    private VBox buildContent() {
        // Must come first, because the header, KPI and panel builders below all read this snapshot
        // through shows().
        visible = visibilityService.visibleForCurrentUser();

        // Each region below is only added to the layout if its widget is visible for the
        // current user (see DashboardWidget).
        HBox header = buildHeaderRow();

        // The header is always present, so content is never fully empty even when no widget is
        // visible.
        VBox content = new VBox(20, header);
        content.setPadding(new Insets(24));

        // The KPI row is added only when at least one KPI widget is visible, so an empty FlowPane
        // never adds an extra 20-pixel gap.
        FlowPane kpiRow = buildKpiCards();
        if (!kpiRow.getChildren().isEmpty()) {
            content.getChildren().add(kpiRow);
        }

        HBox bottomRow = new HBox(20);
        if (shows(DashboardWidget.LOW_STOCK_PANEL)) {
            bottomRow.getChildren().add(buildLowStockPanel());
        }
        if (shows(DashboardWidget.RECENT_TRANSACTIONS)) {
            bottomRow.getChildren().add(buildRecentSalesPanel());
        }
        if (shows(DashboardWidget.LOANS_DUE)) {
            bottomRow.getChildren().add(buildLoanReminderPanel());
        }
        // Letting every present panel grow splits the spare width between however many of the
        // three panels were added.
        for (Node node : bottomRow.getChildren()) {
            HBox.setHgrow(node, Priority.ALWAYS);
        }
        if (!bottomRow.getChildren().isEmpty()) {
            content.getChildren().add(bottomRow);
        }

        // If nothing else is visible, say so rather than leaving a near-empty screen with
        // only a header.
        if (kpiRow.getChildren().isEmpty() && bottomRow.getChildren().isEmpty()) {
            Label empty = new Label("Nothing is shown on the dashboard for your role. Ask the owner if you need access to more.");
            empty.setTextFill(Color.web("#6B7688"));
            empty.setFont(Font.font("Segoe UI", 12));
            content.getChildren().add(empty);
        }

        return content;
    }

    /**
     * Checks membership in the snapshot taken by the last buildContent; the constructor builds at
     * once, so the initial empty set is never consulted.
     */
    private boolean shows(DashboardWidget widget) {
        return visible.contains(widget);
    }

    private HBox buildHeaderRow() {
        Label title = new Label("Dashboard");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        Button refreshButton = new Button("", new FontIcon(Feather.REFRESH_CW));
        refreshButton.setStyle(UiTheme.secondaryButtonStyle());
        refreshButton.setTooltip(new Tooltip("Refresh Dashboard"));
        // A refresh rebuilds the header as well, so this button is itself replaced by a new
        // instance.
        refreshButton.setOnAction(e -> refresh());

        Button emailReportButton = new Button("Email Report to Owner(s)", new FontIcon(Feather.MAIL));
        emailReportButton.setStyle(UiTheme.secondaryButtonStyle());
        // The button is passed along so the send routine can disable it and show progress on its
        // label.
        emailReportButton.setOnAction(e -> emailReportToOwners(emailReportButton));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The spacer takes all spare width between title and refresh button, pushing the buttons
        // to the right edge.
        HBox header = new HBox(10, title, spacer, refreshButton);
        // Only offered as an option when the dashboard layout also shows it — see DashboardWidget.
        if (shows(DashboardWidget.EMAIL_REPORT_BUTTON)) {
            header.getChildren().add(emailReportButton);
        }
        header.setAlignment(Pos.CENTER_LEFT);
        return header;
    }

    /**
     * Builds today's business summary and emails it to every configured owner, on a
     * background thread, with progress shown on the triggering button.
     */
    private void emailReportToOwners(Button triggerButton) {
        // Addresses are parsed before anything else is built; if none remain, whether the setting
        // is null, blank or holds only invalid entries, a warning is shown and nothing is sent.
        MessagingSettings settings = messagingSettingsService.getSettings();
        List<String> ownerEmails = parseOwnerEmails(settings.getOwnerEmails());
        if (ownerEmails.isEmpty()) {
            new Alert(Alert.AlertType.WARNING,
                    "No owner email addresses are configured yet. Add one or more under Messaging → Automated Reports, then try again.",
                    ButtonType.OK).showAndWait();
            return;
        }

        // A null or blank sender name falls back to a generic label, so the subject always has a
        // prefix.
        String businessName = settings.getSenderDisplayName() != null && !settings.getSenderDisplayName().isBlank()
                ? settings.getSenderDisplayName() : "Business Summary";
        String subject = businessName + " — Daily Business Summary (" + LocalDate.now()
                .format(DateTimeFormatter.ofPattern("dd MMM yyyy")) + ")";
        // Subject and body are built once on the FX thread before the task starts, so every
        // recipient gets the same snapshot even if data changes during the send.
        String body = reportPdfService.buildBusinessSummaryHtml(businessSnapshotProvider.getTodaySnapshot());

        // The label is saved so both completion handlers can put it back.
        String originalText = triggerButton.getText();
        // Disabling blocks a second click from starting a parallel send while this one runs.
        triggerButton.setDisable(true);
        triggerButton.setText("Sending...");

        // Returns a two-element array of sent then failed counts; each address is tried in turn,
        // and a failed send is counted from its log status instead of stopping the loop.
        Task<int[]> sendTask = new Task<>() {
            @Override
            protected int[] call() {
                int sent = 0;
                int failed = 0;
                for (String email : ownerEmails) {
                    MessageLog log = messageLogService.sendEmail(email, subject, body, null, null,
                            "DASHBOARD_REPORT", null, true);
                    // Any status other than SENT counts as a failure.
                    if (log.getStatus() == MessageLog.Status.SENT) sent++;
                    else failed++;
                }
                return new int[]{sent, failed};
            }
        };

        // Both completion handlers run on the FX thread, so they can touch the button and show
        // alerts; each one re-enables the button and restores its label.
        sendTask.setOnSucceeded(e -> {
            triggerButton.setDisable(false);
            triggerButton.setText(originalText);
            int[] result = sendTask.getValue();
            int sent = result[0];
            int failed = result[1];
            // Example: 2 sent and 1 failed gives "2 sent, 1 failed." as a warning, while 3 sent
            // and 0 failed gives "3 sent." as information.
            String message = sent + " sent" + (failed > 0 ? ", " + failed + " failed" : "") + ".";
            Alert.AlertType type = failed > 0 ? Alert.AlertType.WARNING : Alert.AlertType.INFORMATION;
            new Alert(type, message, ButtonType.OK).showAndWait();
        });

        // Reached only when call() throws; counts gathered before the throw are not reported, and
        // the alert shows only the exception message.
        sendTask.setOnFailed(e -> {
            triggerButton.setDisable(false);
            triggerButton.setText(originalText);
            Throwable ex = sendTask.getException();
            new Alert(Alert.AlertType.ERROR, "Unexpected error: " + (ex != null ? ex.getMessage() : "unknown"),
                    ButtonType.OK).showAndWait();
        });

        // A daemon thread keeps an unfinished send from holding the JVM open when the application
        // exits.
        Thread thread = new Thread(sendTask);
        thread.setDaemon(true);
        thread.start();
    }

    // Splits on commas and newlines, keeping distinct, valid-looking addresses.
    private List<String> parseOwnerEmails(String raw) {
        // Null or blank input yields an empty immutable list, which the caller treats as having no
        // owners configured.
        if (raw == null || raw.isBlank()) return List.of();
        return Arrays.stream(raw.split("[,\\n]"))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .filter(this::isValidEmail)
                .distinct()
                .toList();
    }

    private boolean isValidEmail(String email) {
        // Needs a local part, an @, a domain containing at least one dot and a final label of two
        // or more letters, so "a@b" or anything with a space is rejected.
        return email.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    }

    /**
     * A tile is added only for a visible widget, and its figure is fetched only then, so hidden
     * KPIs make no service call.
     */
    private FlowPane buildKpiCards() {
        FlowPane row = new FlowPane();
        row.setHgap(16);
        row.setVgap(16);

        ObservableList<Node> tiles = row.getChildren();
        if (shows(DashboardWidget.SALES_BILLED)) {
            tiles.add(kpiCard("Today's Sales (Billed)", formatMoney(salesService.todaysSalesTotal()), Feather.SHOPPING_CART, UiTheme.COLOR_ACCENT));
        }
        if (shows(DashboardWidget.CASH_COLLECTED)) {
            tiles.add(kpiCard("Cash Collected Today", formatMoney(salesService.todaysCashCollected()), Feather.DOLLAR_SIGN, "#27AE60"));
        }
        if (shows(DashboardWidget.OUTSTANDING_TODAY)) {
            // Amber when any amount is outstanding today, green when it is zero or negative.
            BigDecimal outstanding = salesService.todaysOutstanding();
            tiles.add(kpiCard("Outstanding Today", formatMoney(outstanding), Feather.CLOCK,
                    outstanding.signum() > 0 ? "#E2A03F" : "#27AE60"));
        }
        if (shows(DashboardWidget.REALIZED_PROFIT)) {
            tiles.add(kpiCard("Realized Profit Today", formatMoney(salesService.todaysProfit()), Feather.TRENDING_UP, "#27AE60"));
        }
        if (shows(DashboardWidget.EXPECTED_PROFIT)) {
            tiles.add(kpiCard("Expected Profit Today", formatMoney(salesService.todaysExpectedProfit()), Feather.TRENDING_UP, UiTheme.COLOR_ACCENT));
        }
        if (shows(DashboardWidget.CASH_BALANCE)) {
            tiles.add(kpiCard("Cash Balance", formatMoney(cashBankService.cashBalance()), Feather.DOLLAR_SIGN, UiTheme.COLOR_ACCENT));
        }
        if (shows(DashboardWidget.BANK_BALANCE)) {
            tiles.add(kpiCard("Bank Balance", formatMoney(cashBankService.bankBalance()), Feather.CREDIT_CARD, UiTheme.COLOR_ACCENT));
        }
        if (shows(DashboardWidget.MOBILE_MONEY_BALANCE)) {
            tiles.add(kpiCard("Mobile Money Balance", formatMoney(cashBankService.mobileMoneyBalance()), Feather.SMARTPHONE, UiTheme.COLOR_ACCENT));
        }
        if (shows(DashboardWidget.STOCK_VALUE)) {
            tiles.add(kpiCard("Total Stock Value", formatMoney(productService.totalInventoryValue()), Feather.BOX, UiTheme.COLOR_ACCENT));
        }
        if (shows(DashboardWidget.CUSTOMER_DEBTS)) {
            tiles.add(kpiCard("Customer Debts Owed", formatMoney(customerService.totalOutstandingBalance()), Feather.USERS, "#E2A03F"));
        }
        if (shows(DashboardWidget.SUPPLIER_DEBTS)) {
            tiles.add(kpiCard("Supplier Debts Owed", formatMoney(supplierService.totalOutstandingBalance()), Feather.TRUCK, "#E2A03F"));
        }
        if (shows(DashboardWidget.MONTH_EXPENSES)) {
            tiles.add(kpiCard("This Month's Expenses", formatMoney(expenseService.totalThisMonth()), Feather.CREDIT_CARD, "#E2A03F"));
        }
        if (shows(DashboardWidget.LOW_STOCK_COUNT)) {
            // Counts the same list that the low stock panel fetches again separately; a count of
            // zero turns the tile green.
            long lowStockCount = productService.lowStockProducts().size();
            tiles.add(kpiCard("Low Stock Items", String.valueOf(lowStockCount), Feather.ALERT_TRIANGLE,
                    lowStockCount > 0 ? "#EB5757" : "#27AE60"));
        }
        return row;
    }

    private VBox kpiCard(String label, String value, Feather icon, String accentColor) {
        FontIcon fontIcon = new FontIcon(icon);
        fontIcon.setIconSize(20);
        fontIcon.setIconColor(Color.web(accentColor));

        StackPane iconBox = new StackPane(fontIcon);
        iconBox.setPrefSize(36, 36);
        // Adding "22" to the colour gives an eight-digit hex value with low alpha, so the icon
        // sits on a faint tint of its accent; this works for six-digit hex strings like the
        // literals passed here.
        iconBox.setStyle("-fx-background-color: " + accentColor + "22; -fx-background-radius: 8;");

        Label valueLabel = new Label(value);
        valueLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        valueLabel.setTextFill(Color.web("#1E2B3C"));

        Label captionLabel = new Label(label);
        captionLabel.setFont(Font.font("Segoe UI", 12));
        captionLabel.setTextFill(Color.web("#6B7688"));

        VBox textBox = new VBox(2, valueLabel, captionLabel);
        VBox card = new VBox(10, iconBox, textBox);
        card.setPadding(new Insets(16));
        // The fixed preferred width lets the FlowPane wrap cards into a grid of equal widths.
        card.setPrefWidth(220);
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    private VBox buildLowStockPanel() {
        Label title = new Label("Low Stock Alerts");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));

        List<Product> lowStock = productService.lowStockProducts();

        VBox list = new VBox(8);
        // An empty list shows a placeholder line, so the panel never appears blank.
        if (lowStock.isEmpty()) {
            Label empty = new Label("Nothing low on stock right now.");
            empty.setTextFill(Color.web("#6B7688"));
            empty.setFont(Font.font("Segoe UI", 12));
            list.getChildren().add(empty);
        } else {
            for (Product p : lowStock) {
                list.getChildren().add(lowStockRow(p));
            }
        }

        VBox panel = new VBox(12, title, list);
        panel.setPadding(new Insets(16));
        panel.setStyle(UiTheme.cardStyle());
        panel.setPrefWidth(360);
        return panel;
    }

    private HBox lowStockRow(Product product) {
        FontIcon icon = new FontIcon(Feather.ALERT_TRIANGLE);
        icon.setIconColor(Color.web("#EB5757"));
        icon.setIconSize(14);

        Label name = new Label(product.getName());
        name.setFont(Font.font("Segoe UI", 12));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Example: 3 on hand with a reorder level of 10 reads "3 left (reorder at 10)".
        Label qty = new Label(product.getQuantityOnHand() + " left (reorder at " + product.getReorderLevel() + ")");
        qty.setFont(Font.font("Segoe UI", 11));
        qty.setTextFill(Color.web("#EB5757"));

        HBox row = new HBox(8, icon, name, spacer, qty);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private VBox buildRecentSalesPanel() {
        Label title = new Label("Recent Transactions");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));

        // At most six sales, listed in the order the service returns them.
        List<Sale> recent = salesService.recentSales(6);

        VBox list = new VBox(8);
        if (recent.isEmpty()) {
            Label empty = new Label("No sales recorded yet.");
            empty.setTextFill(Color.web("#6B7688"));
            empty.setFont(Font.font("Segoe UI", 12));
            list.getChildren().add(empty);
        } else {
            for (Sale sale : recent) {
                list.getChildren().add(recentSaleRow(sale));
            }
        }

        VBox panel = new VBox(12, title, list);
        panel.setPadding(new Insets(16));
        panel.setStyle(UiTheme.cardStyle());
        panel.setPrefWidth(360);
        return panel;
    }

    private VBox recentSaleRow(Sale sale) {
        // A sale with no customer is labelled Walk-in.
        String customerName = sale.getCustomer() != null ? sale.getCustomer().getName() : "Walk-in";

        Label name = new Label(customerName);
        name.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 12));

        Label time = new Label(sale.getSaleDate().format(TIME_FORMAT));
        time.setFont(Font.font("Segoe UI", 10));
        time.setTextFill(Color.web("#6B7688"));

        VBox left = new VBox(1, name, time);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label amount = new Label(formatMoney(sale.getTotal()));
        amount.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 12));
        // The total is shown in full regardless of payment; the line below adds the split only
        // when money is still owed.
        amount.setTextFill(Color.web(UiTheme.COLOR_ACCENT));

        VBox right = new VBox(1, amount);
        right.setAlignment(Pos.CENTER_RIGHT);

        // The paid and owed line appears only for sales with a positive balance that are not
        // voided. Example: total 50000 with 20000 paid adds "paid UGX 20,000 · owed UGX 30,000"
        // under "UGX 50,000".
        if (sale.getBalanceDue().signum() > 0 && !sale.isVoided()) {
            Label paid = new Label("paid " + formatMoney(sale.getAmountPaid())
                    + " · owed " + formatMoney(sale.getBalanceDue()));
            paid.setFont(Font.font("Segoe UI", 10));
            paid.setTextFill(Color.web("#E2A03F"));
            right.getChildren().add(paid);
        }

        HBox row = new HBox(8, left, spacer, right);
        row.setAlignment(Pos.CENTER_LEFT);

        VBox container = new VBox(row);
        return container;
    }

    private VBox buildLoanReminderPanel() {
        Label title = new Label("Loans Due Soon");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));

        // The seven-day window must match the empty-state text below; change both together.
        List<Loan> dueSoon = loanService.loansDueWithin(7);

        VBox list = new VBox(8);
        if (dueSoon.isEmpty()) {
            Label empty = new Label("No loan repayments due in the next 7 days.");
            empty.setTextFill(Color.web("#6B7688"));
            empty.setFont(Font.font("Segoe UI", 12));
            list.getChildren().add(empty);
        } else {
            for (Loan loan : dueSoon) {
                list.getChildren().add(loanReminderRow(loan));
            }
        }

        VBox panel = new VBox(12, title, list);
        panel.setPadding(new Insets(16));
        panel.setStyle(UiTheme.cardStyle());
        panel.setPrefWidth(360);
        return panel;
    }

    private HBox loanReminderRow(Loan loan) {
        FontIcon icon = new FontIcon(Feather.CREDIT_CARD);
        icon.setIconColor(Color.web("#E2A03F"));
        icon.setIconSize(14);

        Label name = new Label(loan.getBankName() + " " + loan.getLoanNumber());
        name.setFont(Font.font("Segoe UI", 12));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The installment is formatted inline with thousands grouping and no decimals, matching
        // formatMoney's style; e.g. 1250000 shows "UGX 1,250,000" after the due day and month.
        Label due = new Label(loan.getNextDueDate().format(DUE_DATE_FORMAT) + " · UGX "
                + String.format("%,.0f", loan.getInstallmentAmount()));
        due.setFont(Font.font("Segoe UI", 11));
        due.setTextFill(Color.web("#E2A03F"));

        HBox row = new HBox(8, icon, name, spacer, due);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Null reads as zero; negatives put the minus before the currency code, and rounding is
     * half-up, e.g. -1234.5 gives "-UGX 1,235".
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) {
            return "UGX 0";
        }
        // abs() keeps the sign out of the digits, so the minus can be placed before the currency
        // code.
        String formatted = String.format("%,.0f", amount.abs());
        return (amount.signum() < 0 ? "-UGX " : "UGX ") + formatted;
    }
}
