/*
 * Removes im_materdefaultwh default-warehouse records tied to material entries of warehouse
 * setups. loadMaterialEntryMap reads each setup's material entries into a map from entry id to
 * org, warehouse, material and group ids. syncDefaultWarehouse mutates that map in place: with
 * isSave it removes entries still present on the given entities. It then deletes, in batches, the
 * default-warehouse records that match the remaining entries, using filters from buildFilter.
 */
package kd.scmc.im.business.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class WarehouseSetupHelper {

    /**
     * Maximum number of entries ORed into one delete filter.
     */
    public static final int BATCH_SIZE = 200;

    /**
     * An empty id collection gives an empty map without querying.
     */
    public static Map<Long, Map<String, Long>> loadMaterialEntryMap(Collection<Object> warehouseSetupIds) {
        Map<Long, Map<String, Long>> materialEntryMap = new HashMap<>(2);
        if (ObjectUtils.isEmpty(warehouseSetupIds)) {
            return materialEntryMap;
        }
        final String fields = "materialentity.id AS entryid,org,warehouse,"
                + "materialentity.materialnumber AS materialnumber,"
                + "materialentity.materialgrpnumber AS materialgrpnumber";
        QFilter qFilter = new QFilter("id", QCP.in, warehouseSetupIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(WarehouseSetupHelper.class.getName(),
                "im_warehousesetup", fields, qFilter.toArray(), null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long entryId = row.getLong("entryid");
                Long orgId = row.getLong("org");
                Long warehouseId = row.getLong("warehouse");
                Long materielId = row.getLong("materialnumber");
                Long materielGrpId = row.getLong("materialgrpnumber");
                // A null material or group id from the row counts as 0.
                if ((materielId == null || materielId == 0) && (materielGrpId == null || materielGrpId == 0)) {
                    continue;
                }
                // These key names are the ones buildFilter reads back.
                Map<String, Long> map = new HashMap<>(4);
                map.put("org", orgId);
                map.put("warehouse", warehouseId);
                map.put("materialnumber", materielId);
                map.put("materialgrpnumber", materielGrpId);
                materialEntryMap.put(entryId, map);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return materialEntryMap;
    }

    public static void syncDefaultWarehouse(DynamicObject[] entities, Map<Long, Map<String, Long>> materialEntryMap,
            boolean isSave) {
        if (ObjectUtils.isEmpty(materialEntryMap)) {
            return;
        }

        // With isSave false this loop changes nothing, so every loaded entry is deleted below.
        // Example: map entries 1, 2 and 3 with entities still holding rows 1 and 3 and isSave true
        // deletes only the record for entry 2.
        for (DynamicObject entity : entities) {
            DynamicObjectCollection todoRows = entity.getDynamicObjectCollection("materialentity");
            for (DynamicObject todoRow : todoRows) {
                Long entryId = (Long) todoRow.getPkValue();
                if (isSave) {
                    materialEntryMap.remove(entryId);
                }
            }
        }

        if (ObjectUtils.isEmpty(materialEntryMap)) {
            return;
        }

        List<Map<String, Long>> mapList = new ArrayList<>(materialEntryMap.values());
        // Guava partition splits the list, so 450 entries give batches of 200, 200 and 50, one
        // delete call each.
        List<List<Map<String, Long>>> splitList = Lists.partition(mapList, BATCH_SIZE);
        for (List<Map<String, Long>> split : splitList) {
            QFilter orgWarehouseFilters = buildFilter(split);
            if (null == orgWarehouseFilters) {
                return;
            }
            DeleteServiceHelper.delete("im_materdefaultwh", orgWarehouseFilters.toArray());
        }
    }

    /**
     * For each entry, org and default warehouse must match, plus the material when it is non-zero,
     * or else the material group; the clauses are ORed together.
     */
    private static QFilter buildFilter(Collection<Map<String, Long>> mapList) {
        QFilter orgWarehouseFilters = null;

        for (Map<String, Long> map : mapList) {
            Long orgId = map.get("org");
            Long warehouseId = map.get("warehouse");
            Long materielId = map.get("materialnumber");
            Long materielGrpId = map.get("materialgrpnumber");

            QFilter qFilter = new QFilter("org", QCP.equals, orgId);
            qFilter.and("defaultwarehouse", QCP.equals, warehouseId);

            if (materielId != null && materielId != 0) {
                qFilter.and("materialnumber", QCP.equals, materielId);
            } else {
                qFilter.and("materialgrpnumber", QCP.equals, materielGrpId);
            }
            orgWarehouseFilters = (orgWarehouseFilters == null) ? qFilter : orgWarehouseFilters.or(qFilter);
        }
        return orgWarehouseFilters;
    }
}
