/*
 * Stand-in for the host platform's data set: rows of named fields, computed in memory. Grouping
 * with sums and a left join really compute over the rows.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> fields;

    private final List<Object[]> rows;

    private Iterator<Row> cursor;

    public DataSet(List<String> fields, List<Object[]> rows) {
        this.fields = List.copyOf(fields);
        this.rows = rows;
    }

    List<String> fields() {
        return fields;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(values -> new Row(fields, values)).iterator();
    }

    /** Whether the data set, read as a cursor, has a row left. */
    public boolean hasNext() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.hasNext();
    }

    /** The cursor's next row. */
    public Row next() {
        hasNext();
        return cursor.next();
    }

    /** Groups the rows by the fields; the sums asked of the result are added after them. */
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    /** Joins the rows of another data set; rows with no match keep empty values on its side. */
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    @Override
    public void close() {
    }
}
