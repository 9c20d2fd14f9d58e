/*
 * Lists every dashboard item, each with a display label, a screen group and a flag saying whether
 * a cashier sees it by default. Declaration order drives the order of the management grid and of
 * serialized lists. Widgets of one group must stay next to each other, because the view starts a
 * new group heading whenever the group changes.
 */
package com.ixrelio.dashboard;

/**
 * Every item the dashboard can show.
 */
public enum DashboardWidget {

    /**
     * Stored lists hold these constant names, so renaming one makes existing saved choices drop it
     * silently. A true third argument puts the widget in the cashier defaults; ten are flagged
     * true.
     */
    SALES_BILLED("Today's Sales (Billed)", Group.TODAY, true),
    CASH_COLLECTED("Cash Collected Today", Group.TODAY, true),
    OUTSTANDING_TODAY("Outstanding Today", Group.TODAY, true),
    REALIZED_PROFIT("Realized Profit Today", Group.TODAY, false),
    EXPECTED_PROFIT("Expected Profit Today", Group.TODAY, false),

    CASH_BALANCE("Cash Balance", Group.POSITION, true),
    BANK_BALANCE("Bank Balance", Group.POSITION, false),
    MOBILE_MONEY_BALANCE("Mobile Money Balance", Group.POSITION, true),
    STOCK_VALUE("Total Stock Value", Group.POSITION, false),
    CUSTOMER_DEBTS("Customer Debts Owed", Group.POSITION, true),
    SUPPLIER_DEBTS("Supplier Debts Owed", Group.POSITION, false),
    MONTH_EXPENSES("This Month's Expenses", Group.POSITION, true),
    LOW_STOCK_COUNT("Low Stock Items (count)", Group.POSITION, true),

    LOW_STOCK_PANEL("Low Stock Alerts list", Group.PANELS, true),
    RECENT_TRANSACTIONS("Recent Transactions list", Group.PANELS, true),
    LOANS_DUE("Loans Due Soon list", Group.PANELS, false),
    EMAIL_REPORT_BUTTON("\"Email Report to Owner(s)\" button", Group.PANELS, false);

    /** How the management screen groups the rows. */
    public enum Group {
        TODAY("Today's sales and profit"),
        POSITION("Balances, stock and debts"),
        PANELS("Lists and actions");

        private final String title;

        Group(String title) {
            this.title = title;
        }

        public String title() {
            return title;
        }
    }

    private final String label;
    private final Group group;
    private final boolean cashierDefault;

    /**
     * The label and group are shown only in the access screen. The flag feeds defaultsFor.
     */
    DashboardWidget(String label, Group group, boolean cashierDefault) {
        this.label = label;
        this.group = group;
        this.cashierDefault = cashierDefault;
    }

    public String label() {
        return label;
    }

    public Group group() {
        return group;
    }

    /** The default a cleared setting falls back to: what a cashier may see untouched. */
    public boolean cashierDefault() {
        return cashierDefault;
    }
}
