/*
 * Removes the given bills from group records, working in chunks of 1000 ids. For each chunk it
 * loads every record with a row for one of those bills, then removes those rows or marks them
 * deleted. A record that still has both a source and a destination row is kept, its completion
 * recomputed and its update time stamped. Any other record is deleted outright. The returned set
 * holds every bill id seen on the loaded records, including bills on the other side of each group.
 */
package kd.scmc.im.cal.business.bizgroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 
 * <p>
 * 删除业务组合关系表数据
 * 
 *
 */
public class BizGroupRecordDelete4Im {

	private static final String SELECT_FIELDS = "id,groupvalue,iscompleted,updatetime,entryentity.type,"
			+ "entryentity.bizbillid,entryentity.bizentryid,entryentity.baseqty,entryentity.islastentry,entryentity.isdel";

	/**
	 * 删除单据对应的成组关系记录明细；记录不再同时包含来源和去向时整条删除，否则重算是否完成
	 * 
	 * @param formId2BizbillidMap
	 *            实体id所包含的所有id
	 * @param isDelete
	 *            true物理删除，false逻辑删除
	 * @return 相关成组关系记录中涉及的所有单据id
	 */
	public static Set<Long> deleteRecord(Map<String, Set<Long>> formId2BizbillidMap, boolean isDelete) {
		// Ids from all forms are merged, so the same id under two forms is processed once.
		Set<Long> bizBillIds = getAllBizBillIds(formId2BizbillidMap);
		Set<Long> allBizBillIds = new HashSet<>(16);//相关成组关系记录中涉及的单据id
		Lists.partition(new ArrayList<>(bizBillIds), 1000).forEach(list -> {
			Set<Long> curPartBizBillids = new HashSet<>(1000);
			curPartBizBillids.addAll(list);
			Set<Long> deleteRecordIds = new HashSet<>(16);
			Set<DynamicObject> updateRecords = new HashSet<>(16);
			QFilter filter = new QFilter("entryentity.bizbillid", "in", list);
			DynamicObject[] records = BusinessDataServiceHelper.load("im_bgrecord", SELECT_FIELDS, filter.toArray());
			for (DynamicObject record : records) {
				DynamicObjectCollection entry = record.getDynamicObjectCollection("entryentity");
				Iterator<DynamicObject> iterator = entry.iterator();
				while (iterator.hasNext()) {
					DynamicObject entryRow = iterator.next();
					Long bizbillid = entryRow.getLong("bizbillid");
					// Collected before any removal, so bills from the other side of each group are
					// returned too.
					allBizBillIds.add(bizbillid);
					if (curPartBizBillids.contains(bizbillid)) {
						if (isDelete) {//明细物理删除
							// Removing through the iterator keeps the loop valid. With physical
							// delete, the removed rows no longer count in the source/destination
							// check below.
							iterator.remove();//删除集合元素；后面判断该记录完整性需要该逻辑
						} else {
							entryRow.set("isdel", Boolean.TRUE);
						}
					}
				}

				boolean hasSrc = false;
				boolean hasDest = false;
				// With logical delete, rows marked isdel are still present and still counted here.
				// The completion recompute skips them.
				for (DynamicObject entryRow : entry) {
					String type = entryRow.getString("type");
					if ("0".equals(type)) {
						hasSrc = true;
					} else if ("1".equals(type)) {
						hasDest = true;
					}
				}
				if (hasSrc && hasDest) {
					updateRecords.add(record);
					BizGroupRecordCompletedHelper.resolveGroupRecordComplted(record);
					record.set("updatetime", TimeServiceHelper.now());
				} else {
					deleteRecordIds.add(record.getLong("id"));
				}
			}
			// Deletes and updates are written per chunk, before the next chunk is loaded.
			deleteSave2DB(deleteRecordIds);
			updateSave2DB(updateRecords);
		});
	
		return allBizBillIds;
	}

	// 更新到数据库
	private static void updateSave2DB(Set<DynamicObject> updateRecords) {
		// Records are saved in batches of at most 1000.
		Lists.partition(new ArrayList<>(updateRecords), 1000)
				.forEach(list -> SaveServiceHelper.save(list.toArray(new DynamicObject[0])));
	}

	// 删除数据库记录
	private static void deleteSave2DB(Set<Long> deleteRecordIds) {
		// Records are deleted by primary key in batches of at most 1000.
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("im_bgrecord");
		Lists.partition(new ArrayList<>(deleteRecordIds), 1000)
				.forEach(list -> DeleteServiceHelper.delete(dataEntityType, list.toArray()));
	}

	private static Set<Long> getAllBizBillIds(Map<String, Set<Long>> formId2BizbillidMap) {
		Set<Long> bizBillIds = new HashSet<>(16);
		for (Set<Long> value : formId2BizbillidMap.values()) {
			bizBillIds.addAll(value);
		}
		return bizBillIds;
	}

	

}
