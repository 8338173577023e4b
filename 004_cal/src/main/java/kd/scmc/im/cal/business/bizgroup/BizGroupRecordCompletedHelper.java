/*
 * Clears or sets the last-entry flag on rows of group records that reference given transfer-in
 * bills, then recomputes each record's overall completed flag and saves the records. A record
 * counts as completed when any row that is not marked deleted is flagged last-entry. Otherwise it
 * is completed when the absolute total destination quantity is at least the absolute total source
 * quantity. The recompute method is public and is also called on its own for records edited
 * elsewhere.
 */
package kd.scmc.im.cal.business.bizgroup;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 
 * <p>
 * 成组记录是否完成标识。
 * 
 *
 */
public class BizGroupRecordCompletedHelper {

	/**
	 * 更新调入单对应成组记录明细行的是否完成标识，并重算成组记录整体的是否完成
	 * 
	 * @param transInBillIds
	 *            所有调入单id
	 * @param trueEntryIds
	 *            设置为true
	 * @param falseEntryIds
	 *            设置为false
	 */
	public static void setBizGroupCompleted(Set<Long> transInBillIds, Set<Long> trueEntryIds,Set<Long> falseEntryIds) {
		// With no bill ids nothing is loaded or saved.
		if (transInBillIds == null || transInBillIds.isEmpty()) {
			return;
		}
		// Selects only records whose entry rows point at the given bills and whose row form is the
		// transfer-in bill.
		QFilter filter = new QFilter("entryentity.bizbillid", "in", transInBillIds);
		filter.and("entryentity.formid", "=", "im_transinbill");
		DynamicObject[] bizGroupRecords = BusinessDataServiceHelper.load("im_bgrecord",
				"id,iscompleted,type,bizentryid,baseqty,islastentry,isdel", filter.toArray());
		if(bizGroupRecords == null || bizGroupRecords.length == 0){
			return;
		}

		// 设置明细行的完成标识
		for (DynamicObject bizGroupRecord : bizGroupRecords) {
			DynamicObjectCollection entry = bizGroupRecord.getDynamicObjectCollection("entryentity");
			for (DynamicObject dynamicObject : entry) {
				Long entryId = dynamicObject.getLong("bizentryid");
				// The true set is checked first, so an id present in both sets ends up true. Rows
				// whose id is in neither set keep their current flag.
				if (trueEntryIds != null && trueEntryIds.contains(entryId)) {
					dynamicObject.set("islastentry", Boolean.TRUE);
				}else{
					if (falseEntryIds != null && falseEntryIds.contains(entryId)) {
						dynamicObject.set("islastentry", Boolean.FALSE);
					}
				}
			}
			// Recomputed per record only after all of its rows are updated, because the result
			// reads every row's flag.
			resolveGroupRecordComplted(bizGroupRecord);
		}
		SaveServiceHelper.save(bizGroupRecords);
	}

	/**
	 * 解析record实体的是否完成整体字段
	 * 
	 * @param groupRecord
	 *            组合关系记录实体
	 */
	public static void resolveGroupRecordComplted(DynamicObject groupRecord) {
		DynamicObjectCollection entry = groupRecord.getDynamicObjectCollection("entryentity");
		BigDecimal srcQty = BigDecimal.ZERO;
		BigDecimal destQty = BigDecimal.ZERO;
		boolean islastentry = false;
		for (DynamicObject entryRow : entry) {
			boolean isDel = entryRow.getBoolean("isdel");
			if (isDel) {
				continue;
			}
			// Once any kept row is last-entry, the flag stays true for the rest of the loop.
			islastentry = islastentry ? islastentry : entryRow.getBoolean("islastentry");
			
			String type = entryRow.getString("type");
			// Type "0" rows add to the source total and "1" rows to the destination total. Any
			// other type is ignored.
			if ("0".equals(type)) {
				srcQty = srcQty.add(entryRow.getBigDecimal("baseqty"));
			} else if ("1".equals(type)) {
				destQty = destQty.add(entryRow.getBigDecimal("baseqty"));
			}
		}
		// Example: source 10 and destination -10 gives abs 10 >= 10, so the record is completed.
		// Destination 8 gives false unless some row is last-entry.
		groupRecord.set("iscompleted", islastentry ? true : (destQty.abs().compareTo(srcQty.abs()) >= 0));
	}
	
	

}
