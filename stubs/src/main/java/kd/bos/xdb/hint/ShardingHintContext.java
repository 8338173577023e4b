/*
 * Stand-in for the host platform's sharding hint scope: the statements run while it is open go to
 * the shards of the table that the conditions name. The stand-in has one database, so the scope
 * only marks the table and its conditions until it closes.
 */
package kd.bos.xdb.hint;

import java.util.Arrays;

public class ShardingHintContext implements AutoCloseable {

    private final String table;

    private final HintCondition[] conditions;

    private ShardingHintContext(String table, HintCondition[] conditions) {
        this.table = table;
        this.conditions = conditions;
    }

    /** Opens a hint scope for the table with the conditions. */
    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext(table, conditions);
    }

    @Override
    public void close() {
        // nothing to release: the stand-in has no shards
    }

    @Override
    public String toString() {
        return table + " " + Arrays.toString(conditions);
    }
}
