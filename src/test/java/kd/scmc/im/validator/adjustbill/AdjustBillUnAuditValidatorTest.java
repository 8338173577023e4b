/*
 * Unaudits the adjustment bills in unaudit_check.json with AdjustBillUnAuditValidator. Only bill 3
 * passes. The two bills tied to a second inspection or to a union-push record are refused with
 * their tips, formatted by the helper in AdjustBillSubmitValidatorTest.
 */
package kd.scmc.im.validator.adjustbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class AdjustBillUnAuditValidatorTest {

    @Test
    void inspectionWithSecondInspectionOrUnionPushBlocksUnaudit() throws Exception {
        DataStore.load(Path.of("src/test/resources/adjust/unaudit_check.json"));

        Map<String, Object> printed = Launcher.run("op", "im_adjustbill", "unaudit", AdjustBillUnAuditValidator.class.getName());

        // INS-001 has the second inspection INS-002; INS-003 has a union-push record; INS-004 has neither
        assertEquals(List.of(3L), printed.get("successPkIds"));
        assertEquals(List.of("ADJ-021 已二次请检不能反审核。", "ADJ-022 已出库不能反审核。"), AdjustBillSubmitValidatorTest.messages(printed));
    }
}
