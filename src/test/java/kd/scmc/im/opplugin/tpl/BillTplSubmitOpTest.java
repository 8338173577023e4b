/*
 * Submits the other-inbound bills from submit.json. Only bill 1 succeeds, and bill 2 stays in
 * status A. Bill 1 ends with async status B and its book date equal to its business time. Its
 * first row gains logistics bill LB-01 and lot L001. The printed messages also name line type
 * LT-REPAIR.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BillTplSubmitOpTest {

    @Test
    void submitFinishesMatchesAndChecksServiceAttribute() throws Exception {
        DataStore.load(Path.of("src/test/resources/tplsave/submit.json"));

        Map<String, Object> printed = Launcher.run("op", "im_otherinbill", "submit", BillTplSubmitOp.class.getName());

        assertEquals(List.of(1L), printed.get("successPkIds"));
        // The line-type message is found in the printed messages while bill 1 still succeeds.
        assertTrue(printed.get("messages").toString().contains("行类型[LT-REPAIR]"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "im_otherinbill");
        assertEquals("B", bill.getString("asyncstatus"));
        // The dates are compared with equals, so the book date must match the business time
        // exactly, including the time of day.
        assertEquals(bill.getDate("biztime"), bill.getDate("bookdate"));
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals("LB-01", row.getString("logisticsbill"));
        // The lot is a reference, so it is compared by its number rather than its key.
        assertEquals("L001", row.getDynamicObject("lot").getString("number"));
        assertEquals("A", DataStore.find("im_otherinbill", 2L).getString("billstatus"));
    }
}
