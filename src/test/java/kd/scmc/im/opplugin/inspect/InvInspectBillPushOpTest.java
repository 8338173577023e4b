/*
 * Runs inspection release on the fixture's inspection bills; only bills 2 and 4 pass.
 */
package kd.scmc.im.opplugin.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvInspectBillPushOpTest {

    @Test
    void releaseNeedsAnAuditedBillWithAResult() throws Exception {
        DataStore.load(Path.of("src/test/resources/inspect/push.json"));

        Map<String, Object> printed = Launcher.run("op", "im_invinspectbill", "inspectionrelease", InvInspectBillPushOp.class.getName());

        assertEquals(List.of(2L, 4L), printed.get("successPkIds"));
        String messages = printed.get("messages").toString();
        // INSP-201 is reported together with the bracketed field name, and INSP-203 with the
        // audit-state message.
        assertTrue(messages.contains("INSP-201") && messages.contains("【合格基本数量】"), messages);
        assertTrue(messages.contains("INSP-203") && messages.contains("已审核"), messages);
    }
}
