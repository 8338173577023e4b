/*
 * Unsubmits purchase inbound bills whose rows already have returned quantities and checks that a
 * row returned beyond its base quantity blocks the unsubmit.
 */
package kd.scmc.im.opplugin.inbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class PurInBillUnSubmitOpTest {

    @Test
    void rowReturnedPastItsBaseQtyStopsTheUnsubmit() throws Exception {
        DataStore.load(Path.of("src/test/resources/purin/unsubmit.json"));

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "unsubmit", PurInBillUnSubmitOp.class.getName());

        // No bill in this fixture is unsubmitted.
        assertEquals(List.of(), printed.get("successPkIds"));
        String message = printed.get("messages").toString();
        // PIN-N1 row 2 is reported with its returnbaseqty of 4.
        assertTrue(message.contains("不允许撤销") && message.contains("PIN-N1第2行：returnbaseqty 4"), message);
        // a red row counts negative; an init bill is not checked
        assertTrue(message.contains("PIN-N3第1行") && !message.contains("单据PIN-N2") && !message.contains("单据PIN-N4"), message);
    }
}
