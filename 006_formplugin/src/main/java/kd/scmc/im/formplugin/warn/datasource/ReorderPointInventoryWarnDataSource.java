/*
 * Finds materials whose available base quantity has fallen below their reorder point, and returns
 * one warning parameter row for each such org and material. getData reads current inventory
 * balances filtered by the warning's custom conditions. It joins them to inventory info records
 * that have reorder point alerts switched on, then hands the joined rows to buildWarnParam. That
 * method walks the rows twice: once to gather org and material ids for a bulk load of their
 * display objects, and once to compare quantities and fill rows of the im_shelflifewarnparam
 * entity. The same entity supplies both message field trees.
 */
package kd.scmc.im.formplugin.warn.datasource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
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
import kd.scmc.im.business.helper.InvaccDataSetHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.formplugin.warn.WarnHelper;

/**
 * @description 低于再订货点预警数据源
 */

public class ReorderPointInventoryWarnDataSource implements IEarlyWarnDataSource {
	/**
	 * Used only to record an exception in getData before it is rethrown.
	 */
	private static final Log log = LogFactory.getLog(ReorderPointInventoryWarnDataSource.class);
	/**
	 * Class name passed as the algo key when the inventory info query builds its data set.
	 */
	private static final String algoKey = ReorderPointInventoryWarnDataSource.class.getName();
	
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
		DynamicObjectCollection collection = new DynamicObjectCollection();
		try {
			
			// Turns the custom condition data of the warning scheme into a QFilter over the
			// inventory balance entity, so only balance rows matching those conditions are read.
			QFilter customFilter = WarnHelper.buildQFilter(context.getCustomConditionDataMap(), MetadataServiceHelper.getDataEntityType(InvAccConst.getBalTb()));
			// 取即时库存
			DataSet invAccs = InvaccDataSetHelper.queryInvAccs(customFilter);		
			
			// The emptiness test runs on a copy because invAccs itself is still needed for the
			// join below. With no balances, the empty untyped collection is returned.
			if(invAccs.copy().isEmpty()) {
				return collection;
			}
			

			// 获取物料库存信息
			DataSet materialInvInfos = getMaterialInventoryInfos(invAccs.copy());
			
			// Columns kept from the join: the alert flag and reorder point quantity come from the
			// inventory info side, and org, material and available quantity from the balance rows.
			List<String> selectorSet = new ArrayList<String>(16);
			selectorSet.add("isreorderpointalert");
			selectorSet.add("reorderpointqty");
			selectorSet.add("org");
			selectorSet.add("material");
			selectorSet.add("avbbaseqty");
			// The inner join keeps only balance rows whose material matches the masterid of an
			// enabled, approved inventory info record, so materials without reorder point alerts
			// never reach the comparison. A balance row meets only the info its own org uses, so
			// one material in several orgs can produce one warning per org.
			DataSet result = invAccs.join(materialInvInfos, JoinType.INNER).on("material", "masterid").on("org", "useorgid").select(selectorSet.toArray(new String[0])).finish();  
			
			collection = buildWarnParam(result);
			
		} catch (Exception e) {
			log.error(e);
			throw e;
		}
		
		return collection;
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
	
	private DynamicObjectCollection buildWarnParam(DataSet materialInvInfos) {
		// The copy is consumed by the id-gathering loop, so materialInvInfos can still be walked
		// afterwards to build the rows.
		DataSet copyDateSet = materialInvInfos.copy();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
		// 待返回的预警参数集合
		DynamicObjectCollection collection = new DynamicObjectCollection(mainEntityType, null, new ArrayList(16));
		// 待返回的预警参数
		DynamicObject shelfLifeWarnParam = new DynamicObject(mainEntityType);
		
		Map<Object, List<Object>> params = new HashMap<Object, List<Object>>();
		List<Object> orgIds = new ArrayList<Object>(16);
		List<Object> materialIds = new ArrayList<Object>(16);
		
		Object org = "";
		Object material = "";
		// Ids are collected once per joined row, so an org or material can appear several times;
		// the in filters below accept the repeats.
		while (copyDateSet.hasNext()) {
			Row resultRow = copyDateSet.next();
			org = resultRow.get("org");
			material = resultRow.get("material");
			orgIds.add(org);
			materialIds.add(material);
		}	
		
		params.put("orgIds", orgIds);
		params.put("materialIds", materialIds);
		
	
		// One bulk load per entity replaces a lookup per row; the result is keyed by primary key
		// for getShelfLifeWarnDynamicObject.
		Map<String, Map<Object, DynamicObject>> map = getDynamicObjectMap(params);
		
		// Rows not below their reorder point come back null and are left out, so the collection
		// can be empty even when balances exist.
		while (materialInvInfos.hasNext()) {
			Row resultRow = materialInvInfos.next();	
			shelfLifeWarnParam = setShelfLifeWarnDynamicObject(resultRow, map);
			if(null != shelfLifeWarnParam) {
				collection.add(shelfLifeWarnParam);
			}
		}	
		
		return collection;
	}
	
	/**
	 * @EnumDescription 获取组织，物料动态对象
	 * @return Map<String, Map<Object, DynamicObject>> 
	 */
	private Map<String, Map<Object, DynamicObject>> getDynamicObjectMap(Map<Object, List<Object>> params){
		// The outer map holds the keys "org" and "material", and each inner map is keyed by
		// primary key value, which is how getShelfLifeWarnDynamicObject finds the objects.
		Map<String, Map<Object, DynamicObject>> map = new HashMap<String, Map<Object, DynamicObject>>();
		Map<Object, DynamicObject> orgMap = new HashMap<Object, DynamicObject>(16);
		Map<Object, DynamicObject> materialMap = new HashMap<Object, DynamicObject>(16);
		
		List<Object> orgIds = params.get("orgIds");
		List<Object> materialIds = params.get("materialIds");
		
		QFilter orgFilter = new QFilter("id", "in", orgIds);		
		QFilter materialFilter = new QFilter("id", "in", materialIds);	
		
		DynamicObject[] bosOrgs = BusinessDataServiceHelper.load("bos_org", "name,number,id", orgFilter.toArray());
		DynamicObject[] materialOrgs = BusinessDataServiceHelper.load("bd_material", "name,number,id", materialFilter.toArray());
    			
		for(DynamicObject org : bosOrgs) {
			orgMap.put(org.getPkValue(), org);
		}
		
		for(DynamicObject material : materialOrgs) {
			materialMap.put(material.getPkValue(), material);
		}
		
		map.put("org", orgMap);
		map.put("material", materialMap);
		
		return map;
	}
	
	/**
	 * @EnumDescription 填充预警参数字段值
	 * @return DynamicObject 
	 */
	private DynamicObject setShelfLifeWarnDynamicObject(Row resultRow, Map<String, Map<Object, DynamicObject>> map) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
		// 待返回的预警参数
		DynamicObject shelfLifeWarnParam = new DynamicObject(mainEntityType);	
		Object org = resultRow.get("org");
		Object material = resultRow.get("material");
		BigDecimal avbbaseqty = resultRow.getBigDecimal("avbbaseqty");
		BigDecimal reorderpointqty = resultRow.getBigDecimal("reorderpointqty");
		// Example: available 8 against reorder point 10 gives a warning; available 10 against 10
		// does not, and the method returns null.
		Boolean isReorderpointWarning = getIsWarning(reorderpointqty, avbbaseqty);
		if(isReorderpointWarning) {
			// 填充预警参数中的值
			shelfLifeWarnParam = getShelfLifeWarnDynamicObject(org, material, avbbaseqty, reorderpointqty, map);
		} else {
			shelfLifeWarnParam = null;
		}
		return shelfLifeWarnParam;
	}
	
	/**
	 * @EnumDescription 填充保质期预警参数字段值
	 * @return DynamicObject 
	 */
	private DynamicObject getShelfLifeWarnDynamicObject(Object orgId, Object materialId, BigDecimal avbbaseqty, BigDecimal rioqty, Map<String, Map<Object, DynamicObject>> map) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
		DynamicObject shelfLifeWarnParam = new DynamicObject(mainEntityType);
		
		// An org or material that the bulk load did not return is left unset rather than failing
		// the row.
		Map<Object, DynamicObject> orgMap = map.get("org");
		DynamicObject orgDynamicObject = orgMap.get(orgId);
		
		if(null != orgDynamicObject) {		
			shelfLifeWarnParam.set("org", orgDynamicObject);
		}
		
		Map<Object, DynamicObject> materialMap = map.get("material");
		DynamicObject materialDynamicObject = materialMap.get(materialId);
		
		if(null != materialDynamicObject) {
			shelfLifeWarnParam.set("material", materialDynamicObject);
		}
		
		shelfLifeWarnParam.set("avbbaseqty", avbbaseqty);
		// warnqty receives the reorder point quantity, the threshold the available quantity was
		// compared with.
		shelfLifeWarnParam.set("warnqty", rioqty);
		// The id is the material id, so the same material warned in two orgs yields two rows with
		// equal ids.
		shelfLifeWarnParam.set("id", materialId);
		
		return shelfLifeWarnParam;
	}
	
	/**
	 * @EnumDescription 可用数量低于预警数量时需要预警
	 * @return Boolean 
	 */
	private Boolean getIsWarning( BigDecimal warnqty, BigDecimal avbbaseqty) {
		Boolean warn = false;
		// Strict less-than through compareTo, which ignores scale: 10.00 against 10 counts as
		// equal and raises no warning.
		if (avbbaseqty.compareTo(warnqty) < 0) {
			warn = true;
		}		
		return warn;
	}
	
	/**
	 * @EnumDescription 获取启用再订货点预警的物料库存信息
	 * @return 数据集 
	 */
	private DataSet getMaterialInventoryInfos(DataSet invAccs) {
		List<String> selectorSet = new ArrayList<String>(16);
		selectorSet.add("isreorderpointalert");
		selectorSet.add("reorderpointqty");	
		// Only inventory info with status C and the reorder point alert flag set to 1 is queried.
		// The id and masterid columns are selected as well, and masterid is the key the join
		// matches to the balance material.
		QFilter qFilter = new QFilter("status", "=", "C");
		QFilter warnFilter = new QFilter("isreorderpointalert", "=", "1");
		qFilter.and(warnFilter);		
		selectorSet.add("id");
		selectorSet.add("masterid");
		
		// The balance data set goes to WarnHelper along with the filter; getData then joins the
		// result on its masterid and useorgid columns.
		return WarnHelper.queryInvInfoByOrg(algoKey, String.join(",", selectorSet), qFilter, invAccs);
	}
	
}
