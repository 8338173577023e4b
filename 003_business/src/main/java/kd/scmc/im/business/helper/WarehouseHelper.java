/*
 * Reads im_warehousesetup records, each tying an org to a warehouse with initstatus, startstatus,
 * enable, start date and material settings, and turns them into warehouse id arrays or lists, org
 * ids, setup objects keyed by warehouse, or start dates keyed by org and warehouse; it also reads
 * location entries of bd_warehouse. Lookups use one of two paths. The first is
 * QueryServiceHelper.queryDataSet, whose rows are drained and closed either by getWarehouseID or
 * in place. The second is a BusinessDataServiceHelper cache load that returns setup objects by
 * primary key. Multi-org lookups share getOrgWarehouseFilter, and no state is kept between calls
 * except the constant query key.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.utils.ArrayUtils;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

public class WarehouseHelper {

	/**
	 * Algorithm key for the queryDataSet calls; getLocationIds passes the same class name
	 * directly.
	 */
	private static final String algoKey = WarehouseHelper.class.getName();

	/**
	 * Warehouse ids whose setup under this org has initstatus "B" and enable "1"; getWarehouseID
	 * drops null and zero ids.
	 */
	public static Long[] getAllFinishInitWarehouseIDs(Long orgId) {
		QFilter qFilter1 = new QFilter("org.id", QCP.equals, orgId);
		QFilter qFilter2 = new QFilter("initstatus", QCP.equals, "B");
		QFilter qFilter3 = new QFilter("enable", QCP.equals, "1");

		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup", "warehouse.id",
				new QFilter[] { qFilter1, qFilter2, qFilter3 }, null);
		return getWarehouseID(dataSet);
	}

	/**
	 * Runs one query per org, so n orgs cost n round trips; a repeated org id just overwrites its
	 * own entry.
	 */
	public static Map<Long, Long[]> getAllFinishInitWarehouseIDsByOrgIds(Long[] orgIds){
		Map<Long, Long[]> getWarehouseIDs = new HashMap<>(orgIds.length);
		for (Long orgId : orgIds) {
			getWarehouseIDs.put(orgId,  WarehouseHelper.getAllFinishInitWarehouseIDs(orgId));
		}
		return getWarehouseIDs;
	}

	/**
	 * Unlike the array overload, this does one cached load for all orgs and does not group ids by
	 * org. Each matching setup adds its own warehouse id, so a warehouse set up under two of the
	 * orgs appears twice.
	 */
	public static List<Long> getAllFinishInitWarehouseIDsByOrgIds(List<Long> orgIds){
		List<Long> wareHouseIds = new ArrayList<>(16);
		QFilter qFilter = new QFilter("org.id", QCP.in, orgIds).
				and("initstatus", QCP.equals, "B").
				and("enable",QCP.equals,"1");
		Map<Object, DynamicObject> whsSetupMap = BusinessDataServiceHelper.loadFromCache(
				"im_warehousesetup",
				"warehouse",
				new QFilter[] { qFilter });
		// No matching setup gives an empty list rather than null.
		if (whsSetupMap==null || whsSetupMap.isEmpty()) {
			return wareHouseIds;
		}
		for (Map.Entry<Object, DynamicObject> whsSetupEntry : whsSetupMap.entrySet()) {
			DynamicObject whsSetup = whsSetupEntry.getValue();
			DynamicObject warehouse = whsSetup.getDynamicObject("warehouse");
			// A setup without a warehouse reference contributes nothing.
			if (warehouse == null) {
				continue;
			}
			wareHouseIds.add(warehouse.getLong("id"));
		}
		return wareHouseIds;
	}

	/**
	 * Same conditions as getAllFinishInitWarehouseIDs, but the org is matched by number instead of
	 * id.
	 */
	public static Long[] getAllFinishInitWarehouseNum(String orgNum) {

		QFilter qFilter1 = new QFilter("org.number", QCP.equals, orgNum);
		QFilter qFilter2 = new QFilter("initstatus", QCP.equals, "B");
		QFilter qFilter3 = new QFilter("enable", QCP.equals, "1");
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup", "warehouse.id",
				new QFilter[] { qFilter1, qFilter2, qFilter3 }, null);
		return getWarehouseID(dataSet);
	}

	/**
	 * With isConsiderStatus it delegates to the initstatus "B" / enable "1" query; otherwise it
	 * returns every warehouse set up under the org, whatever its status or enable flag.
	 */
	public static Long[] getWarehouseIDsByOrg(Long orgID,final boolean isConsiderStatus ) {
		if (isConsiderStatus) {
			return WarehouseHelper.getAllFinishInitWarehouseIDs(orgID);
		}
		QFilter qFilter = new QFilter("org.id", QCP.equals, orgID);
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup", "warehouse.id",
				new QFilter[] { qFilter }, null);
		return getWarehouseID(dataSet);
	}

	/**
	 * Matches initstatus "A" and startstatus "B" against the org reference; unlike the finished
	 * variant, no enable condition is applied.
	 */
	public static Long[] getAllUnFinishInitWarehouseIDs(Long orgID) {

		QFilter orgf = new QFilter("org", QCP.equals, orgID);
		orgf.and(new QFilter("initstatus", QCP.equals, "A"));
		orgf.and(new QFilter("startstatus", QCP.equals, "B"));
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup", "warehouse.id",
		                                                  new QFilter[] { orgf }, null);
		return getWarehouseID(dataSet);
	}

	public static Long[] getAllUnFinishInitWarehouseNum(String orgNum) {

		QFilter orgf = new QFilter("org.number", QCP.equals, orgNum);
		orgf.and(new QFilter("initstatus", QCP.equals, "A"));
		orgf.and(new QFilter("startstatus", QCP.equals, "B"));
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup", "warehouse.id", 
		                                                  new QFilter[] { orgf }, null);
		return getWarehouseID(dataSet);
	}
	
	/**
	 * True when a cached setup exists for this org and warehouse with initstatus "B"; the enable
	 * flag is not checked.
	 */
	public static boolean isFinishInit(Long orgID, Long warehouseID) {
		QFilter qFilter1 = new QFilter("warehouse.id", QCP.equals, warehouseID);
		QFilter qFilter2 = new QFilter("initstatus", QCP.equals, "B");
		QFilter orgf = new QFilter("org.id", QCP.equals, orgID);
		DynamicObject whSet = BusinessDataServiceHelper.loadSingleFromCache("im_warehousesetup",
				new QFilter[] { qFilter1, qFilter2, orgf });
		return !CommonUtils.isNull(whSet);
	}

	/**
	 * Splits the given warehouses by whether their setup under the org has initstatus "B". With
	 * isFinished it returns the warehouse objects read from the matching setups, not the input
	 * objects. Otherwise it returns the input warehouses that have no such setup.
	 */
	public static ArrayList<DynamicObject> isFinishInit(Long orgID, ArrayList<DynamicObject> warehouses, boolean isFinished) {
		if (CommonUtils.isNull(warehouses)) {
			return null;
		}
		// Ids are read from each warehouse's "id" property so that one IN query covers the whole
		// list.
		Object[] warehouseIDs = new Object[warehouses.size()];
		for (int i = 0; i < warehouses.size(); i++) {
			warehouseIDs[i] = warehouses.get(i).get("id");
		}
		QFilter qFilter1 = new QFilter("warehouse.id", QCP.in, warehouseIDs);
		QFilter qFilter2 = new QFilter("initstatus", QCP.equals, "B");
		QFilter orgf = new QFilter("org.id", QCP.equals, orgID);
		Map<Object, DynamicObject> whSets = BusinessDataServiceHelper.loadFromCache(
				"im_warehousesetup", "warehouse", new QFilter[] { qFilter1, qFilter2, orgf });
		if (isFinished) {
			// When nothing matches, the finished branch returns null instead of an empty list.
			if (CommonUtils.isNull(whSets)) {
				return null;
			}
			ArrayList<DynamicObject> finished = new ArrayList<DynamicObject>();
			for (DynamicObject whSet : whSets.values()) {
				finished.add(whSet.getDynamicObject("warehouse"));
			}
			return finished;
		} else {
			ArrayList<DynamicObject> unfinished = new ArrayList<DynamicObject>();
			Collection<DynamicObject> whSetCol = whSets.values();
			// When no setup matches, every input warehouse counts as unfinished and the same list
			// instance is returned.
			if (CommonUtils.isNull(whSetCol)) {
				return warehouses;
			}
			for (DynamicObject wh : warehouses) {
				boolean isExist = false;
				Object whId = wh.getPkValue();
				// Nested scan costing n*m comparisons for n warehouses and m setups. Example:
				// warehouses 10 and 11 with a matching setup only for 11 gives [10].
				for (DynamicObject whSet : whSetCol) {
					if (whId.equals(whSet.getDynamicObject("warehouse").getPkValue())) {
						isExist = true;
					}
				}
				if (!isExist) {
					unfinished.add(wh);
				}
			}
			return unfinished;
		}
	}

	/**
	 * Setups with initstatus "A" whose org and warehouse pair appears in the map, as returned by
	 * the cache load.
	 */
	public static Map<Object, DynamicObject> getAllUnInitWarehouse(HashMap<Long, Set<Long>> orgWarehouseMap) {
		Map<Object, DynamicObject> result = new HashMap<>();
		if (CommonUtils.isNull(orgWarehouseMap)) {
			return result;
		}
		QFilter filter = buildUnInitFilter(orgWarehouseMap, "A");
		result = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", "org,warehouse",
				new QFilter[] { filter });
		return result;
	}

	/**
	 * Warehouse ids of setups with startstatus "B" for the org number. They are taken from the
	 * keys of the map that ArrayUtils.getDynamicObjectMap builds over the "warehouse.id"
	 * selection.
	 */
	public static List<Long> getAllWarehouse(String orgNum) {
		List<Long> result = new ArrayList<>();
		if (CommonUtils.isNull(orgNum)) {
			return result;
		}
		QFilter orgf = new QFilter("org.number", QCP.equals, orgNum);
		orgf.and(new QFilter("startstatus", QCP.equals, "B"));
		String selects = "warehouse.id";
		Map<Object, DynamicObject> warehouseDycs = BusinessDataServiceHelper
				.loadFromCache(
						"im_warehousesetup", 
						selects, 
						new QFilter[] {orgf});
		Map<Object, DynamicObject> warehouseMap = ArrayUtils.getDynamicObjectMap(selects, warehouseDycs.values().toArray(new DynamicObject[] {}));
		result = new ArrayList(warehouseMap.keySet());
		return result;
	}
	
	/**
	 * Same lookup as the org-number version, but over a list of org ids with IN;
	 * getAllWarehouseIDs calls it with a single org.
	 */
	public static List<Long> getAllWarehouse(List<Object> orgIds) {
		List<Long> result = new ArrayList<>();
		if (CommonUtils.isNull(orgIds)) {
			return result;
		}
		QFilter orgf = new QFilter("org", QCP.in, orgIds.toArray());
		orgf.and(new QFilter("startstatus", QCP.equals, "B"));
		String selects = "warehouse.id";
		Map<Object, DynamicObject> warehouseDycs = BusinessDataServiceHelper
				.loadFromCache(
						"im_warehousesetup", 
						selects, 
						new QFilter[] {orgf});
		Map<Object, DynamicObject> warehouseMap = ArrayUtils.getDynamicObjectMap(selects, warehouseDycs.values().toArray(new DynamicObject[] {}));
		result = new ArrayList(warehouseMap.keySet());
		return result;
	}
	
	/**
	 * Maps "orgId,warehouseId" strings to the setup's start date. When startdate is empty,
	 * createtime passed through DateUtils.getDate is used instead. Example: org 100 with warehouse
	 * 200 gives key "100,200".
	 */
	public static Map<String, Date> getOrgWarehouseSetupTime(Map<Long, Set<Long>> orgWarehouseMap) {
		if (CommonUtils.isNull(orgWarehouseMap)) {
			return new HashMap<String, Date>();
		}
		QFilter filter = getOrgWarehouseFilter(orgWarehouseMap);
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup",
				"warehouse.id,org.id,startdate,createtime", new QFilter[] { filter }, null);
		Map<String, Date> result = new HashMap<String, Date>(64);
		try {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				Long whId = next.getLong("warehouse.id");
				Long orgId = next.getLong("org.id");
				StringBuilder sb = new StringBuilder();
				sb.append(orgId);
				sb.append(',');
				sb.append(whId);
				Date startupDate = next.getDate("startdate");
				startupDate = (startupDate == null) ? DateUtils.getDate(next.getDate("createtime")) : startupDate;
				// A later row with the same org and warehouse overwrites the earlier date.
				result.put(sb.toString(), startupDate);
			}
		} finally {
			dataSet.close();
		}
		return result;
	}
	
	/**
	 * Returns the cached setup objects (org, warehouse, startdate, createtime) for the same org
	 * and warehouse pairs, with no fallback from startdate to createtime.
	 */
	public static List<DynamicObject> getOrgWarehouseSetupTimeDyc(Map<Long, Set<Long>> orgWarehouseMap) {
		List<DynamicObject> result = new ArrayList<>();
		if (CommonUtils.isNull(orgWarehouseMap)) {
			return result;
		}
		QFilter filter = getOrgWarehouseFilter(orgWarehouseMap);
		List<String> properties = Arrays.asList(new String[] {
				"org","warehouse","startdate","createtime"
		});
		String selects = StringUtils.join(properties.toArray(), ",");
		Map<Object, DynamicObject> wareHouseSetupDycMap = BusinessDataServiceHelper
				.loadFromCache(
						"im_warehousesetup", 
						selects, 
				new QFilter[] { filter });
		result = wareHouseSetupDycMap.values().stream().collect(Collectors.toList());
		return result;
	}

	/**
	 * Setups with the given startstatus, narrowed by the extra filter when one is passed; a null
	 * filter returns every setup with that status.
	 */
	public static DynamicObject[] getSetupOrgWarehouse(String setupStatus, QFilter filter) {
		QFilter unSetupF = new QFilter("startstatus", QCP.equals, setupStatus);
		unSetupF = filter == null ? unSetupF : unSetupF.and(filter);
		String selects = "startstatus,startdate,warehouse";
		Map<Object, DynamicObject> resultFromCache = BusinessDataServiceHelper
				.loadFromCache("im_warehousesetup",selects,unSetupF.toArray());
		return resultFromCache.values().toArray(new DynamicObject[]{});
	}

	/**
	 * The warehouse needs an enabled setup under any org (isSet ignores orgId) and no initstatus
	 * "B" setup under orgId.
	 */
	public static boolean isCan4Init(Long orgId, Long warehouseID){
		return isCan4InitOrInv(orgId, warehouseID, false);
	}
	
	/**
	 * For a warehouse that has a setup: with isInv, true when it has finished initialisation for
	 * the org; without, true when it has not (it may still be initialised).
	 */
	private static boolean isCan4InitOrInv(Long orgId, Long warehouseID, boolean isInv) {
		if (isSet(warehouseID)) {
			return isFinishInit(orgId, warehouseID) == isInv;
		}
		return false;
	}

	/**
	 * The warehouse needs an enabled setup under any org and an initstatus "B" setup under orgId.
	 */
	public static  boolean isCan4Inv(Long orgId, Long warehouseID){
		return isCan4InitOrInv(orgId, warehouseID, true);
	}
	
	public static boolean isExistWarehouseSet(Long warehouseID) {
		return isSet(warehouseID);
	}

	/**
	 * Ids of setups with startstatus "B" for one org, returned as an array.
	 */
	public static Long[] getAllWarehouseIDs(Long orgID) {
		return getAllWarehouse(Collections.singletonList(orgID)).toArray(new Long[] {});
	}

	public static Long[] getAllWarehouseIDsNum(String orgNum) {
		return getAllWarehouse(orgNum).toArray(new Long[] {});
	}
	
	/**
	 * Loads operator, material group, material and warehouse for the distinct warehouses that the
	 * rows reference through warehouseKey. Rows without a warehouse are skipped. The result is
	 * keyed by warehouse id, so when one warehouse has several setups under the org, the last one
	 * iterated wins.
	 */
	public static Map<Long, DynamicObject> getAllWarehouseSetup(Long orgId, DynamicObjectCollection dtCol,String warehouseKey) {
		Set<Long> whIds = new HashSet<>();
		for (DynamicObject dymCol : dtCol) {
			DynamicObject wh = dymCol.getDynamicObject(warehouseKey);
			if (wh == null) {
				continue;
			}
			Long whId = (Long)wh.getPkValue();
			whIds.add(whId);
		}
		QFilter filter = new QFilter("org.id", QCP.equals, orgId);
		filter.and(new QFilter("warehouse.id", QCP.in, whIds));
		Map<Object, DynamicObject> setUps = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", 
				"operatoruser, materialgrpnumber, materialnumber, warehouse", 
				new QFilter[] { filter });
		Map<Long, DynamicObject> map = new HashMap<>(setUps.size());
		for (DynamicObject setupDym : setUps.values()) {
			DynamicObject warehouse = setupDym.getDynamicObject("warehouse");
			Long whId = (Long)warehouse.getPkValue();
			map.put(whId, setupDym);
		}
		return map;
	}

	/**
	 * ORs one clause per map entry, each being warehouse IN the set AND org equals the key; an
	 * empty map yields null. Example: {1:[10,11], 2:[20]} gives (warehouse in 10,11 and org 1) or
	 * (warehouse in 20 and org 2).
	 */
	private static QFilter getOrgWarehouseFilter(Map<Long, Set<Long>> orgWarehouseMap) {
		QFilter orgWarehouseFilters = null;
		for (Map.Entry<Long, Set<Long>> entry : orgWarehouseMap.entrySet()) {
			QFilter orgf = new QFilter("org.id", QCP.equals, entry.getKey());
			QFilter orgWarehousef = new QFilter("warehouse.id", QCP.in, entry.getValue().toArray());
			orgWarehousef.and(orgf);
			orgWarehouseFilters = (orgWarehouseFilters == null) ? orgWarehousef : orgWarehouseFilters.or(orgWarehousef);
		}
		return orgWarehouseFilters;
	}
	
	/**
	 * Adds the initstatus condition to the combined org and warehouse filter; an empty map yields
	 * null.
	 */
	private static QFilter buildUnInitFilter(Map<Long, Set<Long>> orgWarehouseMap, String initStatus) {
		QFilter orgWarehouseFilters = getOrgWarehouseFilter(orgWarehouseMap);
		return orgWarehouseFilters == null ? null : orgWarehouseFilters.and(new QFilter("initstatus", QCP.equals, initStatus));
	}

	/**
	 * True when any enabled setup exists for the warehouse, whatever its org.
	 */
	private static boolean isSet(Long warehouseID) {
		QFilter qFilter1 = new QFilter("warehouse.id", QCP.equals, warehouseID);
		QFilter qFilter2=new QFilter("enable",QCP.equals,EnableStatusEnum.ENABLE.getValue());
		DynamicObject whSet = BusinessDataServiceHelper.loadSingleFromCache("im_warehousesetup",
				new QFilter[] { qFilter1,qFilter2});
		if (CommonUtils.isNull(whSet)) {
			return false;
		}
		return true;
	}

	/**
	 * Drains the DataSet and closes it in finally, even when reading throws; null and zero ids are
	 * skipped and duplicates are kept.
	 */
	private static Long[] getWarehouseID(DataSet whsSetup) {
		List<Long> warehouseIDs = new ArrayList<>(16);
		try {
			while (whsSetup.hasNext()) {
				Row next = whsSetup.next();
				Long whId = next.getLong("warehouse.id");
				if (whId == null || whId == 0) {
					continue;
				}
				warehouseIDs.add(whId);
			}
		} finally {
			whsSetup.close();
		}
		return warehouseIDs.toArray(new Long[] {});
	}

	/**
	 * Distinct org ids that have at least one setup with initstatus "B"; the set removes repeats
	 * from orgs with several setups.
	 */
	public static Set<Long> getAllInitOrgId(){
		Set<Long> orgIds =  new HashSet<>(16);
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", "org",
				(new QFilter("initstatus", QCP.equals, "B")).toArray());
		if (objectDynamicObjectMap == null){
			return orgIds;
		}
		for (DynamicObject item:objectDynamicObjectMap.values()) {
			DynamicObject org = item.getDynamicObject("org");
			if(org==null){
				continue;
			}
			orgIds.add(org.getLong("id"));
		}
		return orgIds;
	}

	/**
	 * A null warehouse gives a null filter. Otherwise it builds an id IN filter over the
	 * warehouse's location entries, which is an empty list when it has none.
	 */
	public static QFilter buildLocationQFilter(DynamicObject warehouse) {
		if (null == warehouse) {
			return null;
		}
		List<Long> locationIds = getLocationIds(warehouse.getPkValue());
		return new QFilter("id", QCP.in, locationIds);
	}

	/**
	 * Reads one location id per entryentity row of the warehouse; a null location value is added
	 * as null.
	 */
	public static List<Long> getLocationIds(Object whId) {
		List<Long> locationIds = new ArrayList<>(2);
		QFilter qFilter = new QFilter("id", QCP.equals, whId);
		DataSet dataSet = QueryServiceHelper.queryDataSet(WarehouseHelper.class.getName(), "bd_warehouse",
				"entryentity.location location", qFilter.toArray(), null);
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long locationId = row.getLong("location");
				locationIds.add(locationId);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return locationIds;
	}
	
	 /**
	  * True when bd_warehouse has this id with an entry row whose location equals locationId.
	  */
	 public static final boolean containLocationInWarehouse(Long warehouseId, Long locationId) {
        QFilter qFilter = new QFilter("id", QCP.equals, warehouseId);
        qFilter.and("entryentity.location", QCP.equals, locationId);
        return QueryServiceHelper.exists("bd_warehouse", qFilter.toArray());
    }

}
