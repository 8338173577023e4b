/*
 * Stand-in for the host platform's filter parameter of a list: the filters that narrow its rows.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private QFilter filter;

    private List<QFilter> qFilters = new ArrayList<>();

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Takes the filters given in a list of its own, so that later additions do not touch the caller's. */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    /** Every filter set: the single one and the list; a null filter adds no condition. */
    public List<QFilter> allFilters() {
        List<QFilter> all = new ArrayList<>();
        all.add(filter);
        all.addAll(qFilters);
        all.removeIf(java.util.Objects::isNull);
        return all;
    }
}
