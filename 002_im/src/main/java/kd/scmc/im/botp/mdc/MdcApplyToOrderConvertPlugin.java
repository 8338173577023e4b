/*
 * After a conversion into the target bill, this fills each target entry's outbound owner type and
 * keeper type from the inventory transaction scheme that the bill carries. afterConvert passes the
 * converted bills to setOutOwnerType. That method first calls assSupplyMode to gather the scheme
 * ids and source entry ids. It then queries the outbound type rows of those schemes and keys them
 * by scheme id and outbound type id. Entries are matched to those rows by outbound type, and
 * entries with no match keep the values the conversion gave them.
 */
package kd.scmc.im.botp.mdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MdcApplyToOrderConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		// 目标单主实体标识
		String tgtMainType = this.getTgtMainType().toString();
		// 定位实体的数据包
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
		setOutOwnerType(billDataEntitys);

	}

	private void setOutOwnerType(ExtendedDataEntity[] billDataEntitys) {
		// 存id，根据这些id到db里面查询
		List<Long> stockEntryIds = new ArrayList<>(16);
		// 存id和供料来源
		Map<Long, String> stockEntryIdAndSupplyMode = new HashMap<Long, String>(16);
		// 方案id_出库类型id -> 货主类型和保管者类型
		Map<String, Map<String, String>> invSchemeIdAndOutOwnerType = new HashMap<>(16);
		// 进行id收集和供料来源情况
		List<Object> invSchemeIds = assSupplyMode(stockEntryIds, stockEntryIdAndSupplyMode, billDataEntitys);

		// The query returns one flat row per scheme and outbound type entry, so a scheme with
		// three outbound types gives three rows with the same id.
		DynamicObjectCollection invSchemeDynColl = QueryServiceHelper.query("im_invscheme",
				"id,outinvtypeentry.outinvtype,outinvtypeentry.outownertype1,outinvtypeentry.outkeepertype1",
				new QFilter[] { new QFilter("id", "in", invSchemeIds) });
		for (DynamicObject invSchemeDyn : invSchemeDynColl) {
			Object invSchemeId = invSchemeDyn.get("id");
			Map<String, String> tmpMap = new HashMap<>(16);
			Object outinvtype = invSchemeDyn.get("outinvtypeentry.outinvtype");
			tmpMap.put("outownertype1", invSchemeDyn.getString("outinvtypeentry.outownertype1"));
			tmpMap.put("outkeepertype1", invSchemeDyn.getString("outinvtypeentry.outkeepertype1"));
			// Key example: scheme 100 with outbound type 7 gives "100_7". The write loop below
			// builds the same string from the bill's scheme id. A type that getDyObjId cannot read
			// becomes "100_null", which is never looked up because null types are skipped there.
			invSchemeIdAndOutOwnerType.put(invSchemeId + "_" + getDyObjId(outinvtype), tmpMap);
		}
		// 按库存事务方案的出库类型设置每一张目标单分录的货主类型和保管者类型
		for (ExtendedDataEntity mftProOrder : billDataEntitys) {
			DynamicObject mftProOrderDyn = mftProOrder.getDataEntity();

			// The scheme comes from the converted bill itself, and its own outbound type rows
			// decide which keys are tried for each entry.
			DynamicObject invScheme = mftProOrderDyn.getDynamicObject("invscheme");
			// 方案id
			Object invSchemeId = invScheme.get("id");
			// 更新出库货主类型和保管者类型
			DynamicObjectCollection billEntry = mftProOrderDyn.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : billEntry) {
				Object outinvType = entry.get("outinvtype");
				Long outinvTypeId = getDyObjId(outinvType);
				// 根据方案id和出库类型查询
				DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
				// Every scheme row is checked against the entry, so if several rows carry the
				// entry's type, the last one with usable values wins.
				for (DynamicObject dyn : outInvTypeEntry) {
					Object outinvtype = dyn.get("outinvtype");
					Long dyObjId = getDyObjId(outinvtype);
					if (dyObjId == null) {
						continue;
					}
					// 方案id和出库类型
					Map<String, String> outInvTypeMap = invSchemeIdAndOutOwnerType.get(invSchemeId + "_" + dyObjId);
					if (outInvTypeMap == null) {
						continue;
					}
					String outOwnerType = outInvTypeMap.get("outownertype1");
					String outKeeperType = outInvTypeMap.get("outkeepertype1");
					// Neither type may be an empty string, so a scheme row with only one of them
					// filled leaves the entry as converted.
					if (dyObjId.equals(outinvTypeId) && !"".equals(outOwnerType) && !"".equals(outKeeperType)) {
						entry.set("outownertype", outOwnerType);
						entry.set("outkeepertype", outKeeperType);
					}
				}
			}
		}
	}

	/**
	 * Fills the passed list with the srcbillentryid of every target entry and fills the map with
	 * the supply mode of each matching return apply entry. It returns the scheme id of each bill
	 * in bill order, and a bill without a readable scheme adds null.
	 */
	private List<Object> assSupplyMode(List<Long> stockEntryIds, Map<Long, String> stockEntryIdAndSupplyMode,
			ExtendedDataEntity[] mftProOrders) {
		List<Object> invSchemeIds = new ArrayList<>(16);
		for (ExtendedDataEntity mftStockOrder : mftProOrders) {
			DynamicObject mftStockOrderDyn = mftStockOrder.getDataEntity();
			Object invScheme = mftStockOrderDyn.get("invscheme");
			invSchemeIds.add(getDyObjId(invScheme));
			
			
			DynamicObjectCollection billentry = mftStockOrderDyn.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : billentry) {
				Long srcBillEntryid = entry.getLong("srcbillentryid");
				stockEntryIds.add(srcBillEntryid);
			}
		}
		// One query covers the source entries of all bills, rather than one query per entry.
		QFilter qFilter = new QFilter("billentry.id", "in", stockEntryIds);
		DynamicObjectCollection mftStockDynColl = QueryServiceHelper
				.query("im_mdc_mftreturnapplybill", "billentry,billentry.id, billentry.supplymode", new QFilter[] { qFilter });
		for (DynamicObject mftStockDyn : mftStockDynColl) {
			Long stockEntryId = mftStockDyn.getLong("billentry.id");
			String supplyMode = mftStockDyn.getString("billentry.supplymode");
			stockEntryIdAndSupplyMode.put(stockEntryId, supplyMode);
		}
		return invSchemeIds;
	}

	/**
	 * Accepts a loaded reference, whose id is read, or a bare Long id. Null and any other type
	 * give null, so an id held as an Integer or a String counts as missing.
	 */
	public static Long getDyObjId(Object dyObj) {
		if (dyObj == null) {
			return null;
		}
		if (dyObj instanceof DynamicObject) {
			return ((DynamicObject) dyObj).getLong("id");
		}
		if(dyObj instanceof Long) {
			return (Long) dyObj;
		}
		return null;
	}
}
