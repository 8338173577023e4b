/*
 * Checks the cost-lock release done by the unaudit of purchase inbound bills, using
 * calrelease.json. When the cost service is deployed, both bills succeed but only lock 51 is
 * removed. When the deployed list is cut to im alone, the unaudit fails with a "not deployed"
 * message, and the bill and its lock stay as loaded.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class CalReleaseLockUnAuditOpTest {

    @Test
    void unauditReleasesTheBillsCostLocks() throws Exception {
        DataStore.load(Path.of("src/test/resources/tplaudit/calrelease.json"));

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "unaudit", CalReleaseLockUnAuditOp.class.getName());

        // Both bills succeed, but lock 52 remains, so a successful unaudit does not remove every
        // lock row.
        assertEquals(List.of(1L, 2L), printed.get("successPkIds"));
        assertNull(DataStore.find("cal_movelock", 51L));
        assertNotNull(DataStore.find("cal_movelock", 52L));
    }

    @Test
    void unreachableCostServiceFailsTheUnaudit() throws Exception {
        String text = Files.readString(Path.of("src/test/resources/tplaudit/calrelease.json"), StandardCharsets.UTF_8);
        // The replace shrinks the deployed list from im and cal to im alone.
        DataStore.loadJson(text.replace("[\"im\", \"cal\"]", "[\"im\"]"));

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "unaudit", CalReleaseLockUnAuditOp.class.getName());

        assertEquals(List.of(), printed.get("successPkIds"));
        assertTrue(printed.get("messages").toString().contains("not deployed"));
        // Bill 1 stays in status C, as loaded, and its lock 51 is still there.
        assertEquals("C", DataStore.find("im_purinbill", 1L).getString("billstatus"));
        assertNotNull(DataStore.find("cal_movelock", 51L));
    }
}
