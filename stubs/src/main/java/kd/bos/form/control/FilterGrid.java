/*
 * Stand-in for the host platform's filter grid of a form: the condition rows a user builds over
 * the fields of an entity (each column {"fieldName": field}; a base-data field gives
 * "field.number" and "field.name"), the condition set on it, and the listeners of its F7s.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.standin.DataStore;

public class FilterGrid extends Control {

    private String entityNumber;

    private List<Map<String, Object>> filterColumns;

    private final FilterGridState state = new FilterGridState();

    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public FilterGrid(String key, IFormView view) {
        super(key, view);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        this.filterColumns = null;
    }

    /** The columns the user may filter on: the fields of the entity (none without one). */
    public List<Map<String, Object>> getFilterColumns() {
        if (filterColumns == null) {
            filterColumns = new ArrayList<>();
            if (entityNumber != null) {
                for (DynamicProperty property : DataStore.type(entityNumber).getProperties().toArray(new DynamicProperty[0])) {
                    if (property.getEntryType() != null) {
                        continue;
                    }
                    if (property.getBaseEntityId() == null) {
                        filterColumns.add(column(property.getName()));
                    } else {
                        filterColumns.add(column(property.getName() + ".number"));
                        filterColumns.add(column(property.getName() + ".name"));
                    }
                }
            }
        }
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    /** Shows the condition in the grid. */
    public void SetValue(FilterCondition condition) {
        state.condition = condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    private static Map<String, Object> column(String fieldName) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        return column;
    }

    /** The grid's state on the client: the condition the user built (empty when none). */
    public static class FilterGridState {

        private FilterCondition condition;

        public FilterCondition getFilterCondition() {
            if (condition == null) {
                condition = new FilterCondition();
            }
            return condition;
        }
    }
}
