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

    private boolean inner;

    /** Keeps only left rows that have a match (an inner join). */
    JoinDataSet inner() {
        this.inner = true;
        return this;
    }

    /** The fields to match on; a second call adds a pair that must match too. */
    public JoinDataSet on(String leftField, String rightField) {
        if (this.leftField != null) {
            moreKeys.add(new String[] {leftField, rightField});
            return this;
        }
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    /** Pairs of fields matched after the first one. */
    private final List<String[]> moreKeys = new ArrayList<>();

    /** The left set's fields then the right set's (a name both have is read from the left). */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        List<String> all = new ArrayList<>(Arrays.asList(leftFields));
        all.addAll(Arrays.asList(rightFields));
        return select(all.toArray(new String[0]));
    }

    public JoinDataSet select(String[] fields) {
        this.selectFields = Arrays.asList(fields);
        return this;
    }

    public DataSet finish() {
        if (selectFields.stream().map(f -> f.trim().split("\\s+")[0]).anyMatch(f -> !left.fields().contains(f) && !right.fields().contains(f))) {
            // expressions among the selected: join all fields, then compute them (see DataSet.select)
            List<String> asked = selectFields;
            List<String> all = new ArrayList<>(left.fields());
            right.fields().stream().filter(f -> !all.contains(f)).forEach(all::add);
            selectFields = all;
            DataSet joined = finish();
            selectFields = asked;
            return joined.select(asked.toArray(new String[0]));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row leftRow : left) {
            Object key = leftRow.get(leftField);
            boolean matched = false;
            for (Row rightRow : right) {
                if (key != null && Values.compare(key, rightRow.get(rightField)) == 0 && moreKeys.stream()
                        .allMatch(k -> Values.compare(leftRow.get(k[0]), rightRow.get(k[1])) == 0)) {
                    rows.add(pick(leftRow, rightRow));
                    matched = true;
                }
            }
            if (!matched && !inner) {
                rows.add(pick(leftRow, null));
            }
        }
        List<String> names = new ArrayList<>();
        for (String field : selectFields) {
            String[] parts = field.trim().split("\\s+(?i:as\\s+)?");
            names.add(parts[parts.length - 1]);
        }
        return new DataSet(names, rows);
    }

    private Object[] pick(Row leftRow, Row rightRow) {
        Object[] values = new Object[selectFields.size()];
        for (int i = 0; i < values.length; i++) {
            String field = selectFields.get(i).trim().split("\\s+")[0];
            if (left.fields().contains(field)) {
                values[i] = leftRow.get(field);
            } else if (rightRow != null) {
                values[i] = rightRow.get(field);
            }
        }
        return values;
    }
}
