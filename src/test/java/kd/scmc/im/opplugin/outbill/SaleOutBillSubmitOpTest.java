/*
 * Submits sales outbound bills with SaleOutBillSubmitOp and reads each bill's first entry back
 * through BusinessDataServiceHelper.loadSingle. The test on submit.json checks rebuilt remaining
 * quantities, settlement and receiving customers, and entrust quantities that appear only on bill
 * 2. The inline test checks that the inbound warehouse stays empty under a scheme that updates
 * only the outbound side and is kept when already set.
 */
package kd.scmc.im.opplugin.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class SaleOutBillSubmitOpTest {

    private static DynamicObject row(long billId) {
        return BusinessDataServiceHelper.loadSingle(billId, "im_saloutbill").getDynamicObjectCollection("billentry").get(0);
    }

    @Test
    void submitRebuildsCountersAndFillsCustomers() throws Exception {
        DataStore.load(Path.of("src/test/resources/salout/submit.json"));

        // Only bills 1 and 2 pass, and SO-003 is named in the messages.
        Map<String, Object> printed = Launcher.run("op", "im_saloutbill", "submit", SaleOutBillSubmitOp.class.getName());

        assertEquals(List.of(1L, 2L), printed.get("successPkIds"));
        assertTrue(printed.get("messages").toString().contains("SO-003"));
        DynamicObject plain = row(1L);
        // Bill 1's row has remainreturnqty and remaincfmqty of 10, customers 501 and 502,
        // inwarehouse 1, and no entrustunverifyqty.
        assertEquals(10, plain.getInt("remainreturnqty"));
        assertEquals(10, plain.getInt("remaincfmqty"));
        assertEquals(501L, plain.getDynamicObject("settlecustomer").getPkValue());
        assertEquals(502L, plain.getDynamicObject("reccustomer").getPkValue());
        assertEquals(1L, plain.getDynamicObject("inwarehouse").getPkValue());
        assertNull(plain.get("entrustunverifyqty"));
        DynamicObject entrust = row(2L);
        // Bill 2's row gets entrust quantities of 7 and base 14.
        assertEquals(7, entrust.getInt("entrustunverifyqty"));
        assertEquals(14, entrust.getInt("entrustunverifybaseqty"));
    }

    @Test
    void inboundWarehouseIsCopiedOnlyWhenEmptyUnderAnInAndOutScheme() {
        // Scheme 9 updates both sides, scheme 8 only the outbound side. Bill 1 uses scheme 8 and
        // has no inwarehouse. Bill 2 uses scheme 9 and already has inwarehouse 3, while its
        // warehouse is 1.
        DataStore.loadJson("{\"im_invscheme\": [{\"id\": 9, \"isinupdate\": true, \"isoutupdate\": true}, {\"id\": 8, \"isoutupdate\": true}],"
                + "\"im_saloutbill\": ["
                + "{\"id\": 1, \"biztype\": {\"ref\": \"bd_biztype\", \"id\": 210}, \"invscheme\": {\"ref\": \"im_invscheme\", \"id\": 8},"
                + " \"billentry\": [{\"warehouse\": {\"ref\": \"bd_warehouse\", \"id\": 1}}]},"
                + "{\"id\": 2, \"biztype\": {\"ref\": \"bd_biztype\", \"id\": 210}, \"invscheme\": {\"ref\": \"im_invscheme\", \"id\": 9},"
                + " \"billentry\": [{\"warehouse\": {\"ref\": \"bd_warehouse\", \"id\": 1}, \"inwarehouse\": {\"ref\": \"bd_warehouse\", \"id\": 3}}]}]}");

        Launcher.run("op", "im_saloutbill", "submit", SaleOutBillSubmitOp.class.getName());

        // Bill 1 stays without an inbound warehouse. Bill 2 keeps 3 instead of taking its
        // warehouse 1.
        assertNull(row(1L).get("inwarehouse"));
        assertEquals(3L, row(2L).getDynamicObject("inwarehouse").getPkValue());
    }
}
