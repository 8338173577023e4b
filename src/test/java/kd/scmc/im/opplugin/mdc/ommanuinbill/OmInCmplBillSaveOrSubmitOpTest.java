/*
 * Saves outsourcing completion inbound bills from omcmplsave.json with OmInCmplBillSaveOrSubmitOp.
 * OMC-2's row 1 has no order. Its row 2 both points at a missing order row and lacks a location in
 * a warehouse that manages locations. Bill 1 passes.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.messages;
import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OmInCmplBillSaveOrSubmitOpTest {

    @Test
    void eachRowNeedsAnExistingOrderRowAndALocationInAWarehouseWithLocations() throws Exception {
        // One row can raise more than one message: OMC-2 row 2 is named twice.
        Map<String, Object> printed = run("omcmplsave.json", "op", "im_mdc_omcmplinbill", "save", OmInCmplBillSaveOrSubmitOp.class.getName());

        assertEquals(List.of("OMC-2: 第[1]行分录委外订单为空，请检查数据的正确性。", "OMC-2: 第[2]行分录委外订单分录不存在。",
                "OMC-2: 第[2]行分录仓库启用了仓位管理，仓位必填。"), messages(printed));
        assertEquals(List.of(1L), printed.get("successPkIds"));
    }
}
