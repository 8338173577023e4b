/*
 * Submits return apply bills from returnapply.json with MdcReturnApplyBillValidator. RA-1 is
 * refused for a zero requested quantity on row 1. Bill 2, whose component lists are looked up in
 * their own entities, passes.
 */
package kd.scmc.im.opplugin.mdc.val;

import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.messages;
import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MdcReturnApplyBillValidatorTest {

    @Test
    void aZeroRequestedQuantityIsRefusedAndEachComponentListIsFoundInItsOwnEntity() throws Exception {
        Map<String, Object> printed = run("returnapply.json", "op", "im_mdc_mftreturnapplybill", "submit", MdcReturnApplyBillValidator.class.getName());

        // The bill number appears twice: once as the prefix added by messages and once inside the
        // validator's own text.
        assertEquals(List.of("RA-1: RA-1：请填写“物料明细”第1行“申请数量”。"), messages(printed));
        assertEquals(List.of(2L), printed.get("successPkIds"));
    }
}
