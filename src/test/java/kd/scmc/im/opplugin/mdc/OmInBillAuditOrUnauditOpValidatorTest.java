/*
 * Unaudits outsourcing completion inbound bills from omcmplunaudit.json with
 * OmInBillAuditOrUnauditOpValidator. The refused bill names all of its backflushed rows in one
 * message, while the other bill passes and ends in status "A".
 */
package kd.scmc.im.opplugin.mdc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class OmInBillAuditOrUnauditOpValidatorTest {

    @Test
    void unauditListsEveryBackflushedRowOfTheBill() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/omcmplunaudit.json"));

        // Only bill 2 passes. The first message lists rows 1 and 2 together instead of raising one
        // message per row.
        Map<String, Object> printed = Launcher.run("op", "im_mdc_omcmplinbill", "unaudit", OmInBillAuditOrUnauditOpValidator.class.getName());

        assertEquals(List.of(2L), printed.get("successPkIds"));
        assertEquals("第[1, 2]行分录已经倒冲，操作失败。", ((Map<?, ?>) ((List<?>) printed.get("messages")).get(0)).get("message"));
        assertEquals("A", DataStore.find("im_mdc_omcmplinbill", 2L).getString("billstatus"));
    }
}
