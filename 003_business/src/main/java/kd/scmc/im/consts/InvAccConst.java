package kd.scmc.im.consts;

/**
 * 库存台账常量: the inventory ledger that counts and balance queries read.
 */
public class InvAccConst {

    /** The ledger of the stock on hand (即时库存余额). */
    private static final String BAL_TB = "im_inv_realbalance";

    /**
     * The entity number of the stock ledger: one row per org, warehouse, location, material and
     * the other stock dimensions, with its quantities.
     */
    public static String getBalTb() {
        // Callers get the entity number, not a table name.
        return BAL_TB;
    }
}
