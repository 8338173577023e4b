/*
 * Stand-in for the host platform's filter builder: a saved filter condition of an entity made into
 * one QFilter (its rows joined with and); no rows, no filter.
 */
package kd.bos.entity.filter;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;

    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        for (Map<String, Object> row : condition.getFilterRow()) {
            QFilter next = new QFilter((String) row.get("fieldName"), (String) row.get("compareType"), row.get("value"));
            filter = filter == null ? next : filter.and(next);
        }
    }

    /** The filter as {script, description}: the QFilter's text and the rows as "field op value" joined with " and ". */
    public String[] buildFilterScript() {
        buildFilter();
        java.util.List<String> descs = new java.util.ArrayList<>();
        for (Map<String, Object> row : condition.getFilterRow()) {
            descs.add(row.get("fieldName") + " " + row.get("compareType") + " " + row.get("value"));
        }
        return new String[] {filter == null ? "" : filter.toString(), String.join(" and ", descs)};
    }

    public QFilter getQFilter() {
        return filter;
    }
}
