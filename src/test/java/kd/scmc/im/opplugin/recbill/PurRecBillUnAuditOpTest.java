/*
 * Checks that the unaudit plug-in of purchase receipt bills refuses bill REC-U2 from
 * recunaudit.json. The run must report failure, list no succeeded keys and give the base-quantity
 * validation message for row 1 as its first message.
 */
package kd.scmc.im.opplugin.recbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class PurRecBillUnAuditOpTest {

    @Test
    void overWrittenBackReceiptStopsTheUnaudit() throws Exception {
        DataStore.load(Path.of("src/test/resources/purin/recunaudit.json"));

        Map<String, Object> printed = Launcher.run("op", "im_purreceivebill", "unaudit", PurRecBillUnAuditOp.class.getName());

        assertFalse((Boolean) printed.get("success"));
        // An empty list, not null, is expected when every bill is refused.
        assertEquals(List.of(), printed.get("successPkIds"));
        // The messages arrive as a list of maps, and only the "message" entry of the first map is
        // compared.
        String message = ((Map<?, ?>) ((List<?>) printed.get("messages")).get(0)).get("message").toString();
        // The text names both written-back quantities, 4 and 10, against a base quantity of 10, so
        // a change to either figure in the resource file changes the expected text.
        assertEquals("基本数量校验不通过，不允许反审核：单据REC-U2第1行：joinpricebaseqty 4 与 remainjoinpricebaseqty 10 超出基本数量 10。", message);
    }
}
