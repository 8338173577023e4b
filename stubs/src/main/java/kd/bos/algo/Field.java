/*
 * Stand-in for the host platform's data-set field: a column of a row meta, by name.
 */
package kd.bos.algo;

public class Field {

    private final String name;

    public Field(String name) {
        this.name = name;
    }

    private DataType dataType = new DataType();

    /** A column of the type its values have. */
    public Field(String name, DataType dataType) {
        this(name);
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }
}
