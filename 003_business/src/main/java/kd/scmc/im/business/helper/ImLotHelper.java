package kd.scmc.im.business.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 批号跟踪: the produce and expiry dates a lot carries in the lot ledger (im_lotintrack).
 */
public class ImLotHelper {

    /**
     * The lot-ledger rows (org, material, lotnumber, producedate, expirydate) of the orgs,
     * materials and lot numbers, keyed "org_material_lot".
     */
    public static Map<String, DynamicObject> getLotIntrackMap(Collection<Object> orgIds, Collection<Object> materialIds,
            Collection<String> lotNumbers) {
        Map<String, DynamicObject> result = new HashMap<>();
        QFilter filter = new QFilter("org", "in", orgIds).and("material", "in", materialIds)
                .and("lotnumber", "in", lotNumbers);
        for (DynamicObject row : QueryServiceHelper.query("im_lotintrack",
                "org,material,lotnumber,producedate,expirydate", filter.toArray())) {
            // Example: org 100, material 200, lot "L01" gives "100_200_L01". Ledger rows with the
            // same key overwrite each other, so the last one read stays.
            result.put(row.getLong("org") + "_" + row.getLong("material") + "_" + row.getString("lotnumber"), row);
        }
        return result;
    }
}
