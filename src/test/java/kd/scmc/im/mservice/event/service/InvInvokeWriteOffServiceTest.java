/*
 * Drives InvInvokeCalService.handle for purchase-in bills and reads two outputs: the outbound
 * calls that Launcher records under calls, and the bills left in DataStore. Each test reloads
 * writeoff.json, so a switch turned off or a parameter row inserted in one case does not leak into
 * the next.
 */
package kd.scmc.im.mservice.event.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvInvokeWriteOffServiceTest {

    private static final String CAL = InvInvokeCalService.class.getName();

    /** A non-collaborative blue bill is not filtered, even when the purchase check reports it reconciled. */
    @Test
    void redReturnIsVerifiedAgainstItsBlueBill() throws Exception {
        DataStore.load(Path.of("src/test/resources/services/writeoff.json"));

        Map<String, Object> printed = Launcher.run("call", CAL, "handle", "[2002]", "\"audit\"", "\"im_purinbill\"");

        List<?> calls = (List<?>) printed.get("calls");
        // Only the last recorded call is checked, so earlier entries in the list are not
        // constrained. Blue bill 2001 must then keep 6 unverified on its first row.
        assertEquals("fi.ap.purself", ((Map<?, ?>) calls.get(calls.size() - 1)).get("service"));
        assertEquals(6, DataStore.find("im_purinbill", 2001L).getDynamicObjectCollection("billentry").get(0).getInt("unverifyqty"));
    }

    /**
     * Two gates are checked separately: inter-system call config 1 disabled, and a t_im_invdbparam
     * row setting iswriteoffplan to 1 for org 100. Either one alone leaves the printed map with no
     * calls key.
     */
    @Test
    void nothingIsCalledWhenTheSwitchIsOffOrTheOrgUsesWriteOffPlans() throws Exception {
        DataStore.load(Path.of("src/test/resources/services/writeoff.json"));
        DataStore.find("sbs_intersystemcallconf", 1L).set("enable", false);
        assertTrue(!Launcher.run("call", CAL, "handle", "[2002]", "\"audit\"", "\"im_purinbill\"").containsKey("calls"));

        DataStore.load(Path.of("src/test/resources/services/writeoff.json"));
        kd.bos.db.DB.execute(null, "insert into t_im_invdbparam (fid, forgid, fkey, fvalue) values (1, 100, 'iswriteoffplan', '1')");
        assertTrue(!Launcher.run("call", CAL, "handle", "[2002]", "\"audit\"", "\"im_purinbill\"").containsKey("calls"));
    }

    /** The purchase-in audit fires its event, which the data file subscribes the write-off to. */
    @Test
    void auditReachesTheWriteOffThroughItsEvent() throws Exception {
        DataStore.load(Path.of("src/test/resources/services/writeoff.json"));

        Launcher.run("op", "im_purinbill", "audit", "kd.scmc.im.opplugin.tpl.BillTplAuditOp");

        assertEquals(1, DataStore.all("ap_verifyrecord").size());
    }
}
