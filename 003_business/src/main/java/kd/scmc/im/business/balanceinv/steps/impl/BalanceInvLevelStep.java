/*
 * Balances inventory-level (stock water level) demand against supply for one balance organisation.
 * It first checks that the scheme qualifies. It then loads the level demand and the supply as
 * rows, tags each row with a dimension key in "entryentity.flexmetricid" and groups both sides by
 * that key. Within each group it matches demand to supply greedily in row order and records the
 * match results. Demand left uncovered is collected per entry id in shared state, then handed to
 * BalanceInvExecuteHelper to build shortage advice and possibly create orders automatically.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.func.BillFormulaValueTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchDimensionTransFunc;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.DemandModel;
import kd.scmc.im.business.balanceinv.pojo.InvDimensionInfo;
import kd.scmc.im.business.balanceinv.pojo.MatchInfo;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SupplyModel;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

public class BalanceInvLevelStep implements IBalanceInventoryStep {

	private Log logger = LogFactory.getLog(this.getClass().getName());
	/**
	 * Single result object returned by execute; it gets a detail message when the scheme fails the
	 * precheck, and it is passed to the advice and auto-output helpers.
	 */
	private StepResult stepResult = new StepResult();
	/**
	 * Algorithm key used when querying the supply sources and the material group detail; the
	 * demand query uses the class name instead.
	 */
	private String ALGO = "kd.scmc.im.business.balanceinv.steps.impl.BalanceInvInvLevelCalStep";
	/**
	 * Unit id to precision cache, reused across all matches so each unit's precision is looked up
	 * through the helper rather than queried again here.
	 */
	private Map<Long, Integer> unitPrecisionCache = new HashMap<>();
	/**
	 * Remaining unmatched demand keyed by entry id; filled during matching and consumed when
	 * advice is generated, so it must be complete before that call.
	 */
	Map<Long, List<UnMatchInfo>> entryIdUnMatchMap = new HashMap<>();
	/**
	 * Passed to the advice generator together with the unmatched map; this class never writes to
	 * it.
	 */
	private Map<Long, Long> demandOrgCache = new HashMap<>();

	@Override
	public StepResult execute() {
		BalanceInvContext ctx = BalanceInvContext.get();
		String entityNum = ctx.getEntityNum();
		BalanceInventoryScheme scheme = ctx.getScheme();
		Set<Long> materialIdSet = ctx.getMaterialIdSet();
		// 初步检查是否需要进行库存水位平衡利库计算
		this.doInvLevelBalanceByScheme(entityNum, scheme, materialIdSet);

		return stepResult;
	}

	private void doInvLevelBalanceByScheme(String entityNum, BalanceInventoryScheme balanceScheme,
			Set<Long> materialIdSet) {
		// 检查是否存在维护水位的需求数据
		if (!this.needBalanceInvLevel(balanceScheme)) {
			// Explains all three required conditions at once, without saying which one failed.
			StringBuilder detailMsg = new StringBuilder();
			detailMsg.append(ResManager.loadKDString("不满足库存水位平衡利库条件：", "BalanceInvLevelStep_0", "scmc-im-business", new Object[0]))
					.append("\n");
			detailMsg.append(ResManager.loadKDString("1.需求数据源中包含库存水位。", "BalanceInvLevelStep_1", "scmc-im-business", new Object[0]))
					.append("\n");
			detailMsg.append(ResManager.loadKDString("2.平衡方案中维护了库存水位。", "BalanceInvLevelStep_2", "scmc-im-business", new Object[0]))
					.append("\n");
			detailMsg.append(ResManager.loadKDString("3.库存水位维度中包含业务组织，且包含物料或物料分类。", "BalanceInvLevelStep_3", "scmc-im-business", new Object[0]))
					.append("\n");
			stepResult.setDetailMsg(detailMsg.toString());
			return;
		}
		// Returns before any query when there are no materials, leaving stepResult without a
		// detail message.
		if (materialIdSet == null || materialIdSet.isEmpty()) {
			logger.info("需要做库存水位利库的物料为空。");
			return;
		}
		ORM orm = ORM.create();
		// 获取按照维护的库存水位维度聚合的净需求
		DataSet invLevelDataSet = getInvLevelDataSet(materialIdSet, balanceScheme);
		DynamicObjectCollection invLevelBillCol = orm.toPlainDynamicObjectCollection(invLevelDataSet);
		//按照水位维度后的字段分组
		Map<String, DynamicObjectCollection> demandBillByDimension = this.groupBillByMatchDimension(invLevelBillCol);
		//获取供给数据
		DataSet invLevelSupplyDataSet = getInvLevelSupplyDataSet(materialIdSet, balanceScheme);
		DynamicObjectCollection supplyBillCol = orm.toPlainDynamicObjectCollection(invLevelSupplyDataSet);
		Map<String, DynamicObjectCollection> supplyBillByDimension = this.groupBillByMatchDimension(supplyBillCol);
		//按维度去去匹配
		demandBillByDimension.forEach((dimension, demandBills) -> {
			DynamicObjectCollection supplyBills = supplyBillByDimension.get(dimension);
			this.matchDemandByDimension(demandBills, supplyBills,balanceScheme);
		});
		//汇总需求单
		Map<String, List<UnMatchInfo>> groupedUnMatchInfo = BalanceInvExecuteHelper
				.getGroupedUnMatchInfoWithAdviseType(entityNum, entryIdUnMatchMap);
		// Collects the ids of the advice records created from the grouped unmatched demand;
		// autoOutPut then decides from them whether to create orders.
		Set<Long> adviseIdSet = new HashSet<>();
		adviseIdSet.addAll(BalanceInvExecuteHelper.genUnMatchedBalanceAdvise(balanceScheme, groupedUnMatchInfo,
				demandOrgCache, stepResult, entryIdUnMatchMap));

		// 缺料建议汇总后，判断是否自动创建订单
		BalanceInvExecuteHelper.autoOutPut(adviseIdSet, balanceScheme, stepResult);

	}

	/**
	 * Allocates supply to demand greedily in collection order: each demand row takes from each
	 * supply row in turn until it is covered. Both quantities are decremented in place, so supply
	 * used by an earlier demand row is no longer available to later rows in the same group. Any
	 * demand left over is recorded as a no-supply result and as unmatched info.
	 */
	private void matchDemandByDimension(DynamicObjectCollection demandBills, DynamicObjectCollection supplyBills, BalanceInventoryScheme balanceScheme) {
		if(demandBills == null || demandBills.isEmpty()) {
			return;
		}
		BigDecimal matchBaseQty = BigDecimal.ZERO;
		BigDecimal matchQty = BigDecimal.ZERO;
		BigDecimal matchQty2nd = BigDecimal.ZERO;
		// One-based position of the demand row within its group; it also counts rows skipped for
		// zero demand, so positions can have gaps.
		int demandOrder = 0;
		BalanceInvContext ctx = BalanceInvContext.get();
		DynamicObject matchResultInfo = ctx.getMatchResultInfo();
		for (DynamicObject demandBill : demandBills) {
			demandOrder++;
			BigDecimal originDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");
			// Rows with zero demand get no match entry and no no-supply entry.
			if(originDemandBaseQty.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			if(supplyBills != null && !supplyBills.isEmpty()) {
				for (DynamicObject supplyBill : supplyBills) {
					// Re-read on every pass because the previous supply row reduced it.
					BigDecimal curDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");// 获取当前需求数量
					// 需求满足完了，就退出当前分录的供给匹配
			        if (curDemandBaseQty.compareTo(BigDecimal.ZERO) == 0) {
			          break;
			        }
			        BigDecimal supplyBaseQty = supplyBill.getBigDecimal("entryentity.usablebaseqty");
			        if (supplyBaseQty.compareTo(BigDecimal.ZERO) == 0) {
			          continue;
			        }
			        // Matched base quantity is the smaller side: demand 10 against supply 4
			        // matches 4, leaving demand 6 for the next supply row.
			        if (curDemandBaseQty.compareTo(supplyBaseQty) <= 0) {
			          matchBaseQty = curDemandBaseQty;
			        } else {
			          matchBaseQty = supplyBaseQty;
			        }
			        matchQty = BigDecimal.ZERO;
			        matchQty2nd = BigDecimal.ZERO;
			        if (BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.unit") != null) {
			          // Converts the matched base quantity into the supply row's unit only when
			          // that unit is set; otherwise matchQty stays zero.
			          matchQty = BalanceInvExecuteHelper.calculateQtyByBaseQty(matchBaseQty, 
			        		  supplyBill.getLong("entryentity.material"), 
			        		  supplyBill.getLong("entryentity.unit"), 
			        		  supplyBill.getLong("entryentity.baseunit"), 
			        		  unitPrecisionCache);
			        }
			        if ((BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.assistunit") != null) && 
			          (BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.originassitqty") != null) && 
			          (supplyBill.getBigDecimal("entryentity.originassitqty").compareTo(BigDecimal.ZERO) != 0)) {
			          // Assist quantity is scaled by the supply row's own assist-to-base ratio and
			          // rounded half-up to the assist unit precision, e.g. matched 6 with origin
			          // assist 2 over origin base 12 gives 1. The non-zero check applies to the
			          // assist quantity, not to the base divisor.
			          matchQty2nd = matchBaseQty.multiply(supplyBill
			            .getBigDecimal("entryentity.originassitqty")).divide(supplyBill
			            .getBigDecimal("entryentity.originbaseqty"), 
			            
			            BalanceInvExecuteHelper.getUnitPrecision(Long.valueOf(supplyBill.getLong("entryentity.assistunit")), unitPrecisionCache), 
			            RoundingMode.HALF_UP);
			        }
			        MatchInfo matchInfo = new MatchInfo(matchQty, matchBaseQty, matchQty2nd, originDemandBaseQty, curDemandBaseQty);
			        // Writing the remainders back is what drives the break on covered demand and
			        // the skip of exhausted supply.
			        demandBill.set("entryentity.demandqty", curDemandBaseQty.subtract(matchBaseQty));
			        supplyBill.set("entryentity.usablebaseqty", supplyBaseQty.subtract(matchBaseQty));
			        BalanceInvExecuteHelper.addMatchResultEntry(balanceScheme, demandBill, supplyBill, matchInfo, matchResultInfo, demandOrder);
				}
			}
			 // 存在物料无供应时，需物料对应的每条需求循环结束后，将匹配结果明细中无供应的匹配id设置为对应毛需求id，并标记为无供应
		      if (demandBill.getBigDecimal("entryentity.demandqty").compareTo(BigDecimal.ZERO) > 0) {
		        
		        // Runs after all supply rows, or directly when the group has no supply, using the
		        // remaining demand as the uncovered quantity.
		        BalanceInvExecuteHelper.addNoSupplyMatchResultEntry(demandBill, balanceScheme, originDemandBaseQty, 
		          
		          demandBill.getBigDecimal("entryentity.demandqty"), demandOrder);
		        
		        this.logger.info("分录：" + demandBill.get("entryentity.billentryid") + "存在净需求数量" + 
		          demandBill.getBigDecimal("entryentity.demandqty"));
		        BigDecimal demandQty = demandBill.getBigDecimal("entryentity.demandqty");
		        UnMatchInfo unMatchInfo = BalanceInvExecuteHelper.buildUnMatchInfo(demandBill, demandQty);
		        // An entry id can have several unmatched rows, for example one per material
		        // expanded from a material group, so they are appended to a list.
		        this.entryIdUnMatchMap.putIfAbsent(unMatchInfo.getEntryId(), new ArrayList<>());
		        this.entryIdUnMatchMap.get(unMatchInfo.getEntryId()).add(unMatchInfo);
		      }	
		}
	}

	/**
	 * Queries every supply data source and unions the results into one DataSet. Each source is
	 * filtered to the requested materials, to the balance organisation as supply org, and to the
	 * source's own filter. When the scheme has no supply sources, the loop never runs and null is
	 * returned.
	 */
	private DataSet getInvLevelSupplyDataSet(Set<Long> materialIdSet, BalanceInventoryScheme balanceScheme) {
		// get supply data set
	    SupplyModel supplyModel = balanceScheme.getSupplyModel();
	    Map<String, DynamicObject> dataSourceMap = supplyModel.getDataSourceMap();
	    InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();
	    StringBuilder selectorBuilder = new StringBuilder();
	    DataSet supplyDataSet = null;
	    for (String supplyEntityNumber : dataSourceMap.keySet()) {
	    	String entityNum = supplyEntityNumber;
	    	Map<String, String> target2SourceFieldMap = supplyModel.getTarget2SourceFieldMap(entityNum);
	    	String materialField = target2SourceFieldMap.get("entryentity.material");
	    	String supplyOrgField = target2SourceFieldMap.get("entryentity.supplyorgunit");
	    	QFilter supplyFilter = supplyModel.getDataSourceFilter(supplyEntityNumber);
	    	// Field names differ per source, so the material and supply-org fields are resolved
	    	// through the target-to-source mapping.
	    	QFilter filter = new QFilter(materialField, "in", materialIdSet)
	    			.and(supplyOrgField, "=", balanceScheme.getBalanceOrgId()).and(supplyFilter);
	    	String selector = supplyModel.getMatchSelector(entityNum);
	    	selectorBuilder.append(selector);
	    	// Constant zero ordering and priority columns are added to each source's select list.
	    	selectorBuilder.append(",0 as ").append("supplyorder");
	    	selectorBuilder.append(",0 as ").append("priority");
	    	selectorBuilder.append(",0 as ").append("supplypriority");
	    	selectorBuilder.append(",0 as ").append("invstatuspriority");

	    	DataSet dataSet = QueryServiceHelper.queryDataSet(this.ALGO, entityNum, selectorBuilder
	    			.toString(), filter.toArray(), "");
	    	// The builder is shared across iterations; clearing it keeps one source's selector out
	    	// of the next query.
	    	selectorBuilder.setLength(0);
	    	RowMeta rowMeta = dataSet.getRowMeta();
	    	Map<String, String> targetFormulaMap = supplyModel.getTargetExpressionMap(entityNum);
	    	// 单据值转换: 供给字段 ==》 值转换的等式
				dataSet = dataSet.map(new BillFormulaValueTransFunc(rowMeta, targetFormulaMap))
						.map(new MatchDimensionTransFunc(rowMeta, invDimensionInfo.getSupplyFields(), "entryentity.flexmetricid"));
	    	
	    	if (supplyDataSet == null) {
	    		supplyDataSet = dataSet;
	    	} else {
	    		supplyDataSet = supplyDataSet.union(dataSet);
	    	}
	    }
		return supplyDataSet;
	}

	/**
	 * Groups rows by their dimension key while keeping their original order inside each group;
	 * rows with the same key, including a null key, share one collection.
	 */
	private Map<String, DynamicObjectCollection> groupBillByMatchDimension(DynamicObjectCollection billCol) {
		Map<String, DynamicObjectCollection> dimensionGroupBillMap = new HashMap<>();
		for (DynamicObject demandBill : billCol) {
			String flexMetricId = demandBill.getString("entryentity.flexmetricid");
			dimensionGroupBillMap.putIfAbsent(flexMetricId, new DynamicObjectCollection());
			dimensionGroupBillMap.get(flexMetricId).add(demandBill);
		}
		return dimensionGroupBillMap;
	}

	/**
	 * 检查是否需要进行库存水位利库计算
	 * 	1.需求源头包含库存水位
	 * 	2.且方案中维护了水位（库存水位维度可以控制按单据预测需求执行水位计算）
	 * 	3.且维度不低于业务组织+物料或物料分类
	 * 
	 * @param balanceScheme
	 * @return
	 */
	private boolean needBalanceInvLevel(BalanceInventoryScheme balanceScheme) {
		// Requires the inventory-level form among the demand sources and a selected level record.
		if (!balanceScheme.getDemandDsMap().containsKey("msplan_invlevel") || balanceScheme.getInvLevelInfoId() == null) {
			return false;
		}
		Set<String> dimensionFields = balanceScheme.getInvDimensionInfo().getDimensions();
		// The dimensions must include the organisation, and either the material or the material
		// group.
		return dimensionFields.contains("bos_org") && (dimensionFields.contains("bd_material")
				|| dimensionFields.contains("bd_materialgroup"));
	}

	/**
	 * 根据库存水位信息构建Dataset
	 * 
	 * @param materialIdSet
	 * @param balanceScheme
	 * @return
	 */
	private DataSet getInvLevelDataSet(Set<Long> materialIdSet, BalanceInventoryScheme balanceScheme) {
		//获取库存水位明细
		// 获取水位维度
		DemandModel demandModel = balanceScheme.getDemandModel();
		InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();

		// 获取库存水位分录
		List<QFilter> filterList = new ArrayList<>();
		// Loads only the scheme's selected level record, restricted to its data-source filter and
		// to the balance organisation's entries.
		QFilter idFilter = new QFilter("id", "=", balanceScheme.getInvLevelInfoId());
		filterList.add(idFilter);
		QFilter dataSourceFilter = demandModel.getDataSourceFilter("msplan_invlevel");
			filterList.add(dataSourceFilter);
		QFilter orgFilter = new QFilter("entryentity.bos_org", "=", balanceScheme.getBalanceOrgId());
		filterList.add(orgFilter);

		// Material filtering happens in the query only for material-based dimensions; group-based
		// levels are narrowed later by the join.
		if (invDimensionInfo.containsMaterial()) {
			QFilter materialFilter = new QFilter("entryentity.bd_material", "in", materialIdSet);
			filterList.add(materialFilter);
		}
		

		String selector = demandModel.getMatchSelector("msplan_invlevel");
		if (!invDimensionInfo.containsMaterial()) {
			// Group-based levels need the group column to join against the group detail.
			selector = selector + "," + "entryentity.bd_materialgroup";
		}
		// 库存水位需求的提前期固定为0
		selector = selector + "," + "0 as " + "leadtime";
		// 查询毛需求数据
		DataSet demandDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "msplan_invlevel", selector,
				filterList.toArray(new QFilter[0]), "");
		
		// Expands each group-based level row into one row per requested material in that group,
		// taking the material and base unit from the group detail. For example, a level row for
		// group G, where materials A and B are both requested, becomes two rows carrying A and B.
		if(!invDimensionInfo.containsMaterial()) {
			// 按物料分类，查询该分类下，包含需求中物料的数据，
			// 去除单据中已有的物料和物料单位，改用分类明细中的物料和基本单位
			QFilter materialFilter = new QFilter("material", "in", materialIdSet);
			//找出有效物料；
			DataSet matGroupDataSet = QueryServiceHelper.queryDataSet(ALGO, "bd_materialgroupdetail", "group,material,material.baseunit", new QFilter[] {materialFilter}, "");
			// Rebuilds the select list from the queried columns so that every column except the
			// replaced material and base unit is kept.
			List<String> selectorList = new ArrayList<>(demandDataSet.getRowMeta().getFields().length);
			for(Field field : demandDataSet.getRowMeta().getFields()) {
				selectorList.add(field.getName());
			}
			selectorList.remove("entryentity.material");
			selectorList.remove("entryentity.baseunit");
			selectorList.add("material as entryentity.material");
			selectorList.add("material.baseunit as entryentity.baseunit");
			// Drops the base unit expression before the target expression map is fetched again for
			// the formula conversion below, so the base unit taken from the group detail is not
			// recomputed.
			demandModel.getTargetExpressionMap("msplan_invlevel").remove("entryentity.baseunit");
			demandDataSet = demandDataSet.join(matGroupDataSet).on("entryentity.bd_materialgroup", "group").select(selectorList.toArray(new String[0])).finish();
		}

		// Row meta is taken after the optional join so the conversions see the final columns.
		RowMeta rowMeta = demandDataSet.getRowMeta();
		Map<String, String> targetFormulaMap = demandModel.getTargetExpressionMap("msplan_invlevel");
		// 单据值转换: 需求字段 ==》 值转换的等式
		demandDataSet = demandDataSet.map(new BillFormulaValueTransFunc(rowMeta, targetFormulaMap))
				.map(new MatchDimensionTransFunc(rowMeta, invDimensionInfo.getDemandFields(), "entryentity.flexmetricid"));

		return demandDataSet;
	}

}
