/*
 * The Text Field Calculator's rules: result evaluates the typed text as an arithmetic expression
 * (numbers, + - * / % ^ and brackets, with at least one operator) and gives the ghost text shown
 * after it, and position places that ghost after the visible text, past the "_" cursor when the
 * box draws one there. Text that is no such expression, or whose value is not finite, shows
 * nothing.
 */
package neutron.core.features.calculator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.function.ToIntFunction;

public final class MathPreview {
    private MathPreview() {}

    /** For example "12*(3+4)" gives " = 84" and "2/3" gives " = 0.6666666667"; "12" gives null. */
    public static String result(String text) {
        if (text == null) return null;
        Parser parser = new Parser(text);
        double value;
        try {
            value = parser.expression();
            parser.skipSpaces();
            if (parser.at < text.length()) return null;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
        if (!parser.operator || Double.isNaN(value) || Double.isInfinite(value)) return null;
        return " = " + format(value);
    }

    /**
     * The x the ghost starts at, or -1 when the end of the text is scrolled out of the box or the
     * ghost does not fit before right. The visible text is the part from scroll on.
     */
    public static int position(String text, int scroll, String ghost, ToIntFunction<String> width,
            int origin, int right, boolean end) {
        String shown = text.substring(Math.max(0, Math.min(scroll, text.length())));
        int start = origin + width.applyAsInt(shown);
        if (start > right) return -1;
        if (end) start += width.applyAsInt("_");
        return start + width.applyAsInt(ghost) > right ? -1 : start;
    }

    /** Ten significant digits; whole values without a fraction, -0 as 0. */
    private static String format(double value) {
        if (value == 0) return "0";
        BigDecimal rounded = new BigDecimal(value).round(new MathContext(10)).stripTrailingZeros();
        double size = Math.abs(value);
        return size >= 1e-6 && size < 1e15 ? rounded.toPlainString() : rounded.toString();
    }

    /** Recursive descent over the text; a malformed spot throws IllegalArgumentException. */
    private static final class Parser {
        private final String text;
        private int at;
        /** Set once a binary operator is read. */
        private boolean operator;

        Parser(String text) { this.text = text; }

        double expression() {
            double value = term();
            for (char c = peek(); c == '+' || c == '-'; c = peek()) {
                at++;
                operator = true;
                double next = term();
                value = c == '+' ? value + next : value - next;
            }
            return value;
        }

        private double term() {
            double value = unary();
            for (char c = peek(); c == '*' || c == '/' || c == '%'; c = peek()) {
                at++;
                operator = true;
                double next = unary();
                value = c == '*' ? value * next : c == '/' ? value / next : value % next;
            }
            return value;
        }

        /** A sign binds looser than ^, so -2^2 is -4. */
        private double unary() {
            char c = peek();
            if (c == '-' || c == '+') {
                at++;
                double value = unary();
                return c == '-' ? -value : value;
            }
            return power();
        }

        /** ^ is right-associative: 2^3^2 is 2^9. */
        private double power() {
            double base = primary();
            if (peek() != '^') return base;
            at++;
            operator = true;
            return Math.pow(base, unary());
        }

        private double primary() {
            char c = peek();
            if (c == '(') {
                at++;
                double value = expression();
                if (peek() != ')') throw new IllegalArgumentException("Missing )");
                at++;
                return value;
            }
            int start = at;
            while (at < text.length() && (Character.isDigit(text.charAt(at)) || text.charAt(at) == '.')) at++;
            if (start == at) throw new IllegalArgumentException("Expected a number");
            try {
                return Double.parseDouble(text.substring(start, at));
            } catch (NumberFormatException malformed) {
                throw new IllegalArgumentException(malformed);
            }
        }

        /** The next character after spaces, or 0 at the end. */
        private char peek() {
            skipSpaces();
            return at < text.length() ? text.charAt(at) : 0;
        }

        void skipSpaces() {
            while (at < text.length() && text.charAt(at) == ' ') at++;
        }
    }
}
