/*
 * Stand-in for the host platform's data set: rows of named fields, computed in memory. Grouping
 * with sums and a left join really compute over the rows.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> fields;

    private final List<Object[]> rows;

    private Iterator<Row> cursor;

    public DataSet(List<String> fields, List<Object[]> rows) {
        this.fields = List.copyOf(fields);
        this.rows = rows;
    }

    List<String> fields() {
        return fields;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(values -> new Row(fields, values)).iterator();
    }

    /** Whether the data set, read as a cursor, has a row left. */
    public boolean hasNext() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.hasNext();
    }

    /** The cursor's next row. */
    public Row next() {
        hasNext();
        return cursor.next();
    }

    /** Groups the rows by the fields; the sums asked of the result are added after them. */
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    /** Joins the rows of another data set; rows with no match keep empty values on its side. */
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** The columns of the data set. */
    public RowMeta getRowMeta() {
        List<DataType> types = new java.util.ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            Object value = null;
            for (int r = 0; r < rows.size() && value == null; r++) {
                value = rows.get(r)[i];
            }
            types.add(DataType.of(value));
        }
        return new RowMeta(fields, types);
    }

    /**
     * The columns given, each a field or an expression with its name ("(qty - b) as c", "'0' as t",
     * "case when x is null then 0 else x end as x"), computed on each row (see Expressions).
     */
    public DataSet select(String... items) {
        List<String> names = new java.util.ArrayList<>();
        List<String[]> parsed = new java.util.ArrayList<>();
        for (String item : items) {
            String[] one = fields.contains(item.trim()) ? new String[] {item.trim(), item.trim()} : kd.bos.standin.Expressions.item(item);
            parsed.add(one);
            names.add(one[1]);
        }
        List<Object[]> selected = new java.util.ArrayList<>();
        for (Object[] values : rows) {
            Object[] row = new Object[parsed.size()];
            for (int i = 0; i < row.length; i++) {
                String expression = parsed.get(i)[0];
                row[i] = fields.contains(expression) ? values[fields.indexOf(expression)] : kd.bos.standin.Expressions.eval(expression, f -> values[new RowMeta(fields).getFieldIndex(f)]);
            }
            selected.add(row);
        }
        return new DataSet(names, selected);
    }

    /** The data set without these columns. */
    public DataSet removeFields(String[] removed) {
        List<String> kept = new java.util.ArrayList<>(fields);
        kept.removeAll(java.util.Arrays.asList(removed));
        return select(kept.toArray(new String[0]));
    }

    /** A column of empty values added after the others. */
    public DataSet addNullField(String name) {
        return addField("null", name);
    }

    /** Each row mapped by the function, under its result columns. */
    public DataSet map(MapFunction function) {
        List<Object[]> mapped = new java.util.ArrayList<>();
        for (Row row : this) {
            mapped.add(function.map(row));
        }
        return new DataSet(java.util.Arrays.asList(function.getResultRowMeta().getFieldNames()), mapped);
    }

    /** A column added after the others: a literal ('text', a number) or another column's value. */
    public DataSet addField(String expression, String name) {
        List<String> names = new java.util.ArrayList<>(fields);
        names.add(name);
        List<Object[]> added = new java.util.ArrayList<>();
        for (Object[] values : rows) {
            Object[] row = java.util.Arrays.copyOf(values, values.length + 1);
            row[values.length] = fields.contains(expression) ? values[fields.indexOf(expression)] : literal(expression);
            added.add(row);
        }
        return new DataSet(names, added);
    }

    /** The value a literal of a query or expression stands for: 'text' a text, a number a number. */
    public static Object literal(String expression) {
        String text = expression.trim();
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        if (text.matches("-?\\d*\\.\\d+")) {
            return new java.math.BigDecimal(text);
        }
        return null;
    }

    /** These rows followed by the other set's rows, taken column by column. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new java.util.ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(fields, all);
    }

    /** The rows sorted by the fields, each "field" or "field asc|desc"; the sort is stable. */
    public DataSet orderBy(String[] orderFields) {
        java.util.Comparator<Object[]> order = (a, b) -> 0;
        for (String orderField : orderFields) {
            String[] parts = orderField.trim().split("\\s+");
            int index = fields.indexOf(parts[0]);
            java.util.Comparator<Object[]> next = (a, b) -> kd.bos.standin.Values.compare(a[index], b[index]);
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next);
        }
        List<Object[]> sorted = new java.util.ArrayList<>(rows);
        sorted.sort(order);
        return new DataSet(fields, sorted);
    }

    /** The number of rows, or of distinct values of the field when distinct. */
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size();
        }
        java.util.Set<Object> values = new java.util.HashSet<>();
        for (Row row : this) {
            values.add(row.get(field) == null ? null : kd.bos.standin.Values.toText(row.get(field)));
        }
        return values.size();
    }

    /** Joins the rows of another data set; only rows with a match are kept. */
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right).inner();
    }

    /** Whether the data set has no rows at all. */
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** A copy of the data set, read from its first row again. */
    public DataSet copy() {
        return new DataSet(fields, new java.util.ArrayList<>(rows));
    }

    /** Joins the rows of another data set: INNER keeps matched rows only, LEFT every left row. */
    public JoinDataSet join(DataSet right, JoinType type) {
        return type == JoinType.INNER ? join(right) : leftJoin(right);
    }

    /**
     * The rows on which the condition holds: comparisons "field op value" (op one of = <> != > >= < <=;
     * value a literal or another field) or "field is [not] null", joined with "and".
     */
    public DataSet filter(String condition) {
        java.util.regex.Pattern part = java.util.regex.Pattern.compile("([\\w.]+)\\s*(<>|!=|>=|<=|=|>|<|(?i:is\\s+not\\s+null|is\\s+null))\\s*(.*)");
        List<Object[]> kept = new java.util.ArrayList<>();
        for (Object[] values : rows) {
            boolean holds = true;
            for (String text : condition.trim().split("(?i)\\s+and\\s+")) {
                java.util.regex.Matcher m = part.matcher(text.trim());
                if (!m.matches() || condition.matches("(?is).*(\\bor\\b|\\blike\\b|\\bin\\s*\\().*")) {
                    // any other condition (or, like, in, parentheses) goes to the expression evaluator
                    holds = Boolean.TRUE.equals(kd.bos.standin.Expressions.eval(condition, f -> values[new RowMeta(fields).getFieldIndex(f)]));
                    break;
                }
                Object value = values[new RowMeta(fields).getFieldIndex(m.group(1))];
                String op = m.group(2).toLowerCase().replaceAll("\\s+", " ");
                String other = m.group(3).trim();
                Object right = fields.contains(other) ? values[fields.indexOf(other)] : literal(other);
                int compared = op.startsWith("is") ? 0 : kd.bos.standin.Values.compare(value, right);
                holds &= switch (op) {
                    case "is null" -> value == null;
                    case "is not null" -> value != null;
                    case "=" -> compared == 0;
                    case "<>", "!=" -> compared != 0;
                    case ">" -> compared > 0;
                    case ">=" -> compared >= 0;
                    case "<" -> compared < 0;
                    default -> compared <= 0;
                };
            }
            if (holds) {
                kept.add(values);
            }
        }
        return new DataSet(fields, kept);
    }

    @Override
    public void close() {
    }
}
