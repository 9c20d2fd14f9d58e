/*
 * Holds hex color strings and a font name as shared constants, and assembles JavaFX inline CSS
 * strings from them for cards, primary buttons and secondary buttons.
 */
package com.ixrelio.core;

/**
 * Central UI styling tokens. The accent color is taken from
 * {@link BrandingHelper}; the other tokens are fixed.
 */
public final class UiTheme {

    private UiTheme() {}

    public static final String COLOR_BG = "#F4F6F9";
    public static final String COLOR_SIDEBAR = "#1E2B3C";
    public static final String COLOR_SIDEBAR_ACTIVE = "#2B3E54";
    // Primary action color, taken from the active branding.
    public static final String COLOR_ACCENT = BrandingHelper.getPrimaryColor();
    /**
     * Fixed, unlike COLOR_ACCENT, so it does not follow the branding color.
     */
    public static final String COLOR_ACCENT_DARK = "#1C64D1";
    public static final String COLOR_SUCCESS = "#27AE60";
    public static final String COLOR_WARNING = "#E2A03F";
    public static final String COLOR_DANGER = "#EB5757";
    public static final String COLOR_CARD = "#FFFFFF";
    public static final String COLOR_TEXT = "#1E2B3C";
    /** Neutral muted text color for secondary labels. */
    public static final String COLOR_TEXT_MUTED = "#6B7688";
    public static final String COLOR_BORDER = "#E3E7ED";
    public static final String COLOR_MUTED = "#95A5A6";

    public static final String FONT_FAMILY = "Segoe UI";

    /** "Card" panel styling. */
    public static String cardStyle() {
        // Background and border use the same radius of 10 so the fill and the border corners line
        // up. The shadow is faint and offset 2 px downward.
        return "-fx-background-color: " + COLOR_CARD + ";"
                + "-fx-background-radius: 10;"
                + "-fx-border-color: " + COLOR_BORDER + ";"
                + "-fx-border-radius: 10;"
                + "-fx-effect: dropshadow(gaussian, rgba(30,43,60,0.08), 8, 0, 0, 2);";
    }

    /**
     * The fill follows COLOR_ACCENT while the text is always white. Padding is 8 px top and bottom
     * and 16 px left and right.
     */
    public static String primaryButtonStyle() {
        return "-fx-background-color: " + COLOR_ACCENT + ";"
                + "-fx-text-fill: white;"
                + "-fx-background-radius: 6;"
                + "-fx-font-weight: bold;"
                + "-fx-padding: 8 16 8 16;"
                + "-fx-cursor: hand;";
    }

    /**
     * Uses the same radius, padding and cursor as the primary button but is transparent with a
     * border, so the two buttons match in size.
     */
    public static String secondaryButtonStyle() {
        return "-fx-background-color: transparent;"
                + "-fx-text-fill: " + COLOR_TEXT + ";"
                + "-fx-border-color: " + COLOR_BORDER + ";"
                + "-fx-background-radius: 6;"
                + "-fx-border-radius: 6;"
                + "-fx-padding: 8 16 8 16;"
                + "-fx-cursor: hand;";
    }
}
