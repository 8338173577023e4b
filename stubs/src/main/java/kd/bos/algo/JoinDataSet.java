/*
 * Stand-in for the host platform's join of two data sets: left rows matched to right rows on one
 * field each; a left row with no match is kept with empty right values. A selected field is taken
 * from the left side when it has it, otherwise from the right.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.standin.Values;

public class JoinDataSet {

    private final DataSet left;

    private final DataSet right;

    private String leftField;

    private String rightField;

    private List<String> selectFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.selectFields = Arrays.asList(fields);
        return this;
    }

    public DataSet finish() {
        List<Object[]> rows = new ArrayList<>();
        for (Row leftRow : left) {
            Object key = leftRow.get(leftField);
            boolean matched = false;
            for (Row rightRow : right) {
                if (key != null && Values.compare(key, rightRow.get(rightField)) == 0) {
                    rows.add(pick(leftRow, rightRow));
                    matched = true;
                }
            }
            if (!matched) {
                rows.add(pick(leftRow, null));
            }
        }
        return new DataSet(selectFields, rows);
    }

    private Object[] pick(Row leftRow, Row rightRow) {
        Object[] values = new Object[selectFields.size()];
        for (int i = 0; i < values.length; i++) {
            String field = selectFields.get(i);
            if (left.fields().contains(field)) {
                values[i] = leftRow.get(field);
            } else if (rightRow != null) {
                values[i] = rightRow.get(field);
            }
        }
        return values;
    }
}
