/*
 * Finds materials whose available base quantity in an org is below the safety inventory quantity
 * of their inventory info, and returns one warning parameter row for each. getData reads balances
 * filtered by the warning's custom conditions and folds them into an org to material to quantity
 * map. It bulk loads the org objects, then for each org queries approved, safety-alert-enabled
 * inventory info usable by that org for the org's materials. buildWarnParam then compares each
 * record's safety quantity with the mapped quantity. Rows use the im_shelflifewarnparam entity,
 * which also supplies the message field trees.
 */
package kd.scmc.im.formplugin.warn.datasource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.InvaccDataSetHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.formplugin.warn.WarnHelper;

/**
 * @description 低于安全库存预警数据源
 */

public class SaftyInventoryWarnDataSource implements IEarlyWarnDataSource {
	/**
	 * Records an exception in getData before it is rethrown.
	 */
	private static final Log log = LogFactory.getLog(SaftyInventoryWarnDataSource.class);
	private static final String algoKey = SaftyInventoryWarnDataSource.class.getName();
	
	private static final String FUSEORGID = "FUSEORGID";	
	private static final String FDATAID = "FDATAID";	

	@Override
	public List<QFilter> buildFilter(String warnField, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
		// Returns null. getData ignores the filter list it is handed and builds its own filter
		// from the context's custom condition data.
		return null;
	}

	@Override
	public DynamicObjectCollection getData(String warnField, List<QFilter> filter, EarlyWarnContext context) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
		// Typed by im_shelflifewarnparam so the added rows match the entity behind the message
		// field trees.
		DynamicObjectCollection collection = new DynamicObjectCollection(mainEntityType, null, new ArrayList(16));

		try {

			QFilter customFilter = WarnHelper.buildQFilter(context.getCustomConditionDataMap(), MetadataServiceHelper.getDataEntityType(InvAccConst.getBalTb()));
			// 取即时库存
			DataSet invAccs = InvaccDataSetHelper.queryInvAccs(customFilter);

			// 将invAccs按照库存组织以及物料id分类
			Map<Long, Map<Long, BigDecimal>> orgToMaterialsMapping = getOrgToMaterialsMapping(invAccs.copy());
			// If no balance row has both an org and a material, there is nothing to compare, so an
			// empty collection is returned before any org or inventory info is loaded.
			if (orgToMaterialsMapping.isEmpty()) {
				return new DynamicObjectCollection();
			}

			// 获取组织的动态对象集合
			Map<String, Map<Object, DynamicObject>> paramMap = getDynamicObjectMap(orgToMaterialsMapping.keySet());

			Set<Entry<Long, Map<Long, BigDecimal>>> entrySet = orgToMaterialsMapping.entrySet();

			for (Entry<Long, Map<Long, BigDecimal>> entry : entrySet) {
				// One inventory info query per org, restricted to the materials that have balances
				// in that org.
				Map<Object, DynamicObject> invInfo = getInvInfo(entry);

				buildWarnParam(collection, invInfo, entry, paramMap);

			}

		} catch (Exception e) {
			log.error(e);
			// Rethrown after logging so the early warning framework still sees the failure.
			throw e;
		}

		return collection;
	}
	
	
	private void buildWarnParam(DynamicObjectCollection collection, Map<Object, DynamicObject> invInfo, Map.Entry<Long, Map<Long, BigDecimal>> entry,
			Map<String, Map<Object, DynamicObject>> paramMap) {
		Long invOrgId = entry.getKey();
		Map<Long, BigDecimal> materialToInvQty = entry.getValue();
		
		Map<Object, DynamicObject> invOrgObjMap = paramMap.get("org");
		// Null if the org was not loaded; the row is then built without an org.
		DynamicObject invOrg = invOrgObjMap.get(invOrgId);
		
		Set<Entry<Object, DynamicObject>> entrySet = invInfo.entrySet();
		for(Entry<Object, DynamicObject> invInfoEntry : entrySet) {
			
			DynamicObject invInfoDy = invInfoEntry.getValue();
			
			// 安全库存预警数量
			BigDecimal safeInvQty = invInfoDy.getBigDecimal("saftyinvqty");
			// 物料主档
			DynamicObject masterId = invInfoDy.getDynamicObject("masterid");
			
			DynamicObject createOrg = invInfoDy.getDynamicObject("createorg");
			
			// The balance map is keyed by the material id from the balance rows, and the lookup
			// uses the master material's primary key; getInvInfo limited masterid to those same
			// keys.
			BigDecimal avbBaseQty = materialToInvQty.get((Long)masterId.getPkValue());
			
			// Example: safety quantity 50 with 30 available gives a warning; 50 available does
			// not.
			Boolean isWarning = getIsWarning(safeInvQty, avbBaseQty);
			
			if(isWarning) {
				DynamicObject shelfLifeWarnDynamicObject = getShelfLifeWarnDynamicObject(invOrg, createOrg, masterId, avbBaseQty, safeInvQty);
				collection.add(shelfLifeWarnDynamicObject);
			}
			
		}	
					
	}
	
	/**
	 * @EnumDescription 将invAccs按照组织、物料分类
	 * @return Map<Long, Map<Long, BigDecimal>>
	 */
	private Map<Long, Map<Long, BigDecimal>> getOrgToMaterialsMapping(DataSet invAccCopy) {
		Map<Long, Map<Long, BigDecimal>> orgToMaterialsMapping = new HashMap<>(16);
		
		while (invAccCopy.hasNext()) {
            Row row = invAccCopy.next();
            Long org = row.getLong("org");
            Long material = row.getLong("material");
            BigDecimal avbBaseQty = row.getBigDecimal("avbbaseqty");
            // Rows missing an org or material are skipped. A repeated org and material pair
            // overwrites the earlier quantity: rows (org 1, material 5, 3) then (org 1, material
            // 5, 4) leave 4, not 7.
            if (org != null && material != null) {
            	Map<Long, BigDecimal> materialToInvQty = orgToMaterialsMapping.computeIfAbsent(org, k -> new HashMap<>());
                materialToInvQty.put(material, avbBaseQty);
            }
        	
        }
		
		return orgToMaterialsMapping;
	}
	
	/**
	 * @EnumDescription 获取物料的动态库存信息ID集合
	 * @return 动态对象集合 
	 */
	private Map<Object, DynamicObject> getInvInfo(Entry<Long, Map<Long, BigDecimal>> entry) {
		Long orgId = entry.getKey();
		Map<Long, BigDecimal> subMap = entry.getValue();
		
		Set<Long> materialMasterIds = subMap.keySet();
				
		List<String> selectorSet = new ArrayList<String>();
		selectorSet.add("issaftyinvalert");
		selectorSet.add("saftyinvqty");	
		QFilter qFilter = new QFilter("status", "=", "C");
		QFilter warnFilter = new QFilter("issaftyinvalert", "=", "1");
		QFilter masterIdFilter = new QFilter("masterid", "in", materialMasterIds);
		
		// BaseDataServiceHelper supplies the filter that limits inventory info to records the
		// given org may use under base data control.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
		
		qFilter.and(warnFilter).and(masterIdFilter).and(baseDataFilter);		
		selectorSet.add("id");
		selectorSet.add("masterid");
		selectorSet.add("createorg");
		
		// loadFromCache returns the records keyed by primary key; buildWarnParam uses only the
		// values.
		Map<Object, DynamicObject> materialInvInfo = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", String.join(",", selectorSet), qFilter.toArray());
		
		return materialInvInfo;
	}
	
	/**
	 * @EnumDescription 获取组织动态对象
	 * @return Map<String, Map<Object, DynamicObject>> 
	 */
	private Map<String, Map<Object, DynamicObject>> getDynamicObjectMap(Set<Long> orgIds){
		Map<String, Map<Object, DynamicObject>> map = new HashMap<String, Map<Object, DynamicObject>>();
		Map<Object, DynamicObject> orgMap = new HashMap<Object, DynamicObject>(16);
		
		
		QFilter orgFilter = new QFilter("id", "in", orgIds);		
		
		DynamicObject[] bosOrgs = BusinessDataServiceHelper.load("bos_org", "name,number,id", orgFilter.toArray());
		
    			
		for(DynamicObject org : bosOrgs) {
			// Keyed by primary key value, which buildWarnParam looks up with the org id from the
			// mapping.
			orgMap.put(org.getPkValue(), org);
		}
		
		map.put("org", orgMap);

		
		return map;
	}
	
	@Override
	public List<Map<String, Object>> getCommonFilterColumns(String warnField) {
		// Returns null, so this data source offers no common filter columns.
		return null;
	}

	@Override
	public TreeNode getSingleMessageFieldTree(String warnField) {
		PropTreeBuildOption option = new PropTreeBuildOption();
		// Non-physical fields are included too, so every property of the warning parameter entity
		// can be picked as a message field.
		option.setOnlyPhysicsField(false);
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
		TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, option);
		root.setIsOpened(true);
		return root;
	}

	@Override
	public TreeNode getMergeMessageFieldTree(String warnField) {
		// Merged messages offer the same field tree as single messages.
		return getSingleMessageFieldTree(warnField);
	}
	
	/**
	 * @EnumDescription 填充保质期预警参数字段值
	 * @return DynamicObject 
	 */
	private DynamicObject getShelfLifeWarnDynamicObject(DynamicObject invOrg, DynamicObject createOrg, DynamicObject materialId, BigDecimal avbbaseqty, BigDecimal rioqty) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
		DynamicObject shelfLifeWarnParam = new DynamicObject(mainEntityType);
		
		
		// createorg comes from the inventory info record, while org is the balance's org from the
		// mapping.
		if(createOrg != null) {
			shelfLifeWarnParam.set("createorg", createOrg);
		}
		if(null != invOrg) {		
			shelfLifeWarnParam.set("org", invOrg);
		}
		if(null != materialId) {
			shelfLifeWarnParam.set("material", materialId);
			// The id is the material's id, so the same material warned in two orgs gives rows with
			// equal ids.
			shelfLifeWarnParam.set("id", materialId.getLong("id"));
		}
		
		shelfLifeWarnParam.set("avbbaseqty", avbbaseqty);
		// warnqty holds the safety inventory quantity that the available quantity fell below.
		shelfLifeWarnParam.set("warnqty", rioqty);
		
		return shelfLifeWarnParam;
	}
	
	/**
	 * @EnumDescription 可用数量低于预警数量时需要预警
	 * @return Boolean 
	 */
	private Boolean getIsWarning( BigDecimal warnqty, BigDecimal avbbaseqty) {
		Boolean warn = Boolean.FALSE;
		// Strict less-than through compareTo, which ignores scale: 50.00 against 50 counts as
		// equal and gives no warning.
		if (avbbaseqty.compareTo(warnqty) < 0) {
			warn = Boolean.TRUE;
		}		
		return warn;
	}
	
}
