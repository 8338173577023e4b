/*
 * Stand-in for the report engine application's report utilities. Here: the values of a
 * multi-select combo field, which the model stores as ",a,b," text.
 */
package kd.bplat.scmc.report.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;

public class ReportUtil {

    /** The non-blank items of the combo field's comma-separated value (empty when unset). */
    public static Set<String> parseCombColVal(IDataModel model, String col) {
        Set<String> vals = new LinkedHashSet<>();
        Object value = model.getValue(col);
        if (value == null) {
            return vals;
        }
        for (String item : value.toString().split(",")) {
            if (!item.isBlank()) {
                vals.add(item.trim());
            }
        }
        return vals;
    }
}
