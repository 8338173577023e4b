/*
 * Part of the host stand-in: a small evaluator of the SQL-like expressions of data sets
 * ("(qty - reserveqty) as avbbqty", "case when x is null then 0 else x end", "org is not null",
 * "a > 1 and (b = 'x' or c like '%y%')"): fields, literals, + - * /, comparisons, is [not] null,
 * [not] like, [not] in (...), and/or/not, case when ... then ... [else ...] end. Null in
 * arithmetic gives null, as in SQL.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Expressions {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(<>|!=|>=|<=|[-+*/(),=<>]))");

    private final List<String> tokens = new ArrayList<>();

    private final Function<String, Object> fields;

    private int at;

    private Expressions(String text, Function<String, Object> fields) {
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find(end) && m.start() == end) {
            tokens.add(m.group().trim());
            end = m.end();
        }
        if (text.substring(end).trim().length() > 0) {
            throw new IllegalArgumentException("cannot read the expression " + text);
        }
        this.fields = fields;
    }

    /** The value of the expression, fields read through the function (a missing field is an error). */
    public static Object eval(String text, Function<String, Object> fields) {
        Expressions parser = new Expressions(text, fields);
        Object value = parser.or();
        if (parser.at < parser.tokens.size()) {
            throw new IllegalArgumentException("cannot read the expression " + text);
        }
        return value;
    }

    /** A select item split into its expression and its name: "expr [as] name", else the expression. */
    public static String[] item(String text) {
        Matcher m = Pattern.compile("(?is)(.*?)\\s+(?:as\\s+)?([A-Za-z_]\\w*)").matcher(text.trim());
        if (m.matches() && !m.group(1).trim().matches("(?i).*\\b(case|when|then|else|and|or|not|is)$")
                && !m.group(2).matches("(?i)end|null")) {
            return new String[] {m.group(1).trim(), m.group(2)};
        }
        return new String[] {text.trim(), text.trim()};
    }

    private boolean take(String word) {
        if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(word)) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!take(word)) {
            throw new IllegalArgumentException("expected " + word + " in " + String.join(" ", tokens));
        }
    }

    private Object or() {
        Object value = and();
        while (take("or")) {
            Object right = and();
            value = Boolean.TRUE.equals(value) || Boolean.TRUE.equals(right);
        }
        return value;
    }

    private Object and() {
        Object value = not();
        while (take("and")) {
            Object right = not();
            value = Boolean.TRUE.equals(value) && Boolean.TRUE.equals(right);
        }
        return value;
    }

    private Object not() {
        return take("not") ? !Boolean.TRUE.equals(not()) : compare();
    }

    private Object compare() {
        Object left = add();
        if (take("is")) {
            boolean negated = take("not");
            expect("null");
            return negated == (left != null);
        }
        boolean negated = take("not");
        if (take("like")) {
            Object pattern = add();
            boolean like = left != null && pattern != null && Values.toText(left)
                    .matches(Pattern.quote(pattern.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            return negated != like;
        }
        if (take("in")) {
            expect("(");
            boolean found = false;
            do {
                found |= left != null && Values.compare(left, add()) == 0;
            } while (take(","));
            expect(")");
            return negated != found;
        }
        for (String op : new String[] {"=", "<>", "!=", ">=", "<=", ">", "<"}) {
            if (take(op)) {
                Object right = add();
                // A null on either side makes the comparison false here, and not() turns any value
                // that is not true into true, so "not (x = 1)" with x null gives true; in SQL the
                // comparison is unknown and its negation stays unknown, so a filter would not keep
                // that row.
                if (left == null || right == null) {
                    return false;
                }
                int c = Values.compare(left, right);
                return switch (op) {
                    case "=" -> c == 0;
                    case "<>", "!=" -> c != 0;
                    case ">=" -> c >= 0;
                    case "<=" -> c <= 0;
                    case ">" -> c > 0;
                    default -> c < 0;
                };
            }
        }
        return left;
    }

    private Object add() {
        Object value = multiply();
        while (true) {
            if (take("+")) {
                value = arithmetic(value, multiply(), '+');
            } else if (take("-")) {
                value = arithmetic(value, multiply(), '-');
            } else {
                return value;
            }
        }
    }

    private Object multiply() {
        Object value = unary();
        while (true) {
            if (take("*")) {
                value = arithmetic(value, unary(), '*');
            } else if (take("/")) {
                value = arithmetic(value, unary(), '/');
            } else {
                return value;
            }
        }
    }

    private Object unary() {
        return take("-") ? arithmetic(0L, unary(), '-') : primary();
    }

    private Object primary() {
        String token = tokens.get(at++);
        if (token.equals("(")) {
            Object value = or();
            expect(")");
            return value;
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if (token.matches("\\d+")) {
            return Long.valueOf(token);
        }
        if (token.matches("\\d+\\.\\d+")) {
            return new BigDecimal(token);
        }
        if (token.equalsIgnoreCase("null")) {
            return null;
        }
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            return Boolean.valueOf(token);
        }
        if (token.equalsIgnoreCase("case")) {
            Object result = null;
            boolean done = false;
            while (take("when")) {
                boolean holds = Boolean.TRUE.equals(or());
                expect("then");
                Object then = or();
                if (holds && !done) {
                    result = then;
                    done = true;
                }
            }
            if (take("else")) {
                Object otherwise = or();
                result = done ? result : otherwise;
            }
            expect("end");
            return result;
        }
        return fields.apply(token);
    }

    private static Object arithmetic(Object left, Object right, char op) {
        if (left == null || right == null) {
            return null;
        }
        if (left instanceof Long && right instanceof Long && op != '/') {
            long a = (Long) left;
            long b = (Long) right;
            return op == '+' ? a + b : op == '-' ? a - b : a * b;
        }
        BigDecimal a = Values.toDecimal(left);
        BigDecimal b = Values.toDecimal(right);
        return switch (op) {
            case '+' -> a.add(b);
            case '-' -> a.subtract(b);
            case '*' -> a.multiply(b);
            default -> a.divide(b, MathContext.DECIMAL64);
        };
    }
}
