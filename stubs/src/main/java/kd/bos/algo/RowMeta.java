/*
 * Stand-in for the host platform's row meta: the names of a data set's columns, in order.
 */
package kd.bos.algo;

import java.util.List;

public class RowMeta {

    private final List<String> names;

    public RowMeta(List<String> names) {
        this.names = List.copyOf(names);
    }

    /** The column's place; a missing column is an error. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The column's place; a missing column is an error when failOnMissing, else -1. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        int index = names.indexOf(name);
        if (index < 0 && failOnMissing) {
            throw new IllegalArgumentException("no field " + name + " in " + names);
        }
        return index;
    }

    public Field[] getFields() {
        return names.stream().map(Field::new).toArray(Field[]::new);
    }

    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }

    public int getFieldCount() {
        return names.size();
    }
}
