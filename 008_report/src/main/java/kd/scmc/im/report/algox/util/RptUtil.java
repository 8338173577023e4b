package kd.scmc.im.report.algox.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.IReportView;

/**
 * 报表过滤面板的取值工具。
 */
public class RptUtil {

    /** Whether the field is empty: no value, or a multi-base-data field with no rows. */
    public static boolean isNull(IReportView view, String col) {
        Object value = view.getModel().getValue(col);
        return value == null || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    /** The ids of a base-data field's value: each row's "fbasedataid" of a multi field, or the one object. */
    public static List<Long> getBaseDataLongIds(IReportView view, String col) {
        List<Long> ids = new ArrayList<Long>();
        Object value = view.getModel().getValue(col);
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                DynamicObject baseData = ((DynamicObject) row).getDynamicObject("fbasedataid");
                ids.add(baseData != null ? baseData.getLong("id") : ((DynamicObject) row).getLong("fbasedataid_id"));
            }
        } else if (value instanceof DynamicObject) {
            ids.add(((DynamicObject) value).getLong("id"));
        }
        return ids;
    }
}
