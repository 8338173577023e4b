package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 客户: the customer fields the sales screens read.
 */
public class CustomerConst {

    /** The fields of bd_customer a sales bill's defaults come from. */
    public static List<String> getSelectorList() {
        // Returns a new list on each call. Arrays.asList allows set but throws on add or remove.
        return Arrays.asList("id", "number", "name", "bizfunction", "delivercustomerid", "settlementcyid",
                "paymentcustomerid", "invoicecustomerid", "entry_linkman", "entry_address");
    }
}
