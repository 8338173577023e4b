/*
 * Stand-in for the host platform's report filter: the values of the report's filter panel by key
 * (set by the launcher's report kind from --filter) and the column-header filters of the list.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final List<QFilter> headFilters = new ArrayList<>();

    /** Sets a filter item: a value the query reads by key. */
    public void addFilterItem(String key, Object value) {
        values.put(key, value);
    }

    /** The filter items, one per key, in the order set; a multi-base-data item holds its base data objects. */
    public List<FilterItemInfo> getFilterItems() {
        List<FilterItemInfo> items = new ArrayList<>(values.size());
        values.forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()
                    && ((DynamicObjectCollection) value).get(0).containsProperty("fbasedataid")) {
                DynamicObjectCollection baseData = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> baseData.add(row.getDynamicObject("fbasedataid")));
                value = baseData;
            }
            items.add(new FilterItemInfo(key, value));
        });
        return items;
    }

    /** All filter items by key. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    /** The item as a Boolean; null when the item is not set. */
    public Boolean getBoolean(String key) {
        Object value = values.get(key);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    /** The item as an int; 0 when the item is not set. */
    public int getInt(String key) {
        Object value = values.get(key);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = values.get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = values.get(key);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }

    private final Map<String, QFilter> commFilters = new LinkedHashMap<>();

    /** The common filters of the panel's filter grids, by the grid's key. */
    public Map<String, QFilter> getCommFilter() {
        return commFilters;
    }

    /** The common filter under the key (null when none). */
    public QFilter getCommFilter(String key) {
        return commFilters.get(key);
    }

    /** The list's column-header filters: the same list on every call, as the host keeps it. */
    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
