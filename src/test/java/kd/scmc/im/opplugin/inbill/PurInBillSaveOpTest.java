/*
 * Saves purchase inbound bills built from inline JSON and checks how zero-price rows with a full
 * discount are turned into gift rows. The first test places a bill without an invscheme ahead of
 * one that has it. If the first bill broke the run, bill 2 would be missing from successPkIds.
 */
package kd.scmc.im.opplugin.inbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class PurInBillSaveOpTest {

    @Test
    void billWithoutSchemeDoesNotStopTheNext() {
        // P1 has no invscheme. P2 uses scheme 9, which has both the inbound and outbound update
        // flags set, and its row carries warehouse 5 and a discount amount of 1.
        DataStore.loadJson("{\"im_invscheme\": [{\"id\": 9, \"isinupdate\": true, \"isoutupdate\": true}],"
                + "\"im_purinbill\": ["
                + "{\"id\": 1, \"billno\": \"P1\", \"billentry\": [{\"id\": 11, \"price\": 0, \"discounttype\": \"A\", \"discountrate\": 100}]},"
                + "{\"id\": 2, \"billno\": \"P2\", \"invscheme\": {\"ref\": \"im_invscheme\", \"id\": 9},"
                + " \"billentry\": [{\"id\": 21, \"warehouse\": {\"ref\": \"bd_warehouse\", \"id\": 5}, \"price\": 0,"
                + " \"discounttype\": \"A\", \"discountrate\": 100, \"discountamount\": 1}]}]}");

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "save", PurInBillSaveOp.class.getName());

        assertEquals(List.of(1L, 2L), printed.get("successPkIds"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(2L, "im_purinbill").getDynamicObjectCollection("billentry").get(0);
        // Price 0 with discount type A at rate 100 sets ispresent. discounttype then becomes the
        // string NULL, and discountamount drops from 1 to 0.
        assertTrue(row.getBoolean("ispresent"));
        assertEquals("NULL", row.getString("discounttype"));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("discountamount")));
        // outwarehouse takes the row's warehouse 5.
        assertEquals(5L, row.getDynamicObject("outwarehouse").getPkValue());
    }

    @Test
    void rowWithoutWarehouseStillGetsGiftDiscount() {
        // This is the same gift row but without a warehouse, so there is nothing to copy to the
        // outbound side.
        DataStore.loadJson("{\"im_invscheme\": [{\"id\": 9, \"isinupdate\": true, \"isoutupdate\": true}],"
                + "\"im_purinbill\": [{\"id\": 1, \"billno\": \"P1\", \"invscheme\": {\"ref\": \"im_invscheme\", \"id\": 9},"
                + " \"billentry\": [{\"id\": 11, \"price\": 0, \"discounttype\": \"A\", \"discountrate\": 100}]}]}");

        Launcher.run("op", "im_purinbill", "save", PurInBillSaveOp.class.getName());

        DynamicObject row = BusinessDataServiceHelper.loadSingle(1L, "im_purinbill").getDynamicObjectCollection("billentry").get(0);
        // The gift handling still applies even though the row has no warehouse.
        assertTrue(row.getBoolean("ispresent"));
        assertEquals("NULL", row.getString("discounttype"));
    }
}
