/*
 * Runs MdcReturnApplyBillCloseOnAddVal on closing return apply bills from returnapplyclose.json. A
 * whole-bill close is blocked while an unaudited production return bill exists. An entry close
 * with the "entryids" option checks only the bills that own those entries.
 */
package kd.scmc.im.opplugin.mdc.applybill.validate;

import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.messages;
import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MdcReturnApplyBillCloseOnAddValTest {

    @Test
    void anUnauditedReturnOrderBlocksTheClose() throws Exception {
        // RA-1 is blocked and bill 2 passes.
        Map<String, Object> printed = run("returnapplyclose.json", "op", "im_mdc_mftreturnapplybill", "close",
                MdcReturnApplyBillCloseOnAddVal.class.getName());

        assertEquals(List.of("RA-1: 存在未审核的生产退料单。"), messages(printed));
        assertEquals(List.of(2L), printed.get("successPkIds"));
    }

    @Test
    void entryCloseChecksOnlyTheBillsOfTheNamedEntries() throws Exception {
        // Naming only entry 21 gives no message, so the bill blocked by a whole close is not
        // checked here.
        Map<String, Object> printed = run("returnapplyclose.json", "op", "im_mdc_mftreturnapplybill", "entryclose",
                MdcReturnApplyBillCloseOnAddVal.class.getName(), "--option", "entryids=21");

        assertEquals(List.of(), messages(printed));
    }
}
