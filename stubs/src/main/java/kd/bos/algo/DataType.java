/*
 * Stand-in for the host platform's data-set column type, taken from the column's values.
 */
package kd.bos.algo;

public class DataType {

    /** The type of a column holding these values: decimal for decimals, else a plain type. */
    static DataType of(Object value) {
        return value instanceof java.math.BigDecimal ? new kd.bos.algo.datatype.BigDecimalType() : new DataType();
    }
}
