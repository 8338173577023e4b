/*
 * Runs MFTReqProBillValidator through the unaudit operation of im_mdc_mftproorder on
 * reqprounaudit.json, then checks the messages and the ids of bills that passed. Each test loads
 * the same data again through MdcValidatorTestSupport.run.
 */
package kd.scmc.im.opplugin.mdc;

import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.messages;
import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MFTReqProBillValidatorTest {

    @Test
    void manualUnauditOfABackflushBillIsRefused() throws Exception {
        // The "ismanual=true" option marks the unaudit as manual. PRO-1 is then refused as a
        // backflush bill, and only the bill with id 3 passes.
        Map<String, Object> printed = run("reqprounaudit.json", "op", "im_mdc_mftproorder", "unaudit",
                MFTReqProBillValidator.class.getName(), "--option", "ismanual=true");

        assertEquals("PRO-1: 倒冲领料单，不允许手工反审核。", messages(printed).get(0));
        assertEquals(List.of(3L), printed.get("successPkIds"));
    }

    @Test
    void anEntryWithoutComponentLineDoesNotEndTheCheckOfLaterEntries() throws Exception {
        // Without the manual option, PRO-1 gets no message. The only message is PRO-2's negative
        // work in process on row 2, so the check went on past an earlier entry that has no
        // component line.
        Map<String, Object> printed = run("reqprounaudit.json", "op", "im_mdc_mftproorder", "unaudit", MFTReqProBillValidator.class.getName());

        assertEquals(List.of("PRO-2: 第2行分录对应生产组件清单 STK-1第2行分录在制数量为负，不允许反审核。"), messages(printed));
    }
}
