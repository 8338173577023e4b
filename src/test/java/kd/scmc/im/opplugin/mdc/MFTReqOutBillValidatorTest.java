/*
 * Runs the validator on return-order audit through MdcValidatorTestSupport.run and checks the
 * per-bill messages it produces.
 */
package kd.scmc.im.opplugin.mdc;

import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.messages;
import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MFTReqOutBillValidatorTest {

    @Test
    void auditNeedsAWorkOrderAndAReturnWithinTheActualIssue() throws Exception {
        Map<String, Object> printed = run("reqoutaudit.json", "op", "im_mdc_mftreturnorder", "audit", MFTReqOutBillValidator.class.getName());

        // Only return 3 passes. RET-1 has no work order on row 1, and RET-2 is reported for row
        // 1's return quantity of 6.
        assertEquals(List.of(3L), printed.get("successPkIds"));
        assertEquals("RET-1: 第[1]行分录生产工单为空，请检查数据的正确性。", messages(printed).get(0));
        assertEquals(true, messages(printed).get(1).startsWith("RET-2: 第[1]行分录退料数量[6]"));
    }
}
