/*
 * Stand-in for the host platform's sharding hint condition: a column, a filter kind and the values
 * that tell which shards a statement touches. The stand-in has one database and keeps them only.
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    private final String field;

    private final FilterType filterType;

    private final Object value;

    public HintCondition(String field, FilterType filterType, Object value) {
        this.field = field;
        this.filterType = filterType;
        this.value = value;
    }

    @Override
    public String toString() {
        return field + " " + filterType + " " + value;
    }
}
