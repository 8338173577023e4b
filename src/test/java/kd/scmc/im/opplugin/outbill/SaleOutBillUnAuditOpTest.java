/*
 * Unaudits sales outbound bills with SaleOutBillUnAuditOp. It checks the zeroed counters, the
 * removed receivable verification and delivery records, and the service names recorded under
 * "calls". A signed delivery row of a bill in the batch stops the unaudit. With the context's
 * "ecservice" switch on, the omni-channel delete goes to the eventual service, and the signed
 * record is removed anyway.
 */
package kd.scmc.im.opplugin.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class SaleOutBillUnAuditOpTest {

    /**
     * A JSON fragment ending in a comma, spliced in right after an opening brace or another field.
     * It enables intersystem call setting "KC0002".
     */
    private static final String CHANNEL_ON = "\"sbs_intersystemcallconf\": [{\"id\": 1, \"number\": \"KC0002\", \"enable\": true}],";

    /**
     * Service names of the recorded calls, in call order. A missing "calls" key makes stream throw
     * a NullPointerException.
     */
    private static List<String> services(Map<String, Object> printed) {
        return ((List<?>) printed.get("calls")).stream().map(call -> ((Map<?, ?>) call).get("service").toString()).toList();
    }

    @Test
    void unauditZeroesCountersAndRemovesVerificationAndDeliveries() throws Exception {
        DataStore.load(Path.of("src/test/resources/salout/unaudit.json"));

        // Both bills pass.
        Map<String, Object> printed = Launcher.run("op", "im_saloutbill", "unaudit", SaleOutBillUnAuditOp.class.getName());

        assertEquals(List.of(1L, 2L), printed.get("successPkIds"));
        DynamicObject row = DataStore.find("im_saloutbill", 1L).getDynamicObjectCollection("billentry").get(0);
        // Bill 1's row has returnqty, remainreturnqty and remaincfmqty all at 0. Verify record 901
        // is removed while 902 stays, and delivery 801 is removed.
        assertEquals(0, row.getInt("returnqty"));
        assertEquals(0, row.getInt("remainreturnqty"));
        assertEquals(0, row.getInt("remaincfmqty"));
        assertNull(DataStore.find("ar_verifyrecord", 901L));
        assertNotNull(DataStore.find("ar_verifyrecord", 902L));
        assertNull(DataStore.find("bbc_deliverrecord", 801L));
        // Three calls in this order: receivable auto-verify, then the two delivery services.
        assertEquals(List.of("fi.ar.arautoverify", "drp.bbc.BBCBosExtendService", "occ.ocbsoc.OCBSOCBosExtendService"), services(printed));
    }

    @Test
    void signedDeliveryStopsUnauditNamingTheBillsOfThisBatch() {
        // Delivery D1 has two signed rows: 801 for bill 7, which is not in the batch, and 802 for
        // bill 2 (SO-102).
        DataStore.loadJson("{" + CHANNEL_ON + "\"im_saloutbill\": [{\"id\": 1, \"billno\": \"SO-101\"}, {\"id\": 2, \"billno\": \"SO-102\"}],"
                + "\"bbc_deliverrecord\": [{\"id\": 801, \"deliverno\": \"D1\", \"saloutbillid\": 7, \"signed\": true},"
                + " {\"id\": 802, \"deliverno\": \"D1\", \"saloutbillid\": 2, \"signed\": true}]}");

        Map<String, Object> printed = Launcher.run("op", "im_saloutbill", "unaudit", SaleOutBillUnAuditOp.class.getName());

        assertFalse((Boolean) printed.get("success"));
        Map<?, ?> message = (Map<?, ?>) ((List<?>) printed.get("messages")).get(0);
        // The message names only SO-102 with D1, not bill 7, the operation fails, and record 802
        // stays.
        assertEquals("反审核失败，原因：发货记录已签收[D1][SO-102]", message.get("message"));
        assertNotNull(DataStore.find("bbc_deliverrecord", 802L));
    }

    @Test
    void eventualConsistencySwitchSendsTheOmniChannelDeleteUnchecked() {
        // The context turns "ecservice" on for app "im". Record 811 is signed for bill 1.
        DataStore.loadJson("{\"context\": {\"ecservice\": true, \"apps\": [\"im\"]}," + CHANNEL_ON
                + "\"im_saloutbill\": [{\"id\": 1, \"billno\": \"SO-101\"}],"
                + "\"ocbsoc_deliverrecord\": [{\"id\": 811, \"deliverno\": \"D2\", \"saloutbillid\": 1, \"signed\": true}]}");

        Map<String, Object> printed = Launcher.run("op", "im_saloutbill", "unaudit", SaleOutBillUnAuditOp.class.getName());

        assertEquals(List.of(1L), printed.get("successPkIds"));
        // Bill 1 passes, the omni-channel call goes to the eventual service, and signed record 811
        // is still deleted.
        assertEquals(List.of("drp.bbc.BBCBosExtendService", "occ.ocbsoc.OCBSOCBosExtendEventualServiceImpl"), services(printed));
        assertNull(DataStore.find("ocbsoc_deliverrecord", 811L));
    }
}
