package kd.scmc.im.report.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * 报表通用操作: column helpers of the report queries' data sets.
 */
public class ReportGeneralOpHelper {

    /**
     * The names of the data set's columns, in their order.
     */
    public static Set<String> getDataSetField(DataSet dataSet) {
        // Keeps the column order and drops repeated names.
        return new LinkedHashSet<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
    }

    /**
     * The fields followed by the added ones, as one select list.
     */
    public static String[] addFileds(String[] fields, String... added) {
        // E.g. {"a", "b"} with "c" gives {"a", "b", "c"}; neither input array is changed.
        String[] all = Arrays.copyOf(fields, fields.length + added.length);
        System.arraycopy(added, 0, all, fields.length, added.length);
        return all;
    }
}
