/*
 * Stand-in for the payables application's self-service verification of purchase-in bills: a red
 * bill's rows are verified against the blue rows they were made from (srcbillentryid) for the
 * smaller of the two open quantities (billentry.unverifyqty, negative on red rows). Both rows'
 * open quantities shrink by it, and a verification record (store entity ap_verifyrecord) is
 * written per pair.
 */
package kd.bos.standin.service.fi.ap;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class Purself {

    /** Verifies the red bills against the blue ones; returns how many row pairs were verified. */
    public int autoVerifyById(List<?> blueIds, List<?> redIds) {
        return verify("im_purinbill", "ap_verifyrecord", blueIds, redIds);
    }

    protected int verify(String entity, String recordEntity, List<?> blueIds, List<?> redIds) {
        int pairs = 0;
        for (Object redId : redIds) {
            DynamicObject red = load(entity, redId);
            for (Object blueId : red == null ? List.of() : blueIds) {
                DynamicObject blue = load(entity, blueId);
                for (DynamicObject redRow : blue == null ? List.<DynamicObject>of() : red.getDynamicObjectCollection("billentry")) {
                    for (DynamicObject blueRow : blue.getDynamicObjectCollection("billentry")) {
                        if (Values.compare(redRow.get("srcbillentryid"), blueRow.getPkValue()) != 0) {
                            continue;
                        }
                        BigDecimal qty = blueRow.getBigDecimal("unverifyqty").min(redRow.getBigDecimal("unverifyqty").negate());
                        if (qty.signum() <= 0) {
                            continue;
                        }
                        blueRow.set("unverifyqty", blueRow.getBigDecimal("unverifyqty").subtract(qty));
                        redRow.set("unverifyqty", redRow.getBigDecimal("unverifyqty").add(qty));
                        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(recordEntity);
                        record.set("billid", red.getPkValue());
                        record.set("entryid", redRow.getPkValue());
                        record.set("verifybillid", blue.getPkValue());
                        record.set("verifyentryid", blueRow.getPkValue());
                        record.set("qty", qty);
                        DataStore.save(record);
                        pairs++;
                    }
                }
                DataStore.save(blue);
            }
            if (red != null) {
                DataStore.save(red);
            }
        }
        return pairs;
    }

    /** A copy of the stored bill to work on (saving writes it back), or null. */
    private static DynamicObject load(String entity, Object id) {
        DynamicObject stored = DataStore.find(entity, id);
        return stored == null ? null : DataStore.copy(stored);
    }
}
