/*
 * Saves inspection bills and checks that an empty qualified warehouse and location are filled from
 * the outbound ones, while failing bills are reported in messages.
 */
package kd.scmc.im.opplugin.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvInspectBillSaveOpTest {

    @Test
    void emptyQualifiedWarehouseTakesTheOutboundOne() throws Exception {
        DataStore.load(Path.of("src/test/resources/inspect/save.json"));

        Map<String, Object> printed = Launcher.run("op", "im_invinspectbill", "save", InvInspectBillSaveOp.class.getName());

        // INSP-002 fails the inventory-type and material checks, INSP-003 the upstream quantity check
        assertEquals(List.of(1L), printed.get("successPkIds"));
        // There are three messages: two for INSP-002 and one for INSP-003.
        assertEquals(3, ((List<?>) printed.get("messages")).size());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(1L, "im_invinspectbill").getDynamicObjectCollection("billentry").get(0);
        // Row 0 of bill 1 gets qualified warehouse 301 and location 401.
        assertEquals(301L, row.getDynamicObject("qualifiedwarehouse").getPkValue());
        assertEquals(401L, row.getDynamicObject("qualifiedlocation").getPkValue());
    }
}
