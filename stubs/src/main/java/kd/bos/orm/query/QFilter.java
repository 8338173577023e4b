/*
 * Stand-in for the host platform's query filter: a condition on a property path, joined with
 * others by and/or, evaluated on the objects of the in-memory store.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;

    private String cp;

    private Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    /** Renames the property the condition reads (the report engine maps column keys so). */
    public void __setProperty(String property) {
        this.property = property;
    }

    /** Replaces the operator of the condition. */
    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    /** Replaces the value the condition compares with. */
    public void __setValue(Object value) {
        this.value = value;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Joins the filter with "and"; a null filter adds no condition. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {Boolean.TRUE, filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filters joined to this one with and/or, in order (the flag is kept for the caller's sake). */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] nest : nests) {
            list.add(new QFilterNest((Boolean) nest[0] ? "and" : "or", (QFilter) nest[1]));
        }
        return list;
    }

    /** A filter joined to another with and/or. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;

        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether every filter holds on the object; entry rows named in boundRows stand for their entries. */
    public static boolean testAll(QFilter[] filters, DynamicObject object, Map<String, DynamicObject> boundRows) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object, boundRows)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Evaluates this filter and its and/or nests, from left to right, on the object. */
    public boolean test(DynamicObject object, Map<String, DynamicObject> boundRows) {
        boolean result = testOwn(object, boundRows);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(object, boundRows);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    /** A filter written as an expression: "1=1" (or another comparison of two numbers) always
     *  holds or never does; "field op ?" compares the field with the parameter. */
    public static QFilter of(String expression, Object... params) {
        java.util.regex.Matcher numbers = java.util.regex.Pattern.compile("\\s*(-?\\d+)\\s*=\\s*(-?\\d+)\\s*").matcher(expression);
        if (numbers.matches()) {
            QFilter constant = new QFilter(expression, "=", null);
            constant.constant = numbers.group(1).equals(numbers.group(2));
            return constant;
        }
        String[] parts = expression.trim().split("\\s+", 2);
        return new QFilter(parts[0], parts[1].replace("?", "").trim(), params.length > 0 ? params[0] : null);
    }

    /** Whether a constant filter holds; null for a filter on a property. */
    private Boolean constant;

    private boolean testOwn(DynamicObject object, Map<String, DynamicObject> boundRows) {
        if (constant != null) {
            return constant;
        }
        List<Object> found = resolve(object, property, boundRows);
        if (found.isEmpty()) {
            found = Collections.singletonList(null);
        }
        for (Object candidate : found) {
            if (holds(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean holds(Object candidate) {
        switch (cp) {
            case "=":
                return Values.compare(candidate, value) == 0;
            case "!=":
            case "<>":
                return Values.compare(candidate, value) != 0;
            case ">":
                return Values.compare(candidate, value) > 0;
            case ">=":
                return Values.compare(candidate, value) >= 0;
            case "<":
                return Values.compare(candidate, value) < 0;
            case "<=":
                return Values.compare(candidate, value) <= 0;
            case "in":
                return values().stream().anyMatch(v -> Values.compare(candidate, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> Values.compare(candidate, v) == 0);
            case "like":
            case "match":
                return candidate != null && like(Values.toText(candidate), String.valueOf(value));
            case "not like":
                return candidate == null || !like(Values.toText(candidate), String.valueOf(value));
            case "is null":
                return candidate == null || "".equals(candidate);
            case "is not null":
                return candidate != null && !"".equals(candidate);
            default:
                throw new IllegalArgumentException("unknown compare type: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    private static boolean like(String text, String pattern) {
        if (!pattern.contains("%") && !pattern.contains("_")) {
            return text.contains(pattern);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }

    /**
     * The values a property path reaches from the object: through references and entries, an
     * entry's rows each giving a value unless a bound row stands for the entry.
     */
    public static List<Object> resolve(DynamicObject object, String path, Map<String, DynamicObject> boundRows) {
        List<Object> current = Collections.singletonList(object);
        for (String segment : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (!(item instanceof DynamicObject)) {
                    if ("id".equals(segment) && (item instanceof Long || item instanceof String)) {
                        // a reference set by its id alone (as DynamicObject.get reads it)
                        next.add(item);
                    }
                    continue;
                }
                DynamicObject owner = (DynamicObject) item;
                if ("id".equals(segment)) {
                    next.add(owner.getPkValue());
                } else if (boundRows != null && boundRows.containsKey(segment)) {
                    next.add(boundRows.get(segment));
                } else {
                    Object found = owner.get(segment);
                    if (found instanceof Collection) {
                        next.addAll((Collection<?>) found);
                    } else {
                        next.add(found);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    /** The filters this run serialized, by their text: a page cache hands the text back. */
    private static final Map<String, QFilter> SERIALIZED = new java.util.concurrent.ConcurrentHashMap<>();

    /** The filter that toSerializedString turned into this text, as a copy of its own. */
    public static QFilter fromSerializedString(String text) {
        QFilter filter = SERIALIZED.get(text);
        if (filter == null) {
            throw new IllegalArgumentException("no filter was serialized as " + text);
        }
        return deepCopy(filter);
    }

    private static QFilter deepCopy(QFilter filter) {
        QFilter copy = new QFilter(filter.property, filter.cp, filter.value);
        for (Object[] nest : filter.nests) {
            copy.nests.add(new Object[] {nest[0], deepCopy((QFilter) nest[1])});
        }
        return copy;
    }

    /** The condition as an expression that a data set's filter reads: texts quoted, lists in parentheses. */
    public String toSerializedString() {
        SERIALIZED.put(serializedText(), deepCopy(this));
        return serializedText();
    }

    private String serializedText() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp);
        if (!cp.toLowerCase().contains("null")) {
            Collection<?> many = value instanceof Collection ? (Collection<?>) value : value instanceof Object[] ? Arrays.asList((Object[]) value) : null;
            text.append(' ').append(many == null ? sqlText(value) : many.stream().map(QFilter::sqlText).collect(java.util.stream.Collectors.joining(",", "(", ")")));
        }
        for (Object[] nest : nests) {
            text.append(Boolean.TRUE.equals(nest[0]) ? " and " : " or ").append(((QFilter) nest[1]).serializedText());
        }
        return text.append(')').toString();
    }

    private static String sqlText(Object value) {
        return value instanceof Number || value == null ? String.valueOf(value) : "'" + kd.bos.standin.Values.toText(value).replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " "
                + (value instanceof Object[] ? Arrays.deepToString((Object[]) value) : value));
        for (Object[] nest : nests) {
            text.append(Boolean.TRUE.equals(nest[0]) ? " and " : " or ").append('(').append(nest[1]).append(')');
        }
        return text.toString();
    }

    /**
     * A condition whose value is an SQL sub-select ("( select fid from ... )"): the stand-in runs
     * the sub-select on its SQL database and compares the property with the ids it gives.
     */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        String select = sql.trim();
        if (select.startsWith("(") && select.endsWith(")")) {
            select = select.substring(1, select.length() - 1);
        }
        List<Object> ids = new ArrayList<>();
        kd.bos.algo.DataSet rows = kd.bos.db.DB.queryDataSet("QFilter.sqlExpress", kd.bos.db.DBRoute.of("scm"), select);
        String column = rows.getRowMeta().getFieldNames()[0];
        while (rows.hasNext()) {
            ids.add(rows.next().get(column));
        }
        return new QFilter(property, cp, ids);
    }
}
