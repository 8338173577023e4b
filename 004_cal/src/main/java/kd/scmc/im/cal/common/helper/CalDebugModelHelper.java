/*
 * Reports debug mode as on when a cal_dbparam record exists with key cal_debug_model and value
 * "true".
 */
package kd.scmc.im.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CalDebugModelHelper {
    public static boolean isDebugModel() {
        // A missing record or any other stored value gives false.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("cal_dbparam", new QFilter("key", "=", "cal_debug_model").and("value", "=", "true").toArray());
        return dynamicObject != null;
    }
}
