/*
 * Stand-in for the host platform's row mapping of a data set: each row becomes the values that
 * map returns, under the columns of the result row meta.
 */
package kd.bos.algo;

public abstract class MapFunction {

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
