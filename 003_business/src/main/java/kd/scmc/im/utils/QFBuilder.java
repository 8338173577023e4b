package kd.scmc.im.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构造器: collects conditions that a query then applies all together.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    /**
     * Adds the condition "property cp value".
     */
    public QFBuilder add(String property, String cp, Object value) {
        // Conditions are kept in the order added, duplicates included.
        filters.add(new QFilter(property, cp, value));
        // Returns itself so that adds can be chained.
        return this;
    }

    /**
     * The conditions, for a query that holds on all of them.
     */
    public QFilter[] toArray() {
        // With no conditions added this is an empty array.
        return filters.toArray(new QFilter[0]);
    }
}
