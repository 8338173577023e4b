/*
 * Stand-in for the host platform's data-set row: one row's values, read by field name.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.standin.Values;

public class Row {

    private final List<String> fields;

    private final Object[] values;

    public Row(List<String> fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    public Object get(String field) {
        int index = fields.indexOf(field);
        for (int i = 0; index < 0 && i < fields.size(); i++) {
            // field names are not case sensitive (SQL columns come back in lower case)
            index = fields.get(i).equalsIgnoreCase(field) ? i : -1;
        }
        if (index < 0) {
            throw new IllegalArgumentException("no field " + field + " in " + fields);
        }
        return values[index];
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : Values.toText(value);
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    public Long getLong(String field) {
        BigDecimal value = getBigDecimal(field);
        return value == null ? null : value.longValue();
    }

    public Integer getInteger(String field) {
        BigDecimal value = getBigDecimal(field);
        return value == null ? null : value.intValue();
    }

    /** A flag field: true, "1" or "true"; an empty value reads as false. */
    public Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }

    /** The row's values, copied (for RowUtil). */
    Object[] valuesCopy() {
        return values.clone();
    }

    /** The row's column names (for RowUtil). */
    List<String> fieldNames() {
        return fields;
    }
}
