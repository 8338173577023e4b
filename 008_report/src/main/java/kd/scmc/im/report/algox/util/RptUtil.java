package kd.scmc.im.report.algox.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;

/**
 * 报表过滤面板的取值工具。
 */
public class RptUtil {

	/** Whether the field is empty: no value, or a multi-base-data field with no rows. */
	public static boolean isNull(IReportView view, String col) {
		Object value = view.getModel().getValue(col);
		// Precedence reads this as null, or (a collection and empty); a collection with rows, or
		// any other object, counts as filled.
		return value == null || value instanceof Collection && ((Collection<?>) value).isEmpty();
	}

	/** The ids of a base-data field's value: each row's "fbasedataid" of a multi field, or the one object. */
	public static List<Long> getBaseDataLongIds(IReportView view, String col) {
		List<Long> ids = new ArrayList<Long>();
		Object value = view.getModel().getValue(col);
		// Any other value, null included, gives an empty list.
		if (value instanceof Collection) {
			for (Object row : (Collection<?>) value) {
				DynamicObject baseData = ((DynamicObject) row).getDynamicObject("fbasedataid");
				// A row whose fbasedataid object is not loaded falls back to its fbasedataid_id
				// key.
				ids.add(baseData != null ? baseData.getLong("id") : ((DynamicObject) row).getLong("fbasedataid_id"));
			}
		} else if (value instanceof DynamicObject) {
			ids.add(((DynamicObject) value).getLong("id"));
		}
		return ids;
	}

	/** The primary keys of a base-data field's value, as getBaseDataLongIds but as the keys are. */
	public static List<Object> getBaseDataObjIds(IReportView view, String col) {
		List<Object> ids = new ArrayList<Object>();
		Object value = view.getModel().getValue(col);
		// Unlike getBaseDataLongIds, a multi value is taken only as a DynamicObjectCollection;
		// other collections give an empty list.
		if (value instanceof DynamicObjectCollection) {
			List<Object> rowIds = getBaseDataIds((DynamicObjectCollection) value);
			if (rowIds != null) {
				ids.addAll(rowIds);
			}
		} else if (value instanceof DynamicObject) {
			ids.add(((DynamicObject) value).getPkValue());
		}
		return ids;
	}

	/** The keys of a multi-base-data value's rows ("fbasedataid"); null when it has none. */
	public static List<Object> getBaseDataIds(DynamicObjectCollection rows) {
		// Returns null, not an empty list, for no rows, so callers must check before use, as
		// getBaseDataObjIds does.
		if (rows == null || rows.isEmpty()) {
			return null;
		}
		List<Object> ids = new ArrayList<Object>(rows.size());
		for (DynamicObject row : rows) {
			DynamicObject baseData = row.getDynamicObject("fbasedataid");
			ids.add(baseData != null ? baseData.getPkValue() : row.get("fbasedataid_id"));
		}
		return ids;
	}

	/** The report row whose cell was clicked. */
	public static DynamicObject getRptRowData(HyperLinkClickEvent e) {
		// The event's source must be a ReportList or the cast throws; its row index is looked up
		// in the report model.
		return ((ReportList) e.getSource()).getReportModel().getRowData(e.getRowIndex());
	}
}
