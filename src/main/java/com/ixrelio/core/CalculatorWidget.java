/*
 * Implements a keypad calculator as a JavaFX vertical box. Each button press goes through
 * handlePress to a small editing method. That method changes the shared state: the committed
 * expression text, the number being typed, and two mode flags. render and refreshExpressionLabel
 * then redraw the result line and the expression line from that state. On =, the expression text
 * is switched to ASCII operators, tokenized, reordered into postfix by the shunting-yard pass and
 * evaluated with BigDecimal. The outcome is shown and also inserted at the top of the history
 * list.
 */
package com.ixrelio.core;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Calculator embeddable as a JavaFX {@link VBox}.
 *
 * <p>Supports basic arithmetic, order-of-operations via the shunting-yard
 * algorithm, parenthesis grouping, a two-line display (expression above a
 * larger comma-formatted result line), and a calculation history list that
 * records every completed {@code =} evaluation as
 * {@code "<expression> = <result>"}.</p>
 *
 * <p>See {@link FloatingCalculatorPane} for a draggable overlay hosting this
 * widget.</p>
 */
public class CalculatorWidget extends VBox {

    private final Label expressionLabel = new Label(" ");
    private final TextField display = new TextField("0");
    /**
     * Backing list for the history view; each new entry is inserted at index 0 so the newest
     * calculation appears first.
     */
    private final ObservableList<String> historyItems = FXCollections.observableArrayList();
    private final ListView<String> historyList = new ListView<>(historyItems);
    /**
     * Committed expression text using the on-screen × and ÷ symbols, e.g. "12×(3+4". The number
     * being typed is kept apart in currentInput until an operator, parenthesis or = commits it.
     */
    private final StringBuilder expressionBuilder = new StringBuilder();

    /**
     * Number being typed, kept as raw text without grouping commas so it can be appended to the
     * expression and later parsed; "0" is the idle value.
     */
    private String currentInput = "0";
    /**
     * True when currentInput is not yet part of the expression and the next digit should replace
     * it rather than extend it. Several methods check this to decide whether to commit
     * currentInput.
     */
    private boolean startNewEntry = true;
    /**
     * Set only after a successful =. A digit, decimal point or parenthesis then starts a fresh
     * expression, while an operator continues from the shown result.
     */
    private boolean justEvaluated = false;

    /**
     * Children are added in display order: expression line, result field, keypad, history caption,
     * history list.
     */
    public CalculatorWidget() {
        setSpacing(8);
        setPadding(new Insets(10));
        setStyle("-fx-background-color: #FFFFFF;");

        expressionLabel.setFont(Font.font("Segoe UI", 13));
        expressionLabel.setTextFill(Color.web("#6B7688"));
        expressionLabel.setMaxWidth(Double.MAX_VALUE);
        expressionLabel.setAlignment(Pos.CENTER_RIGHT);
        expressionLabel.setPadding(new Insets(0, 4, 0, 4));

        // The field is read-only and not focusable, so all input arrives through the keypad
        // buttons.
        display.setEditable(false);
        display.setFocusTraversable(false);
        display.setFont(Font.font("Segoe UI", FontWeight.BOLD, 24));
        display.setStyle(
                "-fx-alignment: center-right; -fx-background-color: #F4F6F9;" +
                        "-fx-background-radius: 6; -fx-padding: 10 12 10 12;"
        );
        display.setPrefHeight(48);

        GridPane keypad = buildKeypad();

        Label historyHeader = new Label("History");
        historyHeader.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 11));
        historyHeader.setTextFill(Color.web("#6B7688"));

        setupHistoryList();

        getChildren().addAll(expressionLabel, display, keypad, historyHeader, historyList);
        setPrefWidth(350);
    }

    private void setupHistoryList() {
        historyList.setPrefHeight(140);
        historyList.setFocusTraversable(false);
        historyList.setStyle(
                "-fx-background-color: #F4F6F9; -fx-background-radius: 6;" +
                        "-fx-border-color: #E3E7ED; -fx-border-radius: 6;"
        );
        historyList.setPlaceholder(placeholderLabel());

        // ListView reuses cells, so the empty branch must reset text and style; otherwise a
        // recycled cell would keep showing an old entry.
        historyList.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("-fx-background-color: transparent;");
                } else {
                    setText(item);
                    setFont(Font.font("Segoe UI", 12));
                    setTextFill(Color.web("#1E2B3C"));
                    setStyle("-fx-background-color: transparent; -fx-alignment: center-right;" +
                            "-fx-padding: 4 10 4 10;");
                }
            }
        });
    }

    private Label placeholderLabel() {
        Label placeholder = new Label("No calculations yet");
        placeholder.setFont(Font.font("Segoe UI", 12));
        placeholder.setTextFill(Color.web("#6B7688"));
        return placeholder;
    }

    private GridPane buildKeypad() {
        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(5);

        // Rows of the 5-column keypad, where empty strings leave a gap in the grid. The = key sits
        // at column 3 of the last row and spans into column 4, which is why that slot is empty.
        String[][] layout = {
                {"(", ")", "C", "CE", "⌫"},
                {"7", "8", "9", "÷", "×"},
                {"4", "5", "6", "-", "+"},
                {"1", "2", "3", "", ""},
                {"±", "0", ".", "=", ""}
        };

        for (int row = 0; row < layout.length; row++) {
            for (int col = 0; col < layout[row].length; col++) {
                String label = layout[row][col];
                if (label == null || label.isEmpty()) continue;
                Button btn = makeButton(label);
                if (label.equals("=")) {
                    GridPane.setColumnSpan(btn, 2);
                }
                grid.add(btn, col, row);
                GridPane.setHgrow(btn, Priority.ALWAYS);
            }
        }

        // Five equal 20% columns give every button the same width whatever its label length.
        for (int col = 0; col < 5; col++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(20);
            grid.getColumnConstraints().add(cc);
        }

        return grid;
    }

    private Button makeButton(String label) {
        Button btn = new Button(label);
        btn.setMaxWidth(Double.MAX_VALUE);
        btn.setPrefHeight(40);
        btn.setFocusTraversable(false);

        // A label counts as an operator only if it is a single character found in the operator
        // string, e.g. "-" or "÷".
        boolean isOperator = "÷×-+".contains(label) && label.length() == 1;
        boolean isFunction = label.equals("C") || label.equals("CE")
                || label.equals("⌫") || label.equals("±");

        if (label.equals("=")) {
            btn.setStyle(UiTheme.primaryButtonStyle());
        } else if (isOperator) {
            btn.setStyle(
                    "-fx-background-color: " + UiTheme.COLOR_ACCENT + "22;"
                            + " -fx-text-fill: " + UiTheme.COLOR_ACCENT + ";"
                            + " -fx-font-weight: bold;"
                            + " -fx-background-radius: 6; -fx-cursor: hand;"
            );
        } else if (isFunction) {
            String fnStyle = UiTheme.secondaryButtonStyle()
                    + " -fx-font-size: 9px; -fx-padding: 0 2 0 2;";
            btn.setStyle(fnStyle);
        } else {
            btn.setStyle(
                    "-fx-background-color: #F4F6F9; -fx-text-fill: #1E2B3C;"
                            + " -fx-background-radius: 6; -fx-cursor: hand;"
                            + " -fx-font-size: 14px;"
            );
        }

        // The button's label text is the command key for handlePress. A renamed label must match a
        // case there, or it falls to the default branch and is appended as a digit.
        btn.setOnAction(e -> handlePress(label));
        return btn;
    }

    /**
     * Any label not listed, which means the digit keys, falls through to appendDigit.
     */
    private void handlePress(String label) {
        switch (label) {
            case "C" -> clearAll();
            case "CE" -> clearEntry();
            case "⌫" -> backspace();
            case "±" -> toggleSign();
            case "." -> appendDecimalPoint();
            case "÷" -> applyOperator("÷");
            case "×" -> applyOperator("×");
            case "-" -> applyOperator("-");
            case "+" -> applyOperator("+");
            case "(" -> appendParenthesis('(');
            case ")" -> appendParenthesis(')');
            case "=" -> evaluate();
            default -> appendDigit(label);
        }
    }

    /**
     * After =, a digit discards the finished expression and starts a new number, e.g. result 15
     * then 7 shows 7 with an empty expression line. Otherwise a leading "0" is replaced rather
     * than extended, so 0 then 5 gives "5", not "05".
     */
    private void appendDigit(String digit) {
        if (justEvaluated) {
            expressionBuilder.setLength(0);
            currentInput = digit;
            startNewEntry = false;
            justEvaluated = false;
            render();
            refreshExpressionLabel();
            return;
        }
        if (startNewEntry) {
            currentInput = digit;
            startNewEntry = false;
        } else {
            currentInput = currentInput.equals("0") ? digit : currentInput + digit;
        }
        render();
        refreshExpressionLabel();
    }

    /**
     * Follows the same fresh-start rules as appendDigit. A second point in the same number is
     * ignored because of the contains check.
     */
    private void appendDecimalPoint() {
        if (justEvaluated) {
            expressionBuilder.setLength(0);
            currentInput = "0.";
            startNewEntry = false;
            justEvaluated = false;
            render();
            refreshExpressionLabel();
            return;
        }
        if (startNewEntry) {
            currentInput = "0.";
            startNewEntry = false;
        } else if (!currentInput.contains(".")) {
            currentInput += ".";
        }
        render();
        refreshExpressionLabel();
    }

    /**
     * Flips the sign by adding or removing a leading "-"; a bare "0" is left unchanged.
     */
    private void toggleSign() {
        if (currentInput.equals("0")) return;
        currentInput = currentInput.startsWith("-")
                ? currentInput.substring(1)
                : "-" + currentInput;
        render();
        refreshExpressionLabel();
    }

    /**
     * With no number being typed, each press trims the committed expression by one character, such
     * as an operator or parenthesis. Inside a number it removes the last digit, and a single digit
     * or a lone "-d" falls back to "0". Just after =, it clears everything instead.
     */
    private void backspace() {
        if (justEvaluated) {
            clearAll();
            return;
        }
        if (startNewEntry || currentInput.equals("0")) {
            if (expressionBuilder.length() > 0) {
                expressionBuilder.setLength(expressionBuilder.length() - 1);
            } else {
                currentInput = "0";
                startNewEntry = true;
            }
        } else {
            if (currentInput.length() > 1 && !(currentInput.length() == 2 && currentInput.startsWith("-"))) {
                currentInput = currentInput.substring(0, currentInput.length() - 1);
            } else {
                currentInput = "0";
                startNewEntry = true;
            }
        }
        render();
        refreshExpressionLabel();
    }

    /**
     * CE drops only the number being typed; the committed expression and history stay.
     */
    private void clearEntry() {
        currentInput = "0";
        startNewEntry = true;
        render();
        refreshExpressionLabel();
    }

    /**
     * C clears the expression and the entry but keeps the history list, unlike reset.
     */
    private void clearAll() {
        expressionBuilder.setLength(0);
        currentInput = "0";
        startNewEntry = true;
        justEvaluated = false;
        render();
        refreshExpressionLabel();
    }

    /**
     * After =, the result text seeds a new expression so the next operand applies to it, e.g. 15
     * then + gives "15+". Otherwise a typed number is committed first.
     */
    private void applyOperator(String op) {
        if (justEvaluated) {
            expressionBuilder.setLength(0);
            expressionBuilder.append(currentInput);
            startNewEntry = true;
            justEvaluated = false;
        } else {
            if (!startNewEntry && !currentInput.isEmpty()) {
                expressionBuilder.append(currentInput);
                startNewEntry = true;
            }
            // A second operator replaces the previous one, e.g. "5+" then × becomes "5×". "(" is
            // not an operator, so ( followed by - keeps both and starts the group with a minus.
            String expr = expressionBuilder.toString();
            if (expr.endsWith("+") || expr.endsWith("-") || expr.endsWith("×") || expr.endsWith("÷")) {
                expressionBuilder.setLength(expressionBuilder.length() - 1);
            }
        }
        expressionBuilder.append(op);
        startNewEntry = true;
        justEvaluated = false;
        // currentInput returns to "0" so the display shows 0 while it waits for the next operand.
        currentInput = "0";
        render();
        refreshExpressionLabel();
    }

    /**
     * Opening a group after a typed number or a closing parenthesis inserts an implicit ×, e.g. 5
     * then ( gives "5×(", and ")(" becomes ")×(".
     */
    private void appendParenthesis(char paren) {
        if (justEvaluated) {
            expressionBuilder.setLength(0);
            justEvaluated = false;
        }

        if (paren == '(') {
            if (!startNewEntry) {
                expressionBuilder.append(currentInput).append("×");
            } else if (expressionBuilder.toString().endsWith(")")) {
                expressionBuilder.append("×");
            }
            expressionBuilder.append('(');
        } else {
            // A closing parenthesis is accepted only while the expression has more ( than );
            // otherwise the key just redraws.
            if (openParenCount() <= closeParenCount()) {
                render();
                refreshExpressionLabel();
                return;
            }
            if (!startNewEntry) {
                expressionBuilder.append(currentInput);
            }
            expressionBuilder.append(')');
        }
        startNewEntry = true;
        currentInput = "0";
        render();
        refreshExpressionLabel();
    }

    /**
     * Counts every ( anywhere in the committed expression, regardless of position.
     */
    private long openParenCount() {
        return expressionBuilder.chars().filter(c -> c == '(').count();
    }

    private long closeParenCount() {
        return expressionBuilder.chars().filter(c -> c == ')').count();
    }

    /**
     * The pending number is committed first so the expression is complete. A blank expression,
     * e.g. = pressed right after C, does nothing.
     */
    private void evaluate() {
        int committedLength = expressionBuilder.length();
        if (!startNewEntry && !currentInput.isEmpty()) {
            expressionBuilder.append(currentInput);
        }
        String expr = expressionBuilder.toString();
        if (expr.isBlank()) return;

        // The history line uses the spaced expression and the comma-grouped result, so "12+3" is
        // recorded as "12 + 3 = 15". currentInput keeps the ungrouped "15" so a following operator
        // can reuse it.
        try {
            BigDecimal result = evaluateExpression(expr);
            String resultStr = plain(result);
            String displayExpr = formatExpressionForDisplay(expr);
            historyItems.add(0, displayExpr + " = " + formatWithCommas(resultStr));

            currentInput = resultStr;
            expressionLabel.setText(displayExpr + " =");
            display.setText(formatWithCommas(resultStr));
            justEvaluated = true;
            startNewEntry = true;
            expressionBuilder.setLength(0);
        } catch (Exception e) {
            expressionBuilder.setLength(committedLength);
            display.setText("Error");
        }
    }

    private BigDecimal evaluateExpression(String expr) {
        // The tokenizer and evaluator only know ASCII operators, so the display symbols are
        // swapped for * and / first.
        String sanitized = expr.replace("×", "*").replace("÷", "/");
        List<String> tokens = tokenize(sanitized);
        List<String> rpn = shuntingYard(tokens);
        return evaluateRPN(rpn);
    }

    /**
     * Scans left to right and groups each run of digits and points into one number token.
     * Characters other than digits, points, parentheses and the four operators are skipped.
     */
    private List<String> tokenize(String expr) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < expr.length()) {
            char c = expr.charAt(i);
            if (Character.isDigit(c) || c == '.') {
                StringBuilder num = new StringBuilder();
                while (i < expr.length() && (Character.isDigit(expr.charAt(i)) || expr.charAt(i) == '.')) {
                    num.append(expr.charAt(i++));
                }
                tokens.add(num.toString());
            } else if (c == '(' || c == ')' || c == '+' || c == '-' || c == '*' || c == '/') {
                // A minus counts as unary when it starts the expression or follows "(" or another
                // operator, e.g. "3*-2" yields tokens 3, *, -2. When no number follows it, the
                // tokenizer emits "0" and a binary "-" instead.
                if (c == '-' && (i == 0 || tokens.isEmpty()
                        || tokens.get(tokens.size() - 1).equals("(")
                        || isOperator(tokens.get(tokens.size() - 1)))) {
                    // A unary minus directly before a number becomes part of that number
                    if (i + 1 < expr.length() && (Character.isDigit(expr.charAt(i + 1)) || expr.charAt(i + 1) == '.')) {
                        StringBuilder num = new StringBuilder("-");
                        i++;
                        while (i < expr.length() && (Character.isDigit(expr.charAt(i)) || expr.charAt(i) == '.')) {
                            num.append(expr.charAt(i++));
                        }
                        tokens.add(num.toString());
                        continue;
                    }
                    tokens.add("0");
                    tokens.add("-");
                } else {
                    tokens.add(String.valueOf(c));
                }
                i++;
            } else {
                i++;
            }
        }
        return tokens;
    }

    private boolean isOperator(String s) {
        return s.equals("+") || s.equals("-") || s.equals("*") || s.equals("/");
    }

    /**
     * Converts infix tokens to postfix. Operators of equal or higher precedence are popped before
     * pushing, which makes them left-associative. For example, "8-3-2" becomes 8 3 - 2 -, which is
     * 3, and "2+3*4" becomes 2 3 4 * +, which is 14.
     */
    private List<String> shuntingYard(List<String> tokens) {
        List<String> output = new ArrayList<>();
        Deque<String> stack = new ArrayDeque<>();
        Map<String, Integer> precedence = Map.of("+", 1, "-", 1, "*", 2, "/", 2);

        for (String token : tokens) {
            if (token.matches("-?\\d+(\\.\\d*)?")) {
                output.add(token);
            } else if (token.equals("(")) {
                stack.push(token);
            } else if (token.equals(")")) {
                while (!stack.isEmpty() && !stack.peek().equals("(")) output.add(stack.pop());
                // The matching "(" is discarded; a ")" with no "(" on the stack throws.
                if (!stack.isEmpty() && stack.peek().equals("(")) stack.pop();
                else throw new IllegalArgumentException("Mismatched parentheses");
            } else if (isOperator(token)) {
                int prec = precedence.get(token);
                while (!stack.isEmpty() && isOperator(stack.peek())
                        && precedence.get(stack.peek()) >= prec) {
                    output.add(stack.pop());
                }
                stack.push(token);
            }
        }
        // Any parenthesis still on the stack after all tokens means an unclosed group.
        while (!stack.isEmpty()) {
            String op = stack.pop();
            if (op.equals("(") || op.equals(")")) throw new IllegalArgumentException("Mismatched parentheses");
            output.add(op);
        }
        return output;
    }

    /**
     * Operands are pushed onto the stack. Each operator pops the right operand first and then the
     * left, so a and b keep their written order for - and /. Valid input leaves exactly one value.
     */
    private BigDecimal evaluateRPN(List<String> rpn) {
        Deque<BigDecimal> stack = new ArrayDeque<>();
        // Only division is rounded, to 15 significant digits half-up, e.g. 1/3 gives
        // 0.333333333333333; sums, differences and products stay exact.
        MathContext mc = new MathContext(15, RoundingMode.HALF_UP);
        for (String token : rpn) {
            if (token.matches("-?\\d+(\\.\\d*)?")) {
                stack.push(new BigDecimal(token));
            } else if (isOperator(token)) {
                BigDecimal b = stack.pop();
                BigDecimal a = stack.pop();
                BigDecimal result = switch (token) {
                    case "+" -> a.add(b);
                    case "-" -> a.subtract(b);
                    case "*" -> a.multiply(b);
                    case "/" -> {
                        if (b.compareTo(BigDecimal.ZERO) == 0) throw new ArithmeticException("Division by zero");
                        yield a.divide(b, mc);
                    }
                    default -> throw new IllegalArgumentException("Unknown operator: " + token);
                };
                stack.push(result);
            }
        }
        if (stack.size() != 1) throw new IllegalArgumentException("Invalid expression");
        return stack.pop();
    }

    /**
     * Shows the raw entry with grouping commas; the unformatted text stays in currentInput.
     */
    private void render() {
        display.setText(formatWithCommas(currentInput));
    }

    /**
     * The expression line shows the committed text plus any number still being typed. When there
     * is nothing to show, it falls back to a single space, matching the label's initial text.
     */
    private void refreshExpressionLabel() {
        String expr = expressionBuilder.toString();
        if (!startNewEntry && !currentInput.isEmpty()) expr += currentInput;
        if (expr.isEmpty()) {
            expressionLabel.setText(" ");
        } else {
            expressionLabel.setText(formatExpressionForDisplay(expr));
        }
    }

    /**
     * Pads every operator and parenthesis with spaces, then collapses whitespace runs, e.g.
     * "12×(3+4)" becomes "12 × ( 3 + 4 )". A negative literal is spaced too, so "-5" shows as "-
     * 5".
     */
    private String formatExpressionForDisplay(String expr) {
        return expr
                .replace("+", " + ").replace("-", " - ")
                .replace("×", " × ").replace("÷", " ÷ ")
                .replace("(", " ( ").replace(")", " ) ")
                .replaceAll("\\s+", " ").trim();
    }

    /**
     * Inserts a comma before each integer digit whose remaining digit count is a multiple of
     * three. For "-1234567.5", the integer part "1234567" has 7 digits, so commas go before
     * indexes 1 and 4, giving "-1,234,567.5". An empty integer part, as in ".5", becomes "0".
     */
    private String formatWithCommas(String rawNumber) {
        boolean negative = rawNumber.startsWith("-");
        String unsigned = negative ? rawNumber.substring(1) : rawNumber;
        int dot = unsigned.indexOf('.');
        String integerPart = dot >= 0 ? unsigned.substring(0, dot) : unsigned;
        String fractionPart = dot >= 0 ? unsigned.substring(dot) : "";
        if (integerPart.isEmpty()) integerPart = "0";
        StringBuilder grouped = new StringBuilder();
        int len = integerPart.length();
        for (int i = 0; i < len; i++) {
            if (i > 0 && (len - i) % 3 == 0) grouped.append(',');
            grouped.append(integerPart.charAt(i));
        }
        return (negative ? "-" : "") + grouped + fractionPart;
    }

    /**
     * Removes trailing zeros and avoids exponent notation, e.g. 2.50 becomes "2.5", and 100,
     * stripped to 1E+2, is rescaled to "100". A "-0" string is shown as "0".
     */
    private String plain(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        String s = stripped.scale() < 0 ? stripped.setScale(0).toPlainString() : stripped.toPlainString();
        return s.isEmpty() || s.equals("-0") ? "0" : s;
    }

    /**
     * Public full reset for hosts: like C, but it also empties the history list.
     */
    public void reset() {
        expressionBuilder.setLength(0);
        currentInput = "0";
        startNewEntry = true;
        justEvaluated = false;
        historyItems.clear();
        render();
        refreshExpressionLabel();
    }
}
