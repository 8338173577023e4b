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
        return BAL_BILL_LIST;
    }
}
