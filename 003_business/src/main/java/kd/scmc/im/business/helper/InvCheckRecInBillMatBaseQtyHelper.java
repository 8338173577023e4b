package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 收货/入库单物料基本数量校验: after an operation on purchase receipts and purchase-in bills, each
 * row's done and remaining base quantities (returned, priced, verified, invoiced, VMI-settled) must
 * stay within the row's base quantity, in its direction (a red row's are negative). Init bills are
 * not checked.
 */
public class InvCheckRecInBillMatBaseQtyHelper {

    /** {done, remaining} base quantities of a row. */
    private static final String[][] BASE_QTY_PAIRS = {
            {"returnbaseqty", "remainreturnbaseqty"},
            {"joinpricebaseqty", "remainjoinpricebaseqty"},
            {"verifybaseqty", "unverifybaseqty"},
            {"invbaseqty", "remaininvbaseqty"},
            {"vmisettlebaseqty", "vmiremainsettlebaseqty"}};

    private static final Map<String, String> OP_NAMES = Map.of("submit", "提交", "unsubmit", "撤销",
            "audit", "审核", "unaudit", "反审核");

    /**
     * Rejects the operation, naming every row whose base quantities run past its base quantity.
     *
     * @param bills the bills after the operation's changes
     * @param opKey the operation, named in the message
     */
    public static void checkBaseQtyList(DynamicObject[] bills, String opKey) {
        List<String> errors = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Opening-balance bills are never checked.
            if (bill.getBoolean("isinitbill")) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                BigDecimal baseQty = entry.getBigDecimal("baseqty");
                // On a red row, the pairs are negated so the check runs on positive numbers
                // against the absolute base quantity.
                boolean red = baseQty.signum() < 0;
                for (String[] pair : BASE_QTY_PAIRS) {
                    BigDecimal done = entry.getBigDecimal(pair[0]);
                    BigDecimal remain = entry.getBigDecimal(pair[1]);
                    if (red) {
                        done = done.negate();
                        remain = remain.negate();
                    }
                    // Example: baseqty -10, returnbaseqty -4, remainreturnbaseqty -6 become 4 and
                    // 6, and 10 does not exceed 10, so the row passes. A remaining of -7 gives 11
                    // and fails. A value with the opposite sign to the row also fails.
                    if (done.signum() < 0 || remain.signum() < 0 || done.add(remain).compareTo(baseQty.abs()) > 0) {
                        // The message shows the stored signed values, not the negated ones.
                        errors.add(String.format(ResManager.loadKDString("单据%1$s第%2$s行：%3$s %4$s 与 %5$s %6$s 超出基本数量 %7$s。",
                                "InvCheckRecInBillMatBaseQtyHelper_0", "scmc-im-business"), bill.getString("billno"), entry.getInt("seq"),
                                pair[0], entry.getBigDecimal(pair[0]).toPlainString(), pair[1], entry.getBigDecimal(pair[1]).toPlainString(),
                                baseQty.toPlainString()));
                    }
                }
            }
        }
        // All bills are checked first, so a single exception names every failing row.
        if (!errors.isEmpty()) {
            // An opKey outside OP_NAMES appears as it is.
            throw new KDBizException(String.format(ResManager.loadKDString("基本数量校验不通过，不允许%s：", "InvCheckRecInBillMatBaseQtyHelper_1",
                    "scmc-im-business"), OP_NAMES.getOrDefault(opKey, opKey)) + String.join(" ", errors));
        }
    }
}
