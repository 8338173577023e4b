/*
 * Collects supply data for an inventory balancing run and stores it in the shared
 * BalanceInvContext. execute groups the context's demand bills by demand org. For each org that
 * has both a supply policy and demand bills, it builds per-entity filters, queries every supply
 * source, adds match keys and priority columns, then unions and sorts the rows. Each row is filed
 * into two maps keyed by org plus a match key. A second, wider query across all orgs maps bill
 * entry IDs to SupplyQtyInfo. The scheme, demand bills and material ID set must already be in the
 * context, and the StepResult carries the row count.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.func.BillFormulaValueTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchDimensionTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchOrderCalFunc;
import kd.scmc.im.business.balanceinv.func.SafeInvMatchFunc;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.InvDimensionInfo;
import kd.scmc.im.business.balanceinv.pojo.InvLevelInfo;
import kd.scmc.im.business.balanceinv.pojo.MatchDimension;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SupplyModel;
import kd.scmc.im.business.balanceinv.pojo.SupplyPolicy;
import kd.scmc.im.business.balanceinv.pojo.SupplyQtyInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/**
 * <p>
 * 查询供应数据
 * </p>
 */
public class BalanceInvGetSupplyStep implements IBalanceInventoryStep {

	/**
	 * Instance field returned by execute; each call writes its count and message onto this same
	 * object.
	 */
	private StepResult stepResult = new StepResult();

	/**
	 * Passed as the algo key to every QueryServiceHelper.queryDataSet call in this class.
	 */
	private String ALGO = "kd.scmc.im.business.balanceinv.steps.impl.BalanceInvGetSupplyStep";

	@Override
	public StepResult execute() {

		BalanceInvContext ctx = BalanceInvContext.get();
		BalanceInventoryScheme scheme = ctx.getScheme();
		Map<String, List<DynamicObject>> supplyBillsGroupedMap = new HashMap<>();
		Map<String, List<DynamicObject>> supplyNullGroupedMap = new HashMap<>();
		Map<Long, DynamicObjectCollection> demandBillGroupedMap = groupDemandBillsByDemandOrg(ctx.getDemandBillCol());
		// Counts supply rows once each, although every row is added to both grouping maps below.
		int processData = 0;
		// Orgs that have a supply policy but no demand bill are skipped, so no supply is queried
		// for them.
		for (Long demandOrgId : scheme.getSupplyPolicyMap().keySet()) {
			if (!demandBillGroupedMap.containsKey(demandOrgId)) {
				continue;
			}
			Map<String, List<QFilter>> supplyBillFilterMap = getSupplyBillFilterMap(scheme,
					demandBillGroupedMap.get(demandOrgId), demandOrgId);
			// 1. 根据多种条件获取供应与按缺货品策略无缺货品策略数据
			DynamicObjectCollection supplyBillCol = getSupplyBillCol(supplyBillFilterMap, scheme, demandOrgId);
			for (DynamicObject supplyBill : supplyBillCol) {
				processData++;
				// 按匹配维度分组缺货策略
				String groupValue = demandOrgId + "$" + supplyBill.getString("entryentity.flexmetricid");
				supplyBillsGroupedMap.putIfAbsent(groupValue, new ArrayList<>());
				supplyBillsGroupedMap.get(groupValue).add(supplyBill);
				// 无缺货策略按全字段分组
				groupValue = demandOrgId + "$" + supplyBill.getString("allmatchfieldkey");
				supplyNullGroupedMap.putIfAbsent(groupValue, new ArrayList<>());
				supplyNullGroupedMap.get(groupValue).add(supplyBill);
			}
		}

		// Both maps are stored even when empty, e.g. when no demand org matched a policy.
		ctx.setSupplyBillGroupedMap(supplyBillsGroupedMap);
		ctx.setSupplyNullGroupedMap(supplyNullGroupedMap);
		// Quantity filters come from the whole scheme rather than one demand org, so this second
		// query covers every org at once.
		Map<String, List<QFilter>> supplyQtyFilterMap = getSupplyQtyFilterMap(scheme);
		Map<Long, SupplyQtyInfo> entryId2SupplyQtyMap = getEntryId2SupplyQtyMap(supplyQtyFilterMap, scheme);

		ctx.setEntryId2SupplyQtyMap(entryId2SupplyQtyMap);
		stepResult.setProcessData(processData);
		stepResult.setDetailMsg(
				String.format(ResManager.loadKDString("获取的供应数据共：%1$s条。", "BalanceInvGetSupplyStep_0", "scmc-im-business"),
						processData));
		return stepResult;
	}

	/**
	 * 按需求组织分组需求单据
	 * 
	 * @param demandBillCol
	 *            需求单据
	 * @return 需求组织ID->需求单据的Map
	 */
	private Map<Long, DynamicObjectCollection> groupDemandBillsByDemandOrg(DynamicObjectCollection demandBillCol) {
		// 按找到的需求单分组
		Map<Long, DynamicObjectCollection> demandBillGroupedMap = new HashMap<>();
		// Bills with the same entryentity.demandorg land in one collection in their input order.
		for (DynamicObject demandBill : demandBillCol) {
			demandBillGroupedMap.putIfAbsent(demandBill.getLong("entryentity.demandorg"),
					new DynamicObjectCollection());
			demandBillGroupedMap.get(demandBill.getLong("entryentity.demandorg")).add(demandBill);
		}
		return demandBillGroupedMap;
	}

	/**
	 * 获取分录ID->供应数量信息的Map
	 * 
	 * @param supplyBillFilterMap
	 *            供应查询参数
	 * @param balanceScheme
	 *            平衡库存方案
	 * @return 分录ID->供应数量信息的Map
	 */
	private Map<Long, SupplyQtyInfo> getEntryId2SupplyQtyMap(Map<String, List<QFilter>> supplyBillFilterMap,
			BalanceInventoryScheme balanceScheme) {
		// 1.1查询供应数量主数据
		Map<Long, SupplyQtyInfo> supplyBaseQtyMap = new HashMap<>();
		SupplyModel supplyModel = balanceScheme.getSupplyModel();
		// Each data source is queried separately; its filter list is looked up by the same entity
		// number used as the key in getSupplyQtyFilterMap.
		for (String entityNum : supplyModel.getDataSourceMap().keySet()) {
			List<QFilter> filterList = supplyBillFilterMap.get(entityNum);
			StringBuilder selectorBuilder = new StringBuilder();
			// 添加主键
			selectorBuilder.append(supplyModel.getFieldSelector(entityNum, "entryentity.billentryid")).append(",");
			selectorBuilder.append(supplyModel.getFieldSelector(entityNum, "entryentity.usablebaseqty")).append(",");
			selectorBuilder.append(supplyModel.getFieldSelector(entityNum, "entryentity.qty")).append(",");
			selectorBuilder.append(supplyModel.getFieldSelector(entityNum, "entryentity.assitqty"));

			InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();
			if (invDimensionInfo != null) {
				List<String> supplyFields = invDimensionInfo.getSupplyFields();
				for (String supplyField : supplyFields) {
					selectorBuilder.append(",");
					selectorBuilder.append(supplyModel.getFieldSelector(entityNum, supplyField));
				}
			}

			// Constant 0 ensures a safeinv column exists for SupplyQtyInfo even when
			// SafeInvMatchFunc is not applied.
			selectorBuilder.append(",").append("0 as ").append("safeinv");

			DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, entityNum, selectorBuilder.toString(),
					filterList.toArray(new QFilter[0]), "");//@notranslate
			// 公式字段在查询后单独转换
			Map<String, String> targetExpressionMap = supplyModel.getTargetExpressionMap(entityNum);
			// Only formula expressions for fields in this selector are handed to the formula
			// transform; other target expressions of the entity are ignored here.
			Map<String, String> formulaMap = new HashMap<>();
			if (targetExpressionMap.containsKey("entryentity.billentryid")) {
				formulaMap.put("entryentity.billentryid", targetExpressionMap.get("entryentity.billentryid"));
			}
			if (targetExpressionMap.containsKey("entryentity.usablebaseqty")) {
				formulaMap.put("entryentity.usablebaseqty", targetExpressionMap.get("entryentity.usablebaseqty"));
			}
			if (targetExpressionMap.containsKey("entryentity.qty")) {
				formulaMap.put("entryentity.qty", targetExpressionMap.get("entryentity.qty"));
			}
			if (targetExpressionMap.containsKey("entryentity.assitqty")) {
				formulaMap.put("entryentity.assitqty", targetExpressionMap.get("entryentity.assitqty"));
			}
			if (invDimensionInfo != null) {
				List<String> supplyFields = invDimensionInfo.getSupplyFields();
				for (String supplyField : supplyFields) {
					if (targetExpressionMap.containsKey(supplyField)) {
						formulaMap.put(supplyField, targetExpressionMap.get(supplyField));
					}
				}
			}
			// Row meta is taken from the raw query and given to both transform functions below.
			RowMeta rowMeta = dataSet.getRowMeta();
			if (!formulaMap.isEmpty()) {
				dataSet = dataSet.map(new BillFormulaValueTransFunc(rowMeta, formulaMap));
			}

			Map<String, InvLevelInfo> invLevelMap = balanceScheme.getSupplyInvLevelMap();
			// Safe-inventory matching runs only for the im_inv_realbalance source, and only when
			// the scheme has an inventory level ID and a non-empty supply level map.
			if (balanceScheme.getInvLevelInfoId() != null && invLevelMap != null && !invLevelMap.isEmpty()
					&& "im_inv_realbalance".equals(entityNum)) {
				dataSet = dataSet.map(new SafeInvMatchFunc(rowMeta, balanceScheme));
			}

			// One SupplyQtyInfo per row, built from usable base qty and safeinv; qty and assist
			// qty are set only when the value is non-null and its string form is non-empty.
			for (Row row : dataSet) {
				SupplyQtyInfo supplyQtyInfo = new SupplyQtyInfo(row.getBigDecimal("entryentity.usablebaseqty"),
						row.getBigDecimal("safeinv"));
				// 获取供应的数量以及辅助数量
				if (row.get("entryentity.qty") != null
						&& !StringUtils.isEmpty(row.get("entryentity.qty").toString())) {
					supplyQtyInfo.setQty(row.getBigDecimal("entryentity.qty"));
				}
				if (row.get("entryentity.assitqty") != null
						&& !StringUtils.isEmpty(row.get("entryentity.assitqty").toString())) {
					supplyQtyInfo.setQty2nd(row.getBigDecimal("entryentity.assitqty"));
				}
				// Keyed by bill entry ID with put, so a repeated entry ID, even from another
				// source, replaces the earlier entry.
				supplyBaseQtyMap.put(row.getLong("entryentity.billentryid"), supplyQtyInfo);
			}
		}
		return supplyBaseQtyMap;
	}

	/**
	 * 查询符合条件的供应数据
	 * 
	 * @param supplyBillFilterMap
	 *            供应查询参数
	 * @param balanceScheme
	 *            平衡库存方案
	 * @param demandOrgId
	 *            需求组织ID
	 * @return 排序好的供应数据
	 */
	private DynamicObjectCollection getSupplyBillCol(Map<String, List<QFilter>> supplyBillFilterMap,
			BalanceInventoryScheme balanceScheme, Long demandOrgId) {
		SupplyModel supplyModel = balanceScheme.getSupplyModel();
		MatchDimension matchDimension = balanceScheme.getMatchDimension();
		// Policy and relation are looked up for this one demand org, so priorities are calculated
		// relative to it.
		SupplyPolicy supplyPolicy = balanceScheme.getSupplyPolicyMap().get(demandOrgId);
		// 1. 数据查询
		DataSet supplyDataSet = null;
		// One builder is reused for each entity and cleared right after its query.
		StringBuilder selectorBuilder = new StringBuilder();
		for (Entry<String, List<QFilter>> supplyFilterEntry : supplyBillFilterMap.entrySet()) {
			String supplyEntityNumber = supplyFilterEntry.getKey();
			QFilter[] qFilters = supplyFilterEntry.getValue().toArray(new QFilter[0]);
			// 查询供应数据
			String selector = supplyModel.getMatchSelector(supplyEntityNumber);
			selectorBuilder.append(selector);
			// Five placeholder columns at -1 put the priority fields into the row meta that
			// MatchOrderCalFunc receives and that orderBy sorts on.
			selectorBuilder.append(",").append("-1 as ").append("supplyorder");
			selectorBuilder.append(",").append("-1 as ").append("priority");
			selectorBuilder.append(",").append("-1 as ").append("supplypriority");
			selectorBuilder.append(",").append("-1 as ").append("invstatuspriority");
			selectorBuilder.append(",").append("-1 as ").append("invtypepriority");

			DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, supplyEntityNumber, selectorBuilder.toString(),
					qFilters, "");//@notranslate
			selectorBuilder.setLength(0);
			RowMeta rowMeta = dataSet.getRowMeta();
			Map<String, String> targetFormulaMap = supplyModel.getTargetExpressionMap(supplyEntityNumber);
			// Null-match fields are removed so they do not contribute to entryentity.flexmetricid.
			List<String> matchFields = new ArrayList<>();
			matchFields.addAll(matchDimension.getSupplyMatchFields());
			matchFields.removeAll(balanceScheme.getSupplyNullMatchFields());
			// Formula values are converted first so the match key and order calculation see
			// converted values; all three functions get the row meta of the raw query.
			dataSet = dataSet.map(new BillFormulaValueTransFunc(rowMeta, targetFormulaMap))
					.map(new MatchDimensionTransFunc(rowMeta, matchFields, "entryentity.flexmetricid"))
					.map(new MatchOrderCalFunc(supplyPolicy, rowMeta,
							balanceScheme.getSupplyRelationMap().get(demandOrgId)));
			// The new column starts as an empty string, and the second MatchDimensionTransFunc is
			// given dataSet.getRowMeta() because addField changed the column layout.
			dataSet = dataSet.addField("''", "allmatchfieldkey");
			dataSet = dataSet.map(new MatchDimensionTransFunc(dataSet.getRowMeta(),
					matchDimension.getSupplyMatchFields(), "allmatchfieldkey"));
			// Each entity's rows are joined by union into one set so that all sources are sorted
			// together.
			if (supplyDataSet == null) {
				supplyDataSet = dataSet;
			} else {
				supplyDataSet = supplyDataSet.union(dataSet);
			}
		}
		if (supplyDataSet != null) {
			// 2. 排序
			supplyDataSet = supplyDataSet.orderBy(
					new String[] { "invtypepriority", "invstatuspriority", "priority", "supplypriority", "supplyorder" });//@notranslate
		}

		ORM orm = ORM.create();
		// execute reads entryentity.flexmetricid and allmatchfieldkey from the resulting plain
		// objects.
		return orm.toPlainDynamicObjectCollection(supplyDataSet);
	}

	/**
	 * 获取供应单据查询条件
	 * 
	 * @param balanceScheme
	 *            平衡库存方案
	 * @param demandBillCol
	 *            需求单据
	 * @param demandOrgId
	 *            需求组织ID
	 * @return 取供应单据查询条件
	 */
	private Map<String, List<QFilter>> getSupplyBillFilterMap(BalanceInventoryScheme balanceScheme,
			DynamicObjectCollection demandBillCol, Long demandOrgId) {
		SupplyRelation supplyRelation = balanceScheme.getSupplyRelationMap().get(demandOrgId);
		SupplyPolicy supplyPolicy = balanceScheme.getSupplyPolicyMap().get(demandOrgId);
		MatchDimension matchDimension = balanceScheme.getMatchDimension();
		Map<String, String> fieldMatchMap = matchDimension.getDemand2SupplyMatchFieldMap();
		// One filter list is produced for each entity in the scheme's supply data source list.
		Map<String, List<QFilter>> supplyFilterMap = new HashMap<>(balanceScheme.getSupplyDsList().size());
		SupplyModel supplyModel = balanceScheme.getSupplyModel();
		for (String entityNumber : balanceScheme.getSupplyDsList()) {
			// Maps the supply model's field names to this entity's own field names, so each filter
			// targets the entity's real columns.
			Map<String, String> target2SourceFieldMap = supplyModel.getTarget2SourceFieldMap(entityNumber);
			String supplyOrgField = target2SourceFieldMap.get("entryentity.supplyorgunit");
			String storageOrgField = target2SourceFieldMap.get("entryentity.stockorg");
			String supplyWarehouseField = target2SourceFieldMap.get("entryentity.stock");
			String supplyLocationField = target2SourceFieldMap.get("entryentity.stockindex");
			String supplyStoreTypeField = target2SourceFieldMap.get("entryentity.stocktype");
			String supplyStoreStateField = target2SourceFieldMap.get("entryentity.stockstatus");
			String ownerTypeField = target2SourceFieldMap.get("entryentity.owertype");
			List<QFilter> matchFilterList = new ArrayList<QFilter>();

			// 供货组织，供货人与对应的单据类型
			QFilter ownerTypeFilter = new QFilter(ownerTypeField, "=", "bd_supplier");
			// With a relation, the org condition comes from it, and when the relation returns null
			// no org condition is added at all. Without a relation, only supply from the demand
			// org itself is allowed.
			if (supplyRelation != null) {
				// 需求与供应组织关系所有组织
				QFilter relationFilter = supplyRelation.getRelationFilter(supplyOrgField);
				if (relationFilter != null) {
					matchFilterList.add(relationFilter.or(ownerTypeFilter));
				}
			} else {
				QFilter filterSameOrg = new QFilter(supplyOrgField, "=", demandOrgId);
				matchFilterList.add(filterSameOrg.or(ownerTypeFilter));
			}

			// 供应策略
			matchFilterList.addAll(supplyPolicy.getPolicyFilterList(storageOrgField, supplyWarehouseField,
					supplyLocationField, supplyStoreTypeField, supplyStoreStateField, entityNumber));

			// 需求单据匹配维度值过滤
			Map<String, Set<Object>> sourceValueMap = matchDimension.getSourceValueMap(demandBillCol);
			// 去除非空校验的字段
			List<String> demandNullMatchFields = balanceScheme.getDemandNullMatchFields();
			// Null-match fields are dropped so they never narrow the supply query.
			for (String demandNullMatchField : demandNullMatchFields) {
				sourceValueMap.remove(demandNullMatchField);
			}
			for (Entry<String, Set<Object>> sourceFieldEntry : sourceValueMap.entrySet()) {
				String supplyModelField = fieldMatchMap.get(sourceFieldEntry.getKey());
				// A field gets an "in" filter only if it maps to a supply model field and that
				// field exists on this entity. E.g. a demand material field mapped to
				// entryentity.material becomes "entity material field in {material IDs from the
				// demand bills}"; unmapped fields are skipped.
				if (!StringUtils.isEmpty(supplyModelField)
						&& !StringUtils.isEmpty(target2SourceFieldMap.get(supplyModelField))) {
					QFilter filter = new QFilter(target2SourceFieldMap.get(supplyModelField), "in",
							sourceFieldEntry.getValue());
					matchFilterList.add(filter);
				}
			}

			// 供应单据自定义条件
			QFilter supplyFilter = supplyModel.getDataSourceFilter(entityNumber);
			if (supplyFilter != null) {
				matchFilterList.add(supplyFilter);
			}
			supplyFilterMap.put(entityNumber, matchFilterList);
		}
		return supplyFilterMap;
	}

	/**
	 * 获取供应数据查询条件
	 * 
	 * @param balanceScheme
	 *            平衡库存方案
	 * @return 取供应数据查询条件
	 */
	private Map<String, List<QFilter>> getSupplyQtyFilterMap(BalanceInventoryScheme balanceScheme) {
		BalanceInvContext ctx = BalanceInvContext.get();
		// 所有的组织关系
		Map<Long, SupplyRelation> supplyRelationMap = balanceScheme.getSupplyRelationMap();
		Set<Long> supplyOrgSet = new HashSet<>();
		// A null relation contributes its own key, the demand org, as supply org, matching the
		// same-org fallback in getSupplyBillFilterMap; otherwise every supply org of the relation
		// is added.
		for (Entry<Long, SupplyRelation> supplyRelationEntry : supplyRelationMap.entrySet()) {
			if (supplyRelationEntry.getValue() == null) {
				supplyOrgSet.add(supplyRelationEntry.getKey());
			} else {
				// 需求与供应组织关系所有组织
				supplyOrgSet.addAll(supplyRelationEntry.getValue().getSupplyOrg2OrderMap().keySet());
			}
		}
		// 库存组织
		Map<Long, SupplyPolicy> supplyPolicyMap = balanceScheme.getSupplyPolicyMap();
		Set<Long> storageOrgIdSet = new HashSet<>();
		// Storage orgs are the union of the storage org keys from every demand org's policy.
		for (Entry<Long, SupplyPolicy> supplyPolicyEntry : supplyPolicyMap.entrySet()) {
			storageOrgIdSet.addAll(supplyPolicyEntry.getValue().getStorageOrgSetMap().keySet());
		}
		Map<String, List<QFilter>> supplyFilterMap = new HashMap<>(balanceScheme.getSupplyDsList().size());
		SupplyModel supplyModel = balanceScheme.getSupplyModel();
		for (String entityNumber : balanceScheme.getSupplyDsList()) {
			Map<String, String> target2SourceFieldMap = supplyModel.getTarget2SourceFieldMap(entityNumber);
			String supplyOrgField = target2SourceFieldMap.get("entryentity.supplyorgunit");
			String storageOrgField = target2SourceFieldMap.get("entryentity.stockorg");
			String materialField = target2SourceFieldMap.get("entryentity.material");
			String ownerTypeField = target2SourceFieldMap.get("entryentity.owertype");
			List<QFilter> matchFilterList = new ArrayList<QFilter>();

			// Unlike getSupplyBillFilterMap, each condition is added only when the entity maps
			// that field, so an unmapped field leaves that dimension unrestricted.
			if (!StringUtils.isEmpty(supplyOrgField)) {
				QFilter supplyOrgFilter = new QFilter(supplyOrgField, "in", supplyOrgSet);
				if (!StringUtils.isEmpty(ownerTypeField)) {
					// 供货组织，供货人与对应的单据类型
					QFilter ownerTypeFilter = new QFilter(ownerTypeField, "=", "bd_supplier");
					supplyOrgFilter = supplyOrgFilter.or(ownerTypeFilter);
				}
				matchFilterList.add(supplyOrgFilter);
			}
			if (!StringUtils.isEmpty(storageOrgField)) {
				matchFilterList.add(new QFilter(storageOrgField, "in", storageOrgIdSet));
			}
			if (!StringUtils.isEmpty(materialField)) {
				// The material ID set is read from the context, so it must be filled before this
				// step runs.
				matchFilterList.add(new QFilter(materialField, "in", ctx.getMaterialIdSet()));
			}

			// 供应单据自定义条件
			QFilter dataSourceFilter = supplyModel.getDataSourceFilter(entityNumber);
			if (dataSourceFilter != null) {
				matchFilterList.add(dataSourceFilter);
			}
			supplyFilterMap.put(entityNumber, matchFilterList);
		}
		return supplyFilterMap;
	}

}
