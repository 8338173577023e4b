/*
 * Each test reloads unaudit.json and runs the template unaudit plug-in under a different entity
 * name. It then reads balances 801 and 802, and for im_ospurinbill the business-group record 601.
 * Every test starts from the same file, so the end values of balance 801 (5, 15 and 9) differ only
 * by the bill type unaudited.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BillTplUnAuditOpTest {

    @Test
    void unauditTakesBalanceBackAndMarksGroupRowDeleted() throws Exception {
        DataStore.load(Path.of("src/test/resources/tplaudit/unaudit.json"));

        Map<String, Object> printed = Launcher.run("op", "im_ospurinbill", "unaudit", BillTplUnAuditOp.class.getName());

        assertEquals(List.of(1L), printed.get("successPkIds"));
        // Unaudit takes balance 801 to 5 for im_ospurinbill.
        assertEquals(0, new BigDecimal(5).compareTo(DataStore.find("im_inv_realbalance", 801L).getBigDecimal("baseqty")));
        DynamicObject record = DataStore.find("im_bgrecord", 601L);
        // Record 601 is kept but set back to not completed.
        assertFalse(record.getBoolean("iscompleted"));
        // The second entry row is marked isdel instead of being removed from the record.
        assertTrue(record.getDynamicObjectCollection("entryentity").get(1).getBoolean("isdel"));
    }

    @Test
    void openingBillTakesItsOpeningBalanceBack() throws Exception {
        DataStore.load(Path.of("src/test/resources/tplaudit/unaudit.json"));

        Launcher.run("op", "im_initbill", "unaudit", BillTplUnAuditOp.class.getName());

        // For the opening bill, balance 802 ends at zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(DataStore.find("im_inv_realbalance", 802L).getBigDecimal("baseqty")));
        // Balance 801 ends at 15 here, against 5 for im_ospurinbill from the same start.
        assertEquals(0, new BigDecimal(15).compareTo(DataStore.find("im_inv_realbalance", 801L).getBigDecimal("baseqty")));
    }

    @Test
    void outSideTakesTheOutWarehouseAndTheBillsOrg() throws Exception {
        DataStore.load(Path.of("src/test/resources/tplaudit/unaudit.json"));

        Launcher.run("op", "im_transdirbill", "unaudit", BillTplUnAuditOp.class.getName());

        // For the direct transfer, balance 801 ends at 9 and balance 802 at 14.
        assertEquals(0, new BigDecimal(9).compareTo(DataStore.find("im_inv_realbalance", 801L).getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal(14).compareTo(DataStore.find("im_inv_realbalance", 802L).getBigDecimal("baseqty")));
    }
}
