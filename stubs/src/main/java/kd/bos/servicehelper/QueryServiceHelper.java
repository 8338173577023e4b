/*
 * Stand-in for the host platform's query service: runs a query on the in-memory store. The
 * select fields ("a.b.c as x" or "a.b.c x") flatten each object to a row, one row per entry row
 * when a field of an entry is selected; a row names its values by alias, or by the field as written.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys) {
        return query(entity, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        String[][] fields = parse(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        String entry = entryOf(entity, fields);
        for (DynamicObject object : DataStore.select(entity, filters)) {
            if (entry == null) {
                rows.add(row(rowType, object, fields, null));
                continue;
            }
            for (DynamicObject entryRow : object.getDynamicObjectCollection(entry)) {
                Map<String, DynamicObject> bound = Map.of(entry, entryRow);
                if (QFilter.testAll(filters, object, bound)) {
                    rows.add(row(rowType, object, fields, bound));
                }
            }
        }
        if (orderBys != null && !orderBys.isBlank()) {
            Comparator<DynamicObject> order = null;
            for (String orderBy : orderBys.split(",")) {
                String[] parts = orderBy.trim().split("\\s+");
                Comparator<DynamicObject> next = (a, b) -> Values.compare(a.get(parts[0]), b.get(parts[0]));
                next = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            rows.sort(order);
        }
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    /** The query's rows as a data set whose fields are named as the query names them. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys) {
        List<String> names = new ArrayList<>();
        for (String[] field : parse(selectFields)) {
            names.add(field[1]);
        }
        List<Object[]> rows = new ArrayList<>();
        String[][] fields = parse(selectFields);
        for (DynamicObject row : query(entity, selectFields, filters, orderBys)) {
            Object[] values = names.stream().map(row::get).toArray();
            for (int i = 0; i < values.length; i++) {
                // An empty reference reads as id 0 in a data set, as the host's id columns do.
                values[i] = values[i] == null && isReference(entity, fields[i][0]) ? (Object) 0L : values[i];
            }
            rows.add(values);
        }
        return new DataSet(names, rows);
    }

    /** As queryDataSet, the first top rows only (all when top is negative). */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        DataSet all = queryDataSet(algoKey, entity, selectFields, filters, orderBys);
        if (top < 0) {
            return all;
        }
        List<String> names = new ArrayList<>();
        for (String[] field : parse(selectFields)) {
            names.add(field[1]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (kd.bos.algo.Row row : all) {
            if (rows.size() >= top) {
                break;
            }
            rows.add(names.stream().map(row::get).toArray());
        }
        return new DataSet(names, rows);
    }

    /** Whether a field path ends at a reference (or at a reference's id). */
    private static boolean isReference(String entity, String path) {
        DynamicObjectType type = DataStore.type(entity);
        DynamicProperty property = null;
        for (String segment : path.split("\\.")) {
            if ("id".equals(segment) && property != null) {
                break;
            }
            property = type == null ? null : type.getProperty(segment);
            if (property == null) {
                return false;
            }
            type = property.getEntryType() != null ? property.getEntryType()
                    : property.getBaseEntityId() != null ? DataStore.type(property.getBaseEntityId()) : null;
        }
        return property != null && property.getBaseEntityId() != null;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.select(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.find(entity, pk) != null;
    }

    /** Each select field as {path, name}. */
    private static String[][] parse(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as\\s+)?");
            fields.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return fields.toArray(new String[0][]);
    }

    /** The entry whose rows the query flattens to: the first entry that a select field goes through. */
    private static String entryOf(String entity, String[][] fields) {
        DynamicObjectType type = DataStore.type(entity);
        for (String[] field : fields) {
            String first = field[0].split("\\.")[0];
            if (type.getProperty(first) != null && type.getProperty(first).getEntryType() != null) {
                return first;
            }
        }
        return null;
    }

    private static DynamicObject row(DynamicObjectType rowType, DynamicObject object, String[][] fields, Map<String, DynamicObject> bound) {
        DynamicObject row = new DynamicObject(rowType);
        for (String[] field : fields) {
            // A quoted text or a number selected ("'' as f", "0 as f") is that value on every row.
            boolean literal = field[0].startsWith("'") || field[0].matches("-?\\d+(\\.\\d+)?");
            List<Object> found = literal ? java.util.Collections.singletonList(kd.bos.algo.DataSet.literal(field[0]))
                    : QFilter.resolve(object, field[0], bound);
            Object value = found.isEmpty() ? null : found.get(0);
            row.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return row;
    }

    /** A query named by an algorithm key (the key only names it). */
    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys) {
        return query(entity, selectFields, filters, orderBys);
    }
}
