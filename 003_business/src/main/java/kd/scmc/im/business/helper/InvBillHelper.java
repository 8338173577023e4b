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
        // The opening-balance entity counts whatever its isinitbill flag says.
        if ("im_initbill".equals(bill.getDynamicObjectType().getName())) {
            return true;
        }
        return bill.getBoolean("isinitbill");
    }

    /** Bills whose rows take stock out. */
    private static final java.util.Set<String> OUT_BILLS = java.util.Set.of("im_saloutbill", "im_otheroutbill",
            "im_materialreqoutbill", "im_purreturnbill", "im_transoutbill", "im_mdc_mftproorder", "im_mdc_omoutbill");

    /** Bills whose rows take stock in. */
    private static final java.util.Set<String> IN_BILLS = java.util.Set.of("im_purinbill", "im_productinbill",
            "im_otherinbill", "im_saloutreturnbill", "im_transinbill", "im_mdc_mftmanuinbill", "im_mdc_omcmplinbill");

    /** Bills whose rows move stock out of one place and into another. */
    private static final java.util.Set<String> TRANSFER_BILLS = java.util.Set.of("im_transdirbill", "im_locationtransfer");

    /**
     * 是否出库分录: the rows take stock out: an outbound bill's, a transfer's, or an adjustment's
     * rows before (billentry; its afterentity rows are after).
     */
    public static boolean isOutEntry(String billName, String entryName) {
        // An adjustment bill is split by entry: billentry is the before side (out) and afterentity
        // is the after side (in). Any other entry is neither.
        if ("im_adjustbill".equals(billName)) {
            return "billentry".equals(entryName);
        }
        // Transfers are in both checks, so their rows count as both out and in.
        return OUT_BILLS.contains(billName) || TRANSFER_BILLS.contains(billName);
    }

    /** 是否入库分录: the rows take stock in: an inbound bill's, a transfer's, or an adjustment's rows after. */
    public static boolean isInEntry(String billName, String entryName) {
        if ("im_adjustbill".equals(billName)) {
            return "afterentity".equals(entryName);
        }
        return IN_BILLS.contains(billName) || TRANSFER_BILLS.contains(billName);
    }

    /** 配置号F7: the configured codes of the material. */
    public static kd.bos.orm.query.QFilter getConfigureCodeFilter(Object materialMasterId) {
        return new kd.bos.orm.query.QFilter("material", "=", materialMasterId);
    }

    /** 跟踪号F7: the audited, enabled track numbers. */
    public static kd.bos.orm.query.QFilter getTrackNumberFilter() {
        return new kd.bos.orm.query.QFilter("status", "=", "C").and("enable", "=", "1");
    }
}
