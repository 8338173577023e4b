package kd.scmc.im.consts;

import java.util.Set;

/**
 * 库存余额常量 (which bills update the inventory balance)
 */
public class InvBalanceConst {

    /** Bills whose audit moves stock; receiving, inspection and count bills do not, the opening bill has its own path. */
    private static final Set<String> BAL_BILL_LIST = Set.of("im_purinbill", "im_saloutbill", "im_otherinbill",
            "im_otheroutbill", "im_productinbill", "im_materialreqoutbill", "im_ospurinbill", "im_osmaterialreqoutbill",
            "im_transdirbill", "im_transoutbill", "im_transinbill", "im_locationtransfer", "im_adjustbill",
            "im_assembbill", "im_disassemblebill", "im_mdc_mftproorder", "im_mdc_mftfeedorder",
            "im_mdc_mftreturnorder", "im_mdc_mftmanuinbill", "im_mdc_mftreturnbill", "im_mdc_omcmplinbill",
            "im_mdc_omfeedbill", "im_mdc_omoutbill", "im_mdc_omreturnbill");

    /**
     * The entity numbers of the bills whose audit and unaudit update the inventory balance.
     */
    public static Set<String> getBalBillList() {
        // The same immutable set is shared by all callers. Set.of throws NullPointerException on
        // contains(null).
        return BAL_BILL_LIST;
    }

    /**
     * The bill type number of each manufacturing bill (im_mdc_*) of the balance list that has a
     * bill type row (bos_billtype, billformid = the bill); such bills are told apart by it.
     */
    public static java.util.Map<String, String> getMdcBillTypeMap() {
        // Left empty when no bill type row matches.
        java.util.Map<String, String> map = new java.util.HashMap<>();
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("billformid", "in",
                BAL_BILL_LIST.stream().filter(bill -> bill.startsWith("im_mdc_")).toList());
        for (kd.bos.dataentity.entity.DynamicObject type : kd.bos.servicehelper.QueryServiceHelper.query("bos_billtype",
                "billformid,number", filter.toArray())) {
            // putIfAbsent keeps the first type returned per bill. With several types for one bill,
            // the kept number depends on query order.
            map.putIfAbsent(type.getString("billformid"), type.getString("number"));
        }
        return map;
    }

    /** Each balance bill's header table: "t_" and the entity number (im_purinbill: t_im_purinbill). */
    public static java.util.Map<String, String> getIMBillTableMap() {
        // A TreeMap gives entity-name order, since the iteration order of Set.of is unspecified.
        java.util.Map<String, String> map = new java.util.TreeMap<>();
        BAL_BILL_LIST.forEach(bill -> map.put(bill, "t_" + bill));
        return map;
    }
}
