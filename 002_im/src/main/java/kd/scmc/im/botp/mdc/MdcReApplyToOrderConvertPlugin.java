/*
 * This turns return apply entries into target bill entries. It sets each entry's outbound owner
 * and keeper types from its inventory transaction scheme, and for every target except
 * im_mdc_omreturnbill it splits each row by the return quantities recorded on its source apply
 * entry. afterConvert first runs setOutOwnerType over all bills. It then feeds each row to
 * oneToMany, which reloads the source entry and adds cloned rows of type A, B or C with quantities
 * derived from base quantities. setOutInvStatus then picks an outbound status for each new row
 * before the bill's rows are replaced.
 */
package kd.scmc.im.botp.mdc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.common.mdc.consts.PrecisionAccountEnum;

public class MdcReApplyToOrderConvertPlugin extends AbstractConvertPlugIn {

	// 缓存单位精度
	private Map<Long, Integer> unitPrecisionCache = new HashMap<>();

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		// 目标单主实体标识
		String tgtMainType = this.getTgtMainType().toString();
		// 定位实体的数据包
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
		// Both holders are reused for every bill, and setOutInvStatus clears them before refilling
		// from that bill's scheme, so one bill's statuses never reach the next.
		Map<String, DynamicObject> outInvStatusEntryMap = new HashMap<>(16);
		List<DynamicObject> defaultStatus = new ArrayList<DynamicObject>(16);
		// Runs for every target type, including the one that returns next, and works on the
		// converted rows before any split.
		setOutOwnerType(billDataEntitys);
		// This target keeps its converted rows unsplit and gets no outbound status.
		if ("im_mdc_omreturnbill".equals(tgtMainType))
			return;
		for (ExtendedDataEntity extendedDataEntity : billDataEntitys) {

			// The entry collection is edited in place, so clearing it and adding rows back changes
			// the bill itself.
			DynamicObjectCollection rows = (DynamicObjectCollection) extendedDataEntity.getValue("billentry");
			// 多分录展开批量处理
			List<DynamicObject> tgtList = new ArrayList<>(rows.getRowCount());
			for (DynamicObject row : rows) {
				oneToMany(row, tgtList);

			}
			// If no row produced a clone, the original rows stay. Otherwise all originals are
			// dropped, even those that produced nothing, and only the clones remain.
			if (tgtList.size() > 0) {
				rows.clear();
				// 处理出库状态
				setOutInvStatus(outInvStatusEntryMap, defaultStatus, extendedDataEntity, tgtList);
				rows.addAll(tgtList);
			}
		}

	}

	/**
	 * Keys the scheme query rows as schemeId_typeId, for example "100_7". It then copies the two
	 * types to each entry whose outbound type matches a scheme row where neither type is an empty
	 * string.
	 */
	private void setOutOwnerType(ExtendedDataEntity[] billDataEntitys) {
		// 存id，根据这些id到db里面查询
		List<Long> stockEntryIds = new ArrayList<>(16);
		// 存id和供料来源
		Map<Long, String> stockEntryIdAndSupplyMode = new HashMap<Long, String>(16);
		// 方案id_出库类型id -> 货主类型和保管者类型
		Map<String, Map<String, String>> invSchemeIdAndOutOwnerType = new HashMap<>(16);
		// 进行id收集和供料来源情况
		List<Object> invSchemeIds = assSupplyMode(stockEntryIds, stockEntryIdAndSupplyMode, billDataEntitys);

		DynamicObjectCollection invSchemeDynColl = QueryServiceHelper.query("im_invscheme",
				"id,outinvtypeentry.outinvtype,outinvtypeentry.outownertype1,outinvtypeentry.outkeepertype1",
				new QFilter[] { new QFilter("id", "in", invSchemeIds) });
		for (DynamicObject invSchemeDyn : invSchemeDynColl) {
			Object invSchemeId = invSchemeDyn.get("id");
			Map<String, String> tmpMap = new HashMap<>(16);
			Object outinvtype = invSchemeDyn.get("outinvtypeentry.outinvtype");
			tmpMap.put("outownertype1", invSchemeDyn.getString("outinvtypeentry.outownertype1"));
			tmpMap.put("outkeepertype1", invSchemeDyn.getString("outinvtypeentry.outkeepertype1"));
			invSchemeIdAndOutOwnerType.put(invSchemeId + "_" + getDyObjId(outinvtype), tmpMap);
		}
		// 按库存事务方案的出库类型设置每一张目标单分录的货主类型和保管者类型
		for (ExtendedDataEntity mftProOrder : billDataEntitys) {
			DynamicObject mftProOrderDyn = mftProOrder.getDataEntity();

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
					// The entry is written only when the scheme row's type equals the entry's own
					// outbound type.
					if (dyObjId.equals(outinvTypeId) && !"".equals(outOwnerType) && !"".equals(outKeeperType)) {
						entry.set("outownertype", outOwnerType);
						entry.set("outkeepertype", outKeeperType);
					}
				}
			}
		}
	}

	/**
	 * Returns one scheme id per bill, null when the bill has none, and collects every entry's
	 * srcbillentryid for a single batched apply bill query.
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
	 * A reference gives its id and a Long is returned as is. Null or any other type gives null.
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

	/**
	 * Builds a number-to-status map and a list of defaults from the bill's scheme. Each row of
	 * type A gets status "110", and any other type gets "115". When the scheme lacks that number,
	 * the row falls back to the first default status.
	 */
	private void setOutInvStatus(Map<String, DynamicObject> outInvStatusEntryMap, List<DynamicObject> defaultStatus,
			ExtendedDataEntity extendedDataEntity, List<DynamicObject> tgtList) {
		DynamicObject invscheme = (DynamicObject) extendedDataEntity.getValue("invscheme");
		DynamicObjectCollection outInvStatusEntry = invscheme.getDynamicObjectCollection("outinvstatusentry");
		outInvStatusEntryMap.clear();
		defaultStatus.clear();
		for (DynamicObject dyn : outInvStatusEntry) {
			DynamicObject outinvstatus = dyn.getDynamicObject("outinvstatus");
			Boolean outinvstatusisdefault = dyn.getBoolean("outinvstatusisdefault");
			if (outinvstatusisdefault) {
				defaultStatus.add(outinvstatus);
			}
			// A later status with the same number replaces an earlier one in the map.
			outInvStatusEntryMap.put(outinvstatus.getString("number"), outinvstatus);
		}
		for (DynamicObject tgt : tgtList) {
			String returnmaterialtype = tgt.getString("returnmaterialtype");
			if ("A".equals(returnmaterialtype)) {
				DynamicObject outStatus = outInvStatusEntryMap.get("110");
				if (outStatus != null) {
					tgt.set("outinvstatus", outStatus);
				} else {
					// The fallback is the first default in the scheme's row order.
					tgt.set("outinvstatus", defaultStatus.get(0));
				}
			} else {
				DynamicObject outStatus = outInvStatusEntryMap.get("115");
				if (outStatus != null) {
					tgt.set("outinvstatus", outStatus);
				} else {
					tgt.set("outinvstatus", defaultStatus.get(0));
				}
			}
		}
	}

	/**
	 * Adds to tgtList the rows split from one converted row, based on the matching entry of the
	 * source return apply bill. It returns early without adding when material or the source entry
	 * id is missing.
	 */
	private void oneToMany(DynamicObject inWareRow, List<DynamicObject> tgtList) {
		Long srcbillentryid = inWareRow.getLong("srcbillentryid");
		inWareRow.getString("srcbillentity");

		DynamicObject masterId;
		DynamicObject material = inWareRow.getDynamicObject("material");
		// A row without material adds no clone. If every row of a bill is like this, the bill
		// keeps its original rows.
		if (material == null) {
			return;
		} else {
			masterId = material.getDynamicObject("masterid");
			// The unit is always replaced by the material's inventory unit. unit2nd is set only
			// when the master has an auxiliary unit, so an existing unit2nd is kept otherwise.
			inWareRow.set("unit", material.getDynamicObject("inventoryunit"));
			// 设置第二单位信息
			if (masterId.getDynamicObject("auxptyunit") != null) {
				inWareRow.set("unit2nd", masterId.getDynamicObject("auxptyunit"));
			}
		}
		DynamicObject unit = inWareRow.getDynamicObject("unit");
		DynamicObject baseunit = inWareRow.getDynamicObject("baseunit");
		DynamicObject unit2nd = inWareRow.getDynamicObject("unit2nd");
		// The base unit is taken from the material master only when the conversion left it empty.
		if (baseunit == null) {
			baseunit = masterId.getDynamicObject("baseunit");
			inWareRow.set("baseunit", baseunit);
		}
		// A row without a source entry id keeps the units filled above but adds no clone.
		if (0L == srcbillentryid) {
			return;
		}
		// Loads the apply bill once for each converted row. The loop below still checks each
		// loaded entry's id against the source id.
		QFilter qFilter = new QFilter("billentry.id", "=", srcbillentryid);
		// 加载生产退料申请信息
		DynamicObject srcbillentry = BusinessDataServiceHelper.loadSingle("im_mdc_mftreturnapplybill",
				getReApplySelectFields(), new QFilter[] { qFilter });
		if (srcbillentry != null) {
			DynamicObjectCollection reportBillEntrys = srcbillentry.getDynamicObjectCollection("billentry");
			for (DynamicObject reportEntry : reportBillEntrys) {
				Long sumentryId = reportEntry.getLong("id");
				if (0L == sumentryId) {
					continue;
				}
				if (srcbillentryid.equals(sumentryId)) {
					// 是否退回原生产订单
					boolean checkback = reportEntry.getBoolean("checkback");
					// 审核基本单位数量
					BigDecimal auditbaseqty = reportEntry.getBigDecimal("auditbaseqty");
					BigDecimal outbaseqty = reportEntry.getBigDecimal("outbaseqty");
					// Example: auditbaseqty 10 and outbaseqty 4 give one A row with base quantity
					// 6. No positive check is made here, so equal quantities still give a row with
					// zero quantity.
					if (!checkback) {
						// 不退回原生产订单：按审核数量减已出库数量生成一行
						DynamicObject tempRow = (DynamicObject) OrmUtils.clone(inWareRow, false, true);
						tempRow.set("returnmaterialtype", "A");
						BigDecimal bsqty = auditbaseqty.subtract(outbaseqty);
						// The base quantity is rounded to the base unit's precision first, and qty
						// and qtyunit2nd are then derived from the rounded value.
						BigDecimal baseQty = this.processPrecision(bsqty, baseunit);
						tempRow.set("baseqty", baseQty);// 审核数量-已出库数量
						// 按基本数量计算
						BigDecimal qty = calculateQtyByBaseQty(baseQty, masterId.getLong("id"),
								unit.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
						tempRow.set("qty", qty);
						if (unit2nd != null) {
							BigDecimal unit2ndQty = calculateQtyByBaseQty(baseQty, masterId.getLong("id"),
									unit2nd.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
							tempRow.set("qtyunit2nd", unit2ndQty);
						}

						tgtList.add(tempRow);
					} else {
						// 可做账基本数量
						BigDecimal gdbaseqty = reportEntry.getBigDecimal("gdbaseqty");
						// 共享可做账数量
						BigDecimal coaccpbaseqty = reportEntry.getBigDecimal("coaccpbaseqty");
						// Example: gdbaseqty 3, coaccpbaseqty 2, poincbaseqty 0 and poworkbaseqty
						// 4 give two rows, an A row with 5 and a C row with 4. The B row is
						// skipped because its quantity is not positive.
						if (gdbaseqty.compareTo(BigDecimal.ZERO) > 0 || coaccpbaseqty.compareTo(BigDecimal.ZERO) > 0) {
							DynamicObject tempRow = (DynamicObject) OrmUtils.clone(inWareRow, false, true);
							BigDecimal bsqty = gdbaseqty.add(coaccpbaseqty);
							BigDecimal baseQty = this.processPrecision(bsqty, baseunit);
							tempRow.set("baseqty", baseQty);
							// 按基本数量计算
							BigDecimal qty = calculateQtyByBaseQty(baseQty, masterId.getLong("id"),
									unit.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
							tempRow.set("qty", qty);
							if (unit2nd != null) {
								BigDecimal unit2ndQty = calculateQtyByBaseQty(baseQty, masterId.getLong("id"),
										unit2nd.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
								tempRow.set("qtyunit2nd", unit2ndQty);
							}

							tempRow.set("returnmaterialtype", "A");
							tgtList.add(tempRow);
						}
						// 采购不良品入库基本数量
						BigDecimal poincbaseqty = reportEntry.getBigDecimal("poincbaseqty");
						if (poincbaseqty.compareTo(BigDecimal.ZERO) > 0) {
							DynamicObject tempRow = (DynamicObject) OrmUtils.clone(inWareRow, false, true);
							BigDecimal baseQty = this.processPrecision(poincbaseqty, baseunit);
							tempRow.set("baseqty", baseQty);
							// 按基本数量计算
							BigDecimal qty = calculateQtyByBaseQty(baseQty, masterId.getLong("id"),
									unit.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
							tempRow.set("qty", qty);
							if (unit2nd != null) {
								BigDecimal unit2ndQty = calculateQtyByBaseQty(baseQty, masterId.getLong("id"),
										unit2nd.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
								tempRow.set("qtyunit2nd", unit2ndQty);
							}
							// Rows of type B and C both take status "115" in setOutInvStatus. Only
							// A differs.
							tempRow.set("returnmaterialtype", "B");
							tgtList.add(tempRow);
						}
						// 工序入库拆件基本数量
						BigDecimal poworkbaseqty = reportEntry.getBigDecimal("poworkbaseqty");
						if (poworkbaseqty.compareTo(BigDecimal.ZERO) > 0) {
							DynamicObject tempRow = (DynamicObject) OrmUtils.clone(inWareRow, false, true);
							BigDecimal baseQty = this.processPrecision(poworkbaseqty, baseunit);
							tempRow.set("baseqty", this.processPrecision(poworkbaseqty, baseunit));
							// 按基本数量计算
							BigDecimal qty = calculateQtyByBaseQty(baseQty, masterId.getLong("id"),
									unit.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
							tempRow.set("qty", qty);
							if (unit2nd != null) {
								BigDecimal unit2ndQty = calculateQtyByBaseQty(baseQty, masterId.getLong("id"),
										unit2nd.getLong("id"), baseunit.getLong("id"), unitPrecisionCache);
								tempRow.set("qtyunit2nd", unit2ndQty);
							}
							tempRow.set("returnmaterialtype", "C");
							tgtList.add(tempRow);
						}

					}
				}
			}
		}

	}

	/**
	 * 根据基本数量计算目标数量
	 */
	public static BigDecimal calculateQtyByBaseQty(BigDecimal matchBaseQty, long materialId,
			long unitId, long baseUnitId, Map<Long, Integer> unitPrecisionCache) {
		// 目标单位精度
		int unitPrecision = getUnitPrecision(unitId, unitPrecisionCache);
		// 单位转换率
		BigDecimal unitRate = BillUnitAndQtytHelper.getUnitRateConv(materialId, unitId, baseUnitId);
		// A zero rate gives zero rather than dividing. Otherwise the base quantity is divided by
		// the rate, so 25 base with rate 12 at precision 2 gives 2.08 under HALF_UP.
		if (unitRate.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		} else {
			return matchBaseQty.divide(unitRate, unitPrecision, RoundingMode.HALF_UP);
		}
	}

	/**
	 * 获取单位精度，查不到时取10
	 */
	public static int getUnitPrecision(Long unitId, Map<Long, Integer> unitPrecisionCache) {
		if (unitId == null) {
			return 10;
		}
		// Both a loaded precision and the fallback 10 are cached, so a unit that cannot be found
		// is looked up only once.
		if (!unitPrecisionCache.containsKey(unitId)) {
			DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitId,
					"bd_measureunits", "precision");
			if (unit != null) {
				unitPrecisionCache.put(unitId, unit.getInt("precision"));
			} else {
				unitPrecisionCache.put(unitId, 10);
			}
		}
		return unitPrecisionCache.get(unitId);
	}

	/**
	 * 获取生产退料申请查询字段
	 */
	private String getReApplySelectFields() {
		// Lists every billentry property that oneToMany reads from the loaded apply bill, so a new
		// read there needs its field added here.
		StringBuilder sql = new StringBuilder();
		sql.append("billentry").append(',');
		sql.append("billentry.id").append(',');
		sql.append("billentry.checkback").append(',');
		sql.append("billentry.auditbaseqty").append(',');
		sql.append("billentry.outbaseqty").append(',');
		sql.append("billentry.gdbaseqty").append(',');
		sql.append("billentry.coaccpbaseqty").append(',');
		sql.append("billentry.poincbaseqty").append(',');
		sql.append("billentry.poworkbaseqty");
		return sql.toString();
	}

	// 按单位换算基本数量，缺少单位或物料时返回0
	private BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit,
			BigDecimal baseqty) {
		if (unit == null || baseunit == null || masterid == null) {
			return BigDecimal.ZERO;
		}
		// The primary keys of unit, base unit and material are cast to Long, so each must hold a
		// Long id.
		return UnitConvertHelper.calculateNewQty(baseqty, (Long) unit.getPkValue(), (Long) baseunit.getPkValue(),
				(Long) masterid.getPkValue(), new StringBuilder());
	}

	private BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
		// Scale comes from the unit's precision, and the rounding mode comes from
		// precisionaccount, which must parse as an integer. For example, precision 2 turns 3.456
		// into 3.46 or 3.45 depending on that mode.
		int precision = unit.getInt("precision");
		String precisionAccount = unit.getString("precisionaccount");
		return qty.setScale(precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
	}
}
