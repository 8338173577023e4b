/*
 * Runs when adjustment bills are saved. For business types accepted by isCarry, it copies
 * configured code, track number and project from each before-adjustment row into the suffixed
 * fields of every after-adjustment row under it. It then copies serial numbers from the source
 * bill's serial relation onto both the after row and its parent before row. onPreparePropertys
 * loads the keys these steps read. beforeExecuteOperationTransaction drives both steps for each
 * bill.
 */
package kd.scmc.im.opplugin.adjustbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.consts.AdjustBillConst;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 调整单 保存动作插件
 */
public class AdjustBillSaveOp extends AbstractOperationServicePlugIn {
	protected static final Log logger = LogFactory.getLog(AdjustBillSaveOp.class);

	/**
	 * 调整后FList
	 * 
	 * @return
	 */
	public static List<String> getSubEntryList() {

		// Arrays.asList gives a fixed-size list backed by the array, so set is allowed inside
		// forEach. indexOf still finds each name not yet renamed, so the list becomes
		// configuredcode1, tracknumber1 and project1, the after-row fields written when the bill
		// is saved.
		List<String> selectors = Arrays.asList(new String[] { "configuredcode", "tracknumber", "project" });
		selectors.forEach(filed -> selectors.set(selectors.indexOf(filed), filed + "1"));
		return selectors;
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// 表体-调整后字段
		getSubEntryList().forEach(filed -> e.getFieldKeys().add(filed));
		// 表体-调整后
		e.getFieldKeys().add("billentry.afterentity.material");
		e.getFieldKeys().add("billentry.afterentity.srcbillid");
		e.getFieldKeys().add("billentry.afterentity.srcbillentryid");
	}

	/**
	 * Runs before the save transaction, so the values written to after rows here are part of what
	 * gets saved.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			// 业务类型
			DynamicObject bizType = bill.getDynamicObject("biztype");
			// A bill without a business type gets a null id, which isCarry rejects, so that bill
			// only goes through the serial step.
			Long bizTypeId = bizType == null ? null : (Long) bizType.getPkValue();
			if (isCarry(bizTypeId)) {
				DynamicObjectCollection beforeRows = bill.getDynamicObjectCollection("billentry");
				// This continue leaves the current bill entirely, skipping isSerialNumber too. A
				// carry-type bill with no rows therefore gets no serial handling.
				if (CollectionUtils.isEmpty(beforeRows)) {
					continue;
				}
				for (DynamicObject beforeRow : beforeRows) {
					Object configureCode = beforeRow.get("configuredcode");
					Object trackNumber = beforeRow.get("tracknumber");
					Object project = beforeRow.get("project");

					DynamicObjectCollection afterRows = beforeRow.getDynamicObjectCollection("afterentity");
					// A before row with no after rows is skipped, and the loop moves on to the
					// next before row.
					if (CollectionUtils.isEmpty(afterRows)) {
						continue;
					}
					// Every after row under a before row gets the same three values. For example,
					// a row with project P and two after rows sets project1 to P on both.
					for (DynamicObject afterRow : afterRows) {
						afterRow.set("configuredcode1", configureCode);
						afterRow.set("tracknumber1", trackNumber);
						afterRow.set("project1", project);
					}
				}
			}

			/**
			 * 调整单存在序列号时，处理序列号上这张调整单关联的源单
			 */
			isSerialNumber(bill);
		}   
	}

	/**
	 * 判断业务类型是否需要携带调整前字段到调整后
	 * 
	 * @param bizTypeId
	 * @return
	 */
	private boolean isCarry(Long bizTypeId) {
		// Returns true only when the id equals one of the four business type constants below. A
		// null or any other id gives false.
		if (null == bizTypeId)
			return false;
		if (!AdjustBillConst.BIZTYPE_LOTADJUST.equals(bizTypeId) && !AdjustBillConst.BIZTYPE_STATUSADJUST.equals(bizTypeId)
				&& !AdjustBillConst.BIZTYPE_SNADJUST.equals(bizTypeId) && !AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId))
			return false;
		return true;
	}



	
	/**
	 * 保存动作调整单筛选存在序列号的进行序列号上源单的处理
	 *
	 * @param bill
	 */
	private static void isSerialNumber(DynamicObject bill) {

		// 调整单存在序列号时，处理序列号上这张调整单关联的源单
		boolean enableSerial = SerialNumberHelper.isInvBillEnableSerial(bill);
		// When the helper reports serials as enabled for the bill, serial copying runs; otherwise
		// the bill is left untouched.
		if (enableSerial) {
			logger.info("enableSerial eq true, adjustBill id:{}", bill.getPkValue());
			// 复制序列号
			copySerialNumber(bill);
		}
	}

	/**
	 * 复制序列号
	 *
	 * @param adjustBill
	 */
	private static void copySerialNumber(DynamicObject adjustBill) {
		// 调整后分录
		List<DynamicObject> afterBillEntries = new ArrayList<>();
		// Flattens the after rows of every before row into one list. getParent later recovers the
		// before row of each one.
		for (DynamicObject billEntry : adjustBill.getDynamicObjectCollection("billentry")) {
			afterBillEntries.addAll(billEntry.getDynamicObjectCollection("afterentity"));
		}
		for (DynamicObject afterBillEntry : afterBillEntries) {
			// The after row's material1 decides whether serial handling applies. Rows whose
			// material has serials disabled are passed over.
			DynamicObject material = afterBillEntry.getDynamicObject("material1");
			// 是否开启序列号
			if (SerialNumberHelper.isEnableSerial(material)) {
				// 调整后源单信息
				Long subSrcBillId = afterBillEntry.getLong("subsrcbillid");
				Long subSrcBillEntryId = afterBillEntry.getLong("subsrcbillentryid");
				String subSrcBillEntity = afterBillEntry.getString("subsrcbillentity");
				// 组源单信息组装
				QFilter filter = new QFilter("billtype", "=", subSrcBillEntity).and("entrykey", "=", "billentry")
						.and("billid", "=", subSrcBillId).and("entryid", "=", subSrcBillEntryId);
				// The relation record is found by source bill type, entry key billentry, source
				// bill id and source entry id. If there is no record, this row gets no serials.
				DynamicObject srcBillSNRelation = BusinessDataServiceHelper.loadSingleFromCache("sbs_billsnrelation",
						filter.toArray());
				if (srcBillSNRelation == null) {
					continue;
				}

				// 序列号分录
				DynamicObjectCollection srcBillSNRelationEntries = srcBillSNRelation
						.getDynamicObjectCollection("entryentity");
				// Each source serial entry becomes a map of five values (number, sequence,
				// inventory org, IMEI, MEID), kept in source order.
				List<Map<String, Object>> srcSNs = new ArrayList<>(srcBillSNRelationEntries.size());
				for (DynamicObject srcSNRelationEntry : srcBillSNRelationEntries) {
					Map<String, Object> srcSN = new HashMap<>(5);
					srcSN.put("snnumber", srcSNRelationEntry.get("snnumber"));
					srcSN.put("seq", srcSNRelationEntry.get("seq"));
					srcSN.put("invorg", srcSNRelationEntry.get("invorg"));
					srcSN.put("imei", srcSNRelationEntry.get("imei"));
					srcSN.put("meid", srcSNRelationEntry.get("meid"));
					srcSNs.add(srcSN);
				}
				// The same serial list is written twice, both times linked to the same source
				// entry: once against this after row in afterentity, and once against its parent
				// row in billentry. A before row with several serial-enabled after rows gets one
				// call per after row.
				logger.info("save serialNumber for adjustBill id:{},entryId:{}", adjustBill.getPkValue(),
						afterBillEntry.getPkValue());
				// 调整后
				SerialNumberHelper.quickBatchInputSerialNumber("im_adjustbill", adjustBill.getPkValue(), "afterentity",
						afterBillEntry.getPkValue(), subSrcBillEntity, subSrcBillId, "billentry", subSrcBillEntryId,
						material.get("id"), srcSNs);
				// 调整前
				SerialNumberHelper.quickBatchInputSerialNumber("im_adjustbill", adjustBill.getPkValue(), "billentry",
						((DynamicObject) afterBillEntry.getParent()).getPkValue(), subSrcBillEntity, subSrcBillId,
						"billentry", subSrcBillEntryId, material.get("id"), srcSNs);
			}
		}
	}
}
