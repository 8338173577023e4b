package kd.scmc.im.consts;

/**
 * 库存单据分录常量 (the entry of inventory bills)
 */
public class InvBillEntryConst {

    /** The key of the inventory bills' material entry. */
    public static final String ENTRY = "billentry";

    /**
     * An entry field as a property path from the bill, such as "billentry.srcbillid", for filters
     * and select fields that query bills.
     */
    public static String getEntryField(String field) {
        // The field name is not checked; a null field gives "billentry.null".
        return ENTRY + "." + field;
    }
}
