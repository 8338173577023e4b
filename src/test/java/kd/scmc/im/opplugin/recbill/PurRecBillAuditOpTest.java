/*
 * Checks the audit plug-in of purchase receipt bills against stored records. Each test loads
 * records into DataStore and runs PurRecBillAuditOp for the audit operation through Launcher. It
 * then reloads bill 1 and reads its entry rows. The first test reads its records from a resource
 * file. The second builds them inline, with the KC0003 inter-system call configuration enabled and
 * one inspection configuration for material 71 at org 100. The tests check the acceptance status
 * and the inspection flags of each row. The second test also checks that the printed call log
 * mentions needInspect.
 */
package kd.scmc.im.opplugin.recbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class PurRecBillAuditOpTest {

    @Test
    void auditTakesInspectionFromTheMaterial() throws Exception {
        // The path is relative, so it resolves against the working directory and the test must run
        // from the project root.
        DataStore.load(Path.of("src/test/resources/purin/recaudit.json"));

        Launcher.run("op", "im_purreceivebill", "audit", PurRecBillAuditOp.class.getName());

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "im_purreceivebill");
        assertEquals("0", bill.getString("acceptancestatus"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        assertTrue(rows.get(0).getBoolean("isinspect"));
        // The second row must come out with both inspection and emergency release off, so a fault
        // in either flag shows here.
        assertFalse(rows.get(1).getBoolean("isinspect"));
        assertFalse(rows.get(1).getBoolean("emrelease"));
    }

    @Test
    void withKc0003TheQualityAppDecides() {
        // Row 11 matches the inspection configuration on material 71 and org 100 and has no
        // isinspect value. Row 12 uses org 200 and is loaded with isinspect true. The assertions
        // below expect true and false, so the loaded flag of row 12 is overwritten, not kept.
        DataStore.loadJson("{\"sbs_intersystemcallconf\": [{\"id\": 91, \"number\": \"KC0003\", \"enable\": true}],"
                + "\"qc_inspectcfg\": [{\"id\": 5, \"material\": {\"ref\": \"bd_material\", \"id\": 71}, \"inspectorg\": {\"ref\": \"bos_org\", \"id\": 100}}],"
                + "\"im_purreceivebill\": [{\"id\": 1, \"billno\": \"R1\", \"billentry\": ["
                + "{\"id\": 11, \"material\": {\"ref\": \"bd_material\", \"id\": 71}, \"insporg\": {\"ref\": \"bos_org\", \"id\": 100}},"
                + "{\"id\": 12, \"material\": {\"ref\": \"bd_material\", \"id\": 71}, \"insporg\": {\"ref\": \"bos_org\", \"id\": 200}, \"isinspect\": true}]}]}");

        Map<String, Object> printed = Launcher.run("op", "im_purreceivebill", "audit", PurRecBillAuditOp.class.getName());

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(1L, "im_purreceivebill").getDynamicObjectCollection("billentry");
        assertTrue(rows.get(0).getBoolean("isinspect"));
        assertFalse(rows.get(1).getBoolean("isinspect"));
        // Only the printed text of the call log is searched, so any recorded call naming
        // needInspect passes.
        assertTrue(printed.get("calls").toString().contains("needInspect"));
    }
}
