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

    private List<DataType> types;

    /** The columns with the types of their values. */
    public RowMeta(List<String> names, List<DataType> types) {
        this(names);
        this.types = types;
    }

    /** The column's place; a missing column is an error. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The column's place; a missing column is an error when failOnMissing, else -1. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        int index = names.indexOf(name);
        for (int i = 0; index < 0 && i < names.size(); i++) {
            // column names are not case sensitive (SQL columns come back in lower case)
            index = names.get(i).equalsIgnoreCase(name) ? i : -1;
        }
        if (index < 0 && failOnMissing) {
            throw new IllegalArgumentException("no field " + name + " in " + names);
        }
        return index;
    }

    public Field[] getFields() {
        if (types != null) {
            return java.util.stream.IntStream.range(0, names.size()).mapToObj(i -> new Field(names.get(i), types.get(i))).toArray(Field[]::new);
        }
        return names.stream().map(Field::new).toArray(Field[]::new);
    }

    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }

    public int getFieldCount() {
        return names.size();
    }
}
