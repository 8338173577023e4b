/*
 * Submits the purchase inbound fixture and checks the one bill that passes for its invoice
 * business type, invoice supplier, outbound warehouse and reset counters. PIN-S2 is named in the
 * messages and is absent from successPkIds.
 */
package kd.scmc.im.opplugin.inbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class PurInBillSubmitOpTest {

    @Test
    void submitResetsCountersAndFillsSupplierAndInvoiceBiz() throws Exception {
        DataStore.load(Path.of("src/test/resources/purin/submit.json"));

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "submit", PurInBillSubmitOp.class.getName());

        assertEquals(List.of(1L), printed.get("successPkIds"));
        assertTrue(printed.get("messages").toString().contains("PIN-S2"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "im_purinbill");
        // This is the fixed id of the invoice business type that submit fills in.
        assertEquals(1533341968170710016L, bill.getDynamicObject("invoicebiztype").getPkValue());
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals(61L, row.getDynamicObject("invoicesupplier").getPkValue());
        assertEquals(51L, row.getDynamicObject("outwarehouse").getPkValue());
        // remainreturnqty and vmiremainsettleqty both restart at 10.
        assertEquals(0, new BigDecimal(10).compareTo(row.getBigDecimal("remainreturnqty")));
        assertEquals(0, new BigDecimal(10).compareTo(row.getBigDecimal("vmiremainsettleqty")));
        // assertEquals on BigDecimal also compares scale, so these values must be exactly 13.00
        // and 100.00.
        assertEquals(new BigDecimal("13.00"), row.getBigDecimal("curdeductibleamt"));
        assertEquals(new BigDecimal("100.00"), row.getBigDecimal("intercostamt"));
    }
}
