/*
 * Stand-in for the host platform's bill-type helper: an entity's default bill type is its
 * bos_billtype row (billformid = the entity), the one marked isdefault first.
 */
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class BillTypeApHelper {

    public static Long getDefaultBillTypeId(String formId) {
        DynamicObject billType = getDefaultBillType(formId);
        return billType == null ? null : (Long) billType.getPkValue();
    }

    /** The stored default bill type of the entity, or null. */
    static DynamicObject getDefaultBillType(String formId) {
        DynamicObject billType = null;
        for (DynamicObject candidate : DataStore.select("bos_billtype", new QFilter("billformid", "=", formId).toArray())) {
            if (billType == null || candidate.getBoolean("isdefault") && !billType.getBoolean("isdefault")) {
                billType = candidate;
            }
        }
        return billType;
    }
}
