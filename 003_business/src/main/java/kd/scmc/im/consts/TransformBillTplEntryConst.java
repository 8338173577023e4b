package kd.scmc.im.consts;

/**
 * 形态转换单据模板分录: the two entries of the two-entry bills (adjust, assembly and disassembly
 * bills): the rows before the change and the rows after it (a sub-entry of each before row).
 */
public class TransformBillTplEntryConst {

    /** 转换前分录 */
    public static final String ENTRY_BEFORE = "billentry";

    /** 转换后分录 */
    public static final String ENTRY_AFTER = "afterentity";

    /** The entry of the bill's rows after the change (after) or before it. */
    public static String getEntryByBillType(String formId, boolean after) {
        // Every two-entry bill uses the same two keys, so only the flag picks the entry.
        return after ? ENTRY_AFTER : ENTRY_BEFORE;
    }
}
