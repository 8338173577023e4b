/*
 * Stand-in for the host platform's grouping of a data set: one row per distinct value of the
 * group fields, with the sums of the fields asked (named as the summed field).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Values;

public class GroupbyDataSet {

    private final DataSet source;

    private final String[] groupFields;

    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            Object[] values = groups.computeIfAbsent(key, k -> {
                Object[] fresh = Arrays.copyOf(k.toArray(), groupFields.length + sumFields.size());
                Arrays.fill(fresh, groupFields.length, fresh.length, BigDecimal.ZERO);
                return fresh;
            });
            for (int i = 0; i < sumFields.size(); i++) {
                BigDecimal value = Values.toDecimal(row.get(sumFields.get(i)));
                if (value != null) {
                    values[groupFields.length + i] = ((BigDecimal) values[groupFields.length + i]).add(value);
                }
            }
        }
        List<String> fields = new ArrayList<>(Arrays.asList(groupFields));
        fields.addAll(sumFields);
        return new DataSet(fields, new ArrayList<>(groups.values()));
    }
}
