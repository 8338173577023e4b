/*
 * Stand-in for the host platform's formula engine: arithmetic formulas (+ - * /, parentheses,
 * numbers, 'texts', variables such as qty or entry.qty, and functions given by name) evaluated
 * over the variables' values. An empty variable counts as 0.
 */
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.formula.excel.UDFunction;
import kd.bos.standin.Values;

public class FormulaEngine {

    private static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|\\d+(\\.\\d+)?|[A-Za-z_][\\w.]*|[-+*/(),])");

    /** The variables a formula reads, in order, each once (function names are not variables). */
    public static String[] extractVariables(String formula) {
        Set<String> variables = new LinkedHashSet<>();
        List<String> tokens = tokens(formula);
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            boolean call = i + 1 < tokens.size() && "(".equals(tokens.get(i + 1));
            if (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_') {
                if (!call) {
                    variables.add(token);
                }
            }
        }
        return variables.toArray(new String[0]);
    }

    /** The formula's value over the variables. */
    public static Object execExcelFormula(String formula, Map<String, Object> variables, UDFunction[] functions) {
        Parser parser = new Parser(tokens(formula), variables, functions);
        Object value = parser.sum();
        if (parser.at < parser.tokens.size()) {
            throw new IllegalArgumentException("cannot read formula " + formula);
        }
        return value;
    }

    private static List<String> tokens(String formula) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(formula);
        int at = 0;
        while (at < formula.trim().length() && matcher.find(at) && matcher.start() == at) {
            tokens.add(matcher.group(1));
            at = matcher.end();
        }
        return tokens;
    }

    private static final class Parser {

        private final List<String> tokens;

        private final Map<String, Object> variables;

        private final UDFunction[] functions;

        private int at;

        Parser(List<String> tokens, Map<String, Object> variables, UDFunction[] functions) {
            this.tokens = tokens;
            this.variables = variables;
            this.functions = functions == null ? new UDFunction[0] : functions;
        }

        Object sum() {
            Object value = product();
            while (at < tokens.size() && ("+".equals(tokens.get(at)) || "-".equals(tokens.get(at)))) {
                String op = tokens.get(at++);
                BigDecimal right = number(product());
                value = "+".equals(op) ? number(value).add(right) : number(value).subtract(right);
            }
            return value;
        }

        Object product() {
            Object value = factor();
            while (at < tokens.size() && ("*".equals(tokens.get(at)) || "/".equals(tokens.get(at)))) {
                String op = tokens.get(at++);
                BigDecimal right = number(factor());
                value = "*".equals(op) ? number(value).multiply(right) : number(value).divide(right, MathContext.DECIMAL64);
            }
            return value;
        }

        Object factor() {
            String token = tokens.get(at++);
            if ("-".equals(token)) {
                return number(factor()).negate();
            }
            if ("(".equals(token)) {
                Object value = sum();
                at++;
                return value;
            }
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1);
            }
            if (Character.isDigit(token.charAt(0))) {
                return new BigDecimal(token);
            }
            if (at < tokens.size() && "(".equals(tokens.get(at))) {
                at++;
                List<Object> args = new ArrayList<>();
                while (!")".equals(tokens.get(at))) {
                    args.add(sum());
                    if (",".equals(tokens.get(at))) {
                        at++;
                    }
                }
                at++;
                for (UDFunction function : functions) {
                    if (function.getName().equalsIgnoreCase(token)) {
                        return function.call(args.toArray());
                    }
                }
                throw new IllegalArgumentException("no formula function " + token);
            }
            return variables.get(token);
        }

        private static BigDecimal number(Object value) {
            BigDecimal number = Values.toDecimal(value);
            return number == null ? BigDecimal.ZERO : number;
        }
    }
}
