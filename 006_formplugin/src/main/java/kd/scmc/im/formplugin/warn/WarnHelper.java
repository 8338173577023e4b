package kd.scmc.im.formplugin.warn;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 库存预警帮助类: turns the values of a warning's condition form into a filter on the balance.
 */
public class WarnHelper {

    private WarnHelper() {
    }

    /**
     * The filter the condition values ask of the entity: each condition whose key is a field of the
     * entity and whose value is not empty holds (a list of values or base data as "in", one value as
     * "=", base data by its id); conditions on other keys are left out. With none the filter lets
     * every row through.
     *
     * @param conditions the condition form's values by field key
     * @param entityType the entity the filter is on (the balance table)
     * @return the filter
     */
    public static QFilter buildQFilter(Map<String, Object> conditions, MainEntityType entityType) {
        // "id is not null" holds on every row. It is the base the conditions are and-ed onto, and
        // on its own it filters nothing.
        QFilter filter = new QFilter("id", "is not null", null);
        if (conditions == null) {
            return filter;
        }
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            Object value = condition.getValue();
            String key = condition.getKey();
            // Only the key's first part must be a field of the entity, so "material.number" is
            // kept when "material" exists. An empty string is skipped like null.
            if (value == null || "".equals(value) || entityType.getProperty(key.split("\\.")[0]) == null) {
                continue;
            }
            if (value instanceof Collection) {
                // An empty list adds no condition.
                if (((Collection<?>) value).isEmpty()) {
                    continue;
                }
                filter.and(new QFilter(key, "in", ((Collection<?>) value).stream()
                        .map(WarnHelper::idOf).toList()));
            } else {
                // A single base-data value is compared by its primary key.
                filter.and(new QFilter(key, "=", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            }
        }
        return filter;
    }

    private static Object idOf(Object v) {
        if (!(v instanceof DynamicObject)) {
            return v;
        }
        DynamicObject row = (DynamicObject) v;
        // Rows that have an fbasedataid property give that record's id, or null when it is unset;
        // any other row gives its own id.
        if (row.getDynamicObjectType().getProperty("fbasedataid") != null) {
            DynamicObject base = row.getDynamicObject("fbasedataid");
            return base == null ? null : base.getPkValue();
        }
        return row.getPkValue();
    }
}
