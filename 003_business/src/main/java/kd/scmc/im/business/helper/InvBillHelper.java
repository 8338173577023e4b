package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库存单据通用判断: what kind of inventory bill a bill is.
 */
public class InvBillHelper {

    /**
     * 是否虚单: a virtual bill (isvirtualbill) only records a business flow and moves no stock.
     */
    public static boolean isVirtualBill(DynamicObject bill) {
        return bill.getBoolean("isvirtualbill");
    }

    /**
     * 是否期初单据: an opening-balance bill, the opening-balance entity or a bill flagged isinitbill.
     */
    public static boolean isInitBill(DynamicObject bill) {
        if ("im_initbill".equals(bill.getDynamicObjectType().getName())) {
            return true;
        }
        return bill.getBoolean("isinitbill");
    }
}
