package kd.scmc.im.consts;

import java.util.List;

/**
 * 库存单据常量 (fields of inventory bills)
 */
public class InvBillConst {

    /** Bill and row fields that the inventory balance reads: org, scheme, quantity and each dimension of both sides. */
    private static final List<String> SELECTOR_LIST_FOR_ACC = List.of("org", "outorg", "billno", "biztime", "invscheme",
            "billentry.seq", "material", "auxpty", "lotnumber", "project", "baseunit", "baseqty", "warehouse", "location",
            "ownertype", "owner", "keepertype", "keeper", "invstatus", "invtype", "outwarehouse", "outlocation",
            "outownertype", "outowner", "outkeepertype", "outkeeper", "outinvstatus", "outinvtype");

    /**
     * The field keys an operation loads so that the inventory balance can be updated from its bills.
     */
    public static List<String> getSelectorListForAcc() {
        // An immutable list shared by every caller. billentry.seq is given as an entry path, and
        // the out fields hold the other side of each row.
        return SELECTOR_LIST_FOR_ACC;
    }
}
