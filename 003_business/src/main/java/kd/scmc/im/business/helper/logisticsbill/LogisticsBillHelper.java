package kd.scmc.im.business.helper.logisticsbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 物流单据
 */
public class LogisticsBillHelper {

    /**
     * Whether the bill goes with a logistics bill: one of its entry rows is matched to one.
     */
    public static boolean isLogisticsBill(DynamicObject bill) {
        // One row with a non-blank logisticsbill is enough. A bill without rows is never a
        // logistics bill.
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            if (StringUtils.isNotBlank(entry.getString("logisticsbill"))) {
                return true;
            }
        }
        return false;
    }
}
