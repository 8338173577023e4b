/*
 * Checks TransInAuditTransOverService.handle. Auditing a transfer-in bill sets transinover on its
 * transfer order. Unauditing clears the flag unless another audited in-bill of the same order
 * remains.
 */
package kd.scmc.im.mservice.event.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class TransInAuditTransOverServiceTest {

    private static final String SERVICE = TransInAuditTransOverService.class.getName();

    /**
     * The audit of bill 1001 must set the flag on order 801. The later unaudit of bill 1003 acts
     * on order 802 from the same data file.
     */
    @Test
    void auditFinishesTheOrderAndUnauditReopensIt() throws Exception {
        DataStore.load(Path.of("src/test/resources/services/transover.json"));

        Launcher.run("call", SERVICE, "handle", "[1001]", "\"audit\"", "\"im_transinbill\"");
        assertTrue(DataStore.find("im_transorder", 801L).getBoolean("transinover"));

        // TO-002 is finished by nothing still audited once TI-003 (not over) is unaudited.
        Launcher.run("call", SERVICE, "handle", "[1003]", "\"unaudit\"", "\"im_transinbill\"");
        assertFalse(DataStore.find("im_transorder", 802L).getBoolean("transinover"));
    }

    @Test
    void anotherAuditedBillKeepsTheOrderFinished() throws Exception {
        DataStore.load(Path.of("src/test/resources/services/transover.json"));
        // Status C marks bill 1002 as audited in memory before the unaudit of bill 1003 runs, so
        // order 802 still has an audited bill.
        DataStore.find("im_transinbill", 1002L).set("billstatus", "C");

        Launcher.run("call", SERVICE, "handle", "[1003]", "\"unaudit\"", "\"im_transinbill\"");
        assertTrue(DataStore.find("im_transorder", 802L).getBoolean("transinover"));
    }
}
