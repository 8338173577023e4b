/*
 * Reads a supply policy record once, in the constructor, into sets and maps of allowed ids and
 * priorities, and then turns them into query filters for inventory rows. Org entries give the
 * allowed org ids and each org's priority. Only inventory type and status entries that are flagged
 * for calculation are kept, and -1 is always added to both. Under warehouse setting 2, warehouse
 * entries give priorities keyed by org$warehouse or by org$warehouse$location. getPolicyFilterList
 * builds an "in" filter for each field name that is not empty, then a warehouse filter: setting 2
 * keeps rows that match any warehouse entry, setting 3 excludes those rows, and any other setting
 * adds nothing.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 供应策略
 *
 */
public class SupplyPolicy {
	/**
	 * Passed as the algo key when setting 3 queries the ids of matching rows.
	 */
	public static final String algoKey = "kd.scmc.im.business.balanceinv.pojo.SupplyPolicy";
	
	//供应范围-库存组织
	Map<Long, DynamicObject> storageOrgSetMap;
	
	//供应范围-库存类型
	Set<Long> storeTypeSet;
	
	//供应范围-库存状态
	Map<Long,Integer> storeStateMap;
	
	//仓库设置
	int warehouseSetting;
	
	//指定仓库行
	DynamicObjectCollection warehouseEntries;
	
	//存储库存组织对应的顺序
	Map<Long,Integer> storageOrderMap;
	/**
	 * Priority per "orgId$warehouseId" for warehouse entries without a location; filled only when
	 * the warehouse setting is 2.
	 */
	Map<String,Integer> warehouseOrderMap;
	/**
	 * Priority per "orgId$warehouseId$locationId" for entries that name a location; filled only
	 * when the warehouse setting is 2.
	 */
	Map<String,Integer> locationOrderMap;
	
	/**
	 * All maps are created empty before init runs, so the getters return empty maps rather than
	 * null when the record has no entries.
	 */
	public SupplyPolicy(DynamicObject supplyPolicy) {
		storageOrgSetMap = new HashMap<Long, DynamicObject>();
		storeTypeSet = new HashSet<Long>();
		storeStateMap = new HashMap<Long, Integer>();
		warehouseSetting = 0;
		warehouseEntries = null;
		storageOrderMap = new HashMap<Long, Integer>();
		warehouseOrderMap = new HashMap<String, Integer>();
		locationOrderMap = new HashMap<String, Integer>();
		
		init(supplyPolicy);
	}
	
	private void init(DynamicObject supplyPolicy) {
		DynamicObjectCollection orgEntries = supplyPolicy.getDynamicObjectCollection("orgentity");
		for (DynamicObject orgEntry : orgEntries) {
			// If two entries name the same org, the later one overwrites the earlier one in both
			// maps.
			long storageOrgId = orgEntry.getDynamicObject("invorg").getLong("id");
			storageOrgSetMap.put(storageOrgId, orgEntry);
			storageOrderMap.put(storageOrgId, orgEntry.getInt("priority"));
		}
		
		DynamicObjectCollection storeTypeEntries = supplyPolicy.getDynamicObjectCollection("invtypeentry");
		//把-1设置进去，兼容null
		storeTypeSet.add(-1l);
		// Entries with isinvtypecal off are left out, so their types fail the "in" filter; because
		// -1 is always present, the set is never empty.
		for (DynamicObject storeTypeEntry : storeTypeEntries) {
			if(storeTypeEntry.getBoolean("isinvtypecal")) {
				storeTypeSet.add(storeTypeEntry.getDynamicObject("invtype").getLong("id"));
			}
		}
		
		DynamicObjectCollection storeStateEntries = supplyPolicy.getDynamicObjectCollection("invstatusentry");
		// Status entries without a priority also get -1, the same as the -1 key added here.
		storeStateMap.put(-1l, -1);
		for (DynamicObject storeStateEntry : storeStateEntries) {
			if(storeStateEntry.getBoolean("isstatuscal")) {
				int storeStateOrder = storeStateEntry.get("invstatuspriority") == null ? -1 : storeStateEntry.getInt("invstatuspriority");
				storeStateMap.put(storeStateEntry.getDynamicObject("invstatus").getLong("id"), storeStateOrder);
			}
		}
		
		warehouseSetting = supplyPolicy.getInt("warehousesetup");
		warehouseEntries = supplyPolicy.getDynamicObjectCollection("warehouseentry");
		
		// warehouseEntries is kept for every setting because setting 3 filters on it too, but the
		// priority maps are built only for setting 2.
		if(warehouseSetting == 2) {
			for (DynamicObject warehouseEntry : warehouseEntries) {
				DynamicObject location = warehouseEntry.getDynamicObject("location");
				DynamicObject warehouse = warehouseEntry.getDynamicObject("warehouse");
				DynamicObject storageOrg = warehouseEntry.getDynamicObject("warehouseinvorg");
				int order = warehouseEntry.getInt("supplypriority");
				
				if(location != null) {
					// For example, org 100, warehouse 200 and location 300 give "100$200$300";
					// with no location the key is "100$200".
					String orderSign = storageOrg.getString("id") + "$" + warehouse.getString("id") + "$" + location.getString("id");
					locationOrderMap.put(orderSign, order);
				}else {
					String orderSign = storageOrg.getString("id") + "$" + warehouse.getString("id");
					warehouseOrderMap.put(orderSign, order);
				}
			}
		}
		
	}
	
	/**
	 * Each field-name argument may be empty to skip that criterion, and entityNum is used only for
	 * setting 3; the caller combines the returned filters.
	 */
	public List<QFilter> getPolicyFilterList(String storageOrgField,String warehouseField,String locationField,String storeTypeField,String storeStateField,String entityNum) {
		List<QFilter> filterList = new ArrayList<QFilter>();
		
		if(!StringUtils.isEmpty(storageOrgField) && storageOrgSetMap.size() > 0) {
			Set<Long> storageOrgIdSet = storageOrgSetMap.keySet();
			if(storageOrgIdSet.size() > 0) {
				QFilter filter = new QFilter(storageOrgField, QCP.in, storageOrgIdSet);
				filterList.add(filter);
			}
		}
		
		// storeTypeSet always holds -1, so this filter is added whenever storeTypeField is not
		// empty.
		if(!StringUtils.isEmpty(storeTypeField) && storeTypeSet.size() > 0) {
			QFilter filter = new QFilter(storeTypeField, QCP.in, storeTypeSet);
			filterList.add(filter);
		}
		
		if(!StringUtils.isEmpty(storeStateField) && storeStateMap.size() > 0) {
			QFilter filter = new QFilter(storeStateField, QCP.in, storeStateMap.keySet());
			filterList.add(filter);
		}
		
		QFilter warehouseEntryFilter = null;
		switch(warehouseSetting) {
		case 2:
			warehouseEntryFilter = getWarehouseEntryFilter(storageOrgField, warehouseField, locationField);
			break;
		// Setting 3 queries entityNum now for the ids of rows that match any warehouse entry, then
		// keeps only rows whose id is not among them; if no entry produced a filter, nothing is
		// added.
		case 3:
			warehouseEntryFilter = getWarehouseEntryFilter(storageOrgField, warehouseField, locationField);
			if(warehouseEntryFilter != null) {
				Set<Long> idSet = new HashSet<Long>();
				// The try block closes the DataSet after reading; the empty string means no sort
				// order is requested.
				try (DataSet idDataSet = QueryServiceHelper.queryDataSet(algoKey, entityNum, "id", warehouseEntryFilter.toArray(), "")) {
					for (Row row : idDataSet) {
						idSet.add(row.getLong("id"));
					}
				}
				
				//反选
				warehouseEntryFilter = new QFilter("id", QCP.not_in, idSet);
			}
			break;
		}
		//仓库设置为全部时，不添加任何过滤
		
		if(warehouseEntryFilter != null) {
			filterList.add(warehouseEntryFilter);
		}
		
		return filterList;
	}
	
	/**
	 * Builds one AND condition per entry from whichever field names are not empty, adding the
	 * location only when the entry has one, then joins the entries with OR. For example, entries
	 * (org 1, warehouse 2) and (org 1, warehouse 3, location 4) give (org=1 and wh=2) or (org=1
	 * and wh=3 and loc=4). Returns null when there are no entries or no usable field names.
	 */
	private QFilter getWarehouseEntryFilter(String storageOrgField,String warehouseField,String locationField) {
		if(warehouseEntries != null && warehouseEntries.size() > 0) {
			List<QFilter> warehouseEntryFilterList = new ArrayList<QFilter>();
			
			for (DynamicObject warehouseEntry : warehouseEntries) {
				QFilter filter = null;
				
				if(!StringUtils.isEmpty(storageOrgField)) {
					long storageOrgId = warehouseEntry.getDynamicObject("warehouseinvorg").getLong("id");
					filter = new QFilter(storageOrgField, QCP.equals, storageOrgId);
				}
				
				if(!StringUtils.isEmpty(warehouseField)) {
					long warehouseId = warehouseEntry.getDynamicObject("warehouse").getLong("id");
					if(filter == null) {
						filter = new QFilter(warehouseField, QCP.equals, warehouseId);
					}else {
						filter.and(new QFilter(warehouseField, QCP.equals, warehouseId));
					}
				}
				
				if(!StringUtils.isEmpty(locationField) && warehouseEntry.get("location") != null ) {
					long locationId = warehouseEntry.getDynamicObject("location").getLong("id");
					if(filter == null) {
						filter = new QFilter(locationField, QCP.equals, locationId);
					}else {
						filter.and(new QFilter(locationField, QCP.equals, locationId));
					}
				}
				
				if(filter != null) {
					warehouseEntryFilterList.add(filter);
				}
			}
			
			if(warehouseEntryFilterList.size() > 0) {
				QFilter filter = warehouseEntryFilterList.get(0);
				int size = warehouseEntryFilterList.size();
				for(int i = 1;i < size; i ++) {
					filter = filter.or(warehouseEntryFilterList.get(i));
				}
				
				return filter;
			}
		}
		
		return null;
	}
	
	/**
	 * The getters return the live collections, so changes made by a caller also change this
	 * policy.
	 */
	public Map<Long, DynamicObject> getStorageOrgSetMap() {
		return storageOrgSetMap;
	}

	public Map<Long, Integer> getStoreStateMap() {
		return storeStateMap;
	}

	public int getWarehouseSetting() {
		return warehouseSetting;
	}

	public DynamicObjectCollection getWarehouseEntries() {
		return warehouseEntries;
	}

	public Map<Long, Integer> getStorageOrderMap() {
		return storageOrderMap;
	}
	
	public Map<String, Integer> getWarehouseOrderMap() {
		return warehouseOrderMap;
	}

	public Map<String, Integer> getLocationOrderMap() {
		return locationOrderMap;
	}
}
