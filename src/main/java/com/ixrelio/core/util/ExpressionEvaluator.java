/*
 * Works out the arithmetic a user may type into a quantity, price or amount field, such as
 * "3*12", "1/90", "(250000-15000)/2" or a plain "45000". It is a small recursive-descent parser over
 * BigDecimal: + and - bind loosest, then * and /, then a unary sign, then a number or a bracketed
 * expression. Spaces between tokens, underscores and thousands commas are ignored, and x, X and the multiplication
 * and division signs are read as * and /. Anything it cannot read is refused with an
 * IllegalArgumentException whose message can be shown to the user as it is.
 */
package com.ixrelio.core.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Evaluates simple arithmetic expressions to a {@link BigDecimal}.
 */
public final class ExpressionEvaluator {

    /** 34 significant digits, so 1/90 keeps far more precision than any stored column. */
    private static final MathContext DIVISION = MathContext.DECIMAL128;
    /** Results are rounded to this many decimal places before trailing zeros are dropped. */
    private static final int RESULT_SCALE = 10;

    private final String text;
    private int pos;

    private ExpressionEvaluator(String text) {
        this.text = text;
    }

    /**
     * Evaluates an expression such as {@code "2*(3+4.5)"}.
     *
     * @return the value, without trailing zeros (e.g. "10/4" gives 2.5, "2*50" gives 100)
     * @throws IllegalArgumentException when the text is empty, malformed, or divides by zero
     */
    public static BigDecimal evaluate(String expression) {
        if (expression == null) {
            throw new IllegalArgumentException("Enter a number.");
        }
        String normalised = normalise(expression);
        if (normalised.isEmpty()) {
            throw new IllegalArgumentException("Enter a number.");
        }
        ExpressionEvaluator parser = new ExpressionEvaluator(normalised);
        BigDecimal value = parser.parseExpression();
        if (parser.pos < parser.text.length()) {
            throw new IllegalArgumentException("Unexpected '" + parser.text.charAt(parser.pos)
                    + "' in \"" + expression.trim() + "\"");
        }
        BigDecimal result = value.setScale(RESULT_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        // stripTrailingZeros turns 100 into 1E+2; a scale of 0 keeps it a plain integer.
        return result.scale() < 0 ? result.setScale(0) : result;
    }

    private static String normalise(String expression) {
        StringBuilder sb = new StringBuilder(expression.length());
        boolean spaceSeen = false;
        for (char c : expression.toCharArray()) {
            if (Character.isWhitespace(c)) {
                spaceSeen = true;
                continue;
            }
            // "12 5" is two numbers with nothing between them, not 125.
            if (spaceSeen && isNumberChar(c) && sb.length() > 0 && isNumberChar(sb.charAt(sb.length() - 1))) {
                throw new IllegalArgumentException("An operator is missing between two numbers.");
            }
            spaceSeen = false;
            if (c == ',' || c == '_') {
                continue;
            }
            switch (c) {
                case 'x', 'X', '\u00D7' -> sb.append('*');
                case '\u00F7' -> sb.append('/');
                case '\u2212' -> sb.append('-');
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isNumberChar(char c) {
        return (c >= '0' && c <= '9') || c == '.';
    }

    // expression := term (('+' | '-') term)*
    private BigDecimal parseExpression() {
        BigDecimal value = parseTerm();
        while (pos < text.length()) {
            char op = text.charAt(pos);
            if (op == '+') {
                pos++;
                value = value.add(parseTerm());
            } else if (op == '-') {
                pos++;
                value = value.subtract(parseTerm());
            } else {
                break;
            }
        }
        return value;
    }

    // term := factor (('*' | '/') factor)*
    private BigDecimal parseTerm() {
        BigDecimal value = parseFactor();
        while (pos < text.length()) {
            char op = text.charAt(pos);
            if (op == '*') {
                pos++;
                value = value.multiply(parseFactor());
            } else if (op == '/') {
                pos++;
                BigDecimal divisor = parseFactor();
                if (divisor.signum() == 0) {
                    throw new IllegalArgumentException("Cannot divide by zero.");
                }
                value = value.divide(divisor, DIVISION);
            } else {
                break;
            }
        }
        return value;
    }

    // factor := ('+' | '-') factor | '(' expression ')' | number
    private BigDecimal parseFactor() {
        if (pos >= text.length()) {
            throw new IllegalArgumentException("The expression ends too early.");
        }
        char c = text.charAt(pos);
        if (c == '+') {
            pos++;
            return parseFactor();
        }
        if (c == '-') {
            pos++;
            return parseFactor().negate();
        }
        if (c == '(') {
            pos++;
            BigDecimal inner = parseExpression();
            if (pos >= text.length() || text.charAt(pos) != ')') {
                throw new IllegalArgumentException("A closing bracket is missing.");
            }
            pos++;
            return inner;
        }
        return parseNumber();
    }

    private BigDecimal parseNumber() {
        int start = pos;
        boolean seenDot = false;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c >= '0' && c <= '9') {
                pos++;
            } else if (c == '.' && !seenDot) {
                seenDot = true;
                pos++;
            } else {
                break;
            }
        }
        String number = text.substring(start, pos);
        if (number.isEmpty() || number.equals(".")) {
            if (pos < text.length()) {
                throw new IllegalArgumentException("Unexpected '" + text.charAt(pos) + "'.");
            }
            throw new IllegalArgumentException("A number is missing.");
        }
        return new BigDecimal(number);
    }
}
