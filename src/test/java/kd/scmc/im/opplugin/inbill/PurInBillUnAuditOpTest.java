/*
 * Unaudits purchase inbound bills and checks the side effects on linked records. The direct
 * sale-out bill and the AP verify record are deleted, and the bill returns to status A. The second
 * test inserts a sale return sourced from sale-out 3 into the same fixture to show that a
 * downstream bill blocks the unaudit.
 */
package kd.scmc.im.opplugin.inbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class PurInBillUnAuditOpTest {

    private static final Path DATA = Path.of("src/test/resources/purin/unaudit.json");

    @Test
    void unauditDeletesDirectSaleOutAndReversesApVerify() throws Exception {
        DataStore.load(DATA);

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "unaudit", PurInBillUnAuditOp.class.getName());

        // successPkIds lists bill 2 before bill 1.
        assertEquals(List.of(2L, 1L), printed.get("successPkIds"));
        assertNull(BusinessDataServiceHelper.loadSingle(3L, "im_saloutbill"));
        assertNull(BusinessDataServiceHelper.loadSingle(41L, "ap_verifyrecord"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(1L, "im_purinbill").getString("billstatus"));
        // remainreturnqty is back to zero after the unaudit.
        assertEquals(0, BigDecimal.ZERO.compareTo(BusinessDataServiceHelper.loadSingle(1L, "im_purinbill")
                .getDynamicObjectCollection("billentry").get(0).getBigDecimal("remainreturnqty")));
    }

    @Test
    void saleOutWithDownstreamBillBlocksUnaudit() throws Exception {
        // The im_salreturnbill table is inserted just before the ap_verifyrecord key, so this
        // relies on that key appearing in the fixture text.
        DataStore.loadJson(Files.readString(DATA).replace("\"ap_verifyrecord\"",
                "\"im_salreturnbill\": [{\"id\": 5, \"billentry\": [{\"srcbillentity\": \"im_saloutbill\", \"srcbillid\": 3}]}],"
                        + " \"ap_verifyrecord\""));

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "unaudit", PurInBillUnAuditOp.class.getName());

        assertFalse((Boolean) printed.get("success"));
        assertTrue(printed.get("messages").toString().contains("存在下游单据"));
        // Sale-out 3 survives because the downstream return stopped the unaudit.
        assertNotNull(BusinessDataServiceHelper.loadSingle(3L, "im_saloutbill"));
    }
}
