/*
 * Audits manufacturing inbound bill MIN-1 from completepick.json with CompletePickValidator. It is
 * refused because component C-302 was issued 5 of the 10 due for product P-301.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.messages;
import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CompletePickValidatorTest {

    @Test
    void anUnderIssuedComponentBlocksTheAuditUnderControlB() throws Exception {
        // No bill passes. The message gives the cumulative inbound base quantity 10.00, the
        // quantity due 10.00 and the actual 5.00, all with two decimals.
        Map<String, Object> printed = run("completepick.json", "op", "im_mdc_mftmanuinbill", "audit", CompletePickValidator.class.getName());

        assertEquals(List.of(), printed.get("successPkIds"));
        assertEquals(List.of("MIN-1: 存在未完全领料的物料：入库产品编码[P-301] 产品名称[Product] 累计入库基本数量[10.00]，"
                + "物料编码[C-302] 物料名称[Component]应领用[10.00]，实际领用[5.00]"), messages(printed));
    }
}
