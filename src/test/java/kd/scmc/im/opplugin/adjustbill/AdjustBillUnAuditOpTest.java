/*
 * Runs AdjustBillUnAuditOp over the adjust bills in unaudit.json. It then checks the bill status,
 * the balance rows in im_inv_realbalance, and whether a bill is deleted according to its business
 * type.
 */
package kd.scmc.im.opplugin.adjustbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class AdjustBillUnAuditOpTest {

    @Test
    void unauditTakesStockBackAndDeletesBizType210() throws Exception {
        DataStore.load(Path.of("src/test/resources/adjust/unaudit.json"));

        Map<String, Object> printed = Launcher.run("op", "im_adjustbill", "unaudit", AdjustBillUnAuditOp.class.getName());

        // Both bills succeed, and bill 1 returns to status A instead of being removed.
        assertEquals(List.of(1L, 2L), printed.get("successPkIds"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(1L, "im_adjustbill").getString("billstatus"));
        // ADJ-041's 5 go back to the before row's warehouse
        assertEquals(5, BusinessDataServiceHelper.loadSingle(951L, "im_inv_realbalance").getBigDecimal("baseqty").intValue());
        // and leave the after row's warehouse and status
        assertEquals(-5, BusinessDataServiceHelper.loadSingle("im_inv_realbalance", "baseqty",
                new QFilter("warehouse", "=", 302L).toArray()).getBigDecimal("baseqty").intValue());
        // ADJ-042 has business type 210: deleted once unaudited
        assertNull(BusinessDataServiceHelper.loadSingle(2L, "im_adjustbill"));
    }
}
