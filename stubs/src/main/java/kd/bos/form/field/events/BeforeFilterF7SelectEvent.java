/*
 * Stand-in for the host platform's before-F7-select event of a list's filter field: the field and
 * the filters a listener adds to its selection list.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {

    private final String fieldName;

    private final List<QFilter> customQFilters = new ArrayList<>();

    private boolean cancel;

    private String refEntityId;

    public BeforeFilterF7SelectEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The event of a filter grid's field that refers to the entity. */
    public BeforeFilterF7SelectEvent(String fieldName, String refEntityId) {
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    /** The entity the field refers to (such as bd_warehouse). */
    public String getRefEntityId() {
        return refEntityId;
    }

    /** The filters of the selection list (the same list as getCustomQFilters). */
    public List<QFilter> getQfilters() {
        return customQFilters;
    }

    /** Replaces the filters of the selection list. */
    public void setQfilters(List<QFilter> filters) {
        customQFilters.clear();
        customQFilters.addAll(filters);
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }
}
