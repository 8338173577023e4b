/*
 * Builds an inbound bill as a plain map, passes it to backFlushbatch and checks the message
 * returned for each bill id. The first test then finds the new audited pick bill among
 * im_mdc_mftproorder records. The second test pre-fills bill 50's first entry so that nothing is
 * left to push.
 */
package kd.scmc.im.common.mdc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

class AutoBackFlushUtilsTest {

    /**
     * billentry maps entry id 11 to a single entry: seq 1, order 900, order entry 901 and base qty
     * 5. The header names the order, stock and target entities that the backflush reads and
     * writes.
     */
    private static Map<String, Object> inBill(String operation) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("seq", 1);
        entry.put("orderid", 900L);
        entry.put("orderentryid", 901L);
        entry.put("baseqty", new BigDecimal(5));
        Map<String, Object> bill = new HashMap<>();
        bill.put("id", 1L);
        bill.put("billno", "MIN-1");
        bill.put("billentity", "im_mdc_mftmanuinbill");
        bill.put("operationkey", operation);
        bill.put("ordername", "pom_mftorder");
        bill.put("stockname", "pom_mftstock");
        bill.put("targetname", "im_mdc_mftproorder");
        bill.put("botpid", "1");
        bill.put("billentry", Map.of(11L, entry));
        return bill;
    }

    @Test
    void backflushPushesTheDueComponentIntoAnAuditedPickBill() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/taskbackflush.json"));

        // The message is keyed by bill id 1 and starts with its billno, MIN-1, followed by the
        // entry's seq 1.
        assertEquals(Map.of(1L, "MIN-1:第[1]行分录倒冲成功。"), AutoBackFlushUtils.backFlushbatch(List.of(inBill("backflush"))));

        // The pick bill is taken as the first record with billstatus C that is not PRO-1.
        DynamicObject pick = DataStore.all("im_mdc_mftproorder").stream().filter(b -> "C".equals(b.getString("billstatus"))
                && !"PRO-1".equals(b.getString("billno"))).findFirst().get();
        DynamicObject row = pick.getDynamicObjectCollection("billentry").get(0);
        // 5 of 10 finished takes 5 * 20 / 10 of component 7001; 7002 is not backflushed.
        assertEquals(1, pick.getDynamicObjectCollection("billentry").size());
        assertEquals(0, new BigDecimal(10).compareTo(row.getBigDecimal("baseqty")));
        assertEquals(7001L, row.getLong("mainbillentryid"));
        // srcbillentryid carries the inbound entry id 11 as text.
        assertEquals("11", row.getString("srcbillentryid"));
    }

    @Test
    void aComponentAlreadyBackflushedForTheEntryIsNotPushedAgain() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/taskbackflush.json"));
        // With bill 50's first entry already at 10, the 10 that is due is already covered.
        DataStore.find("im_mdc_mftproorder", 50L).getDynamicObjectCollection("billentry").get(0).set("baseqty", new BigDecimal(10));

        assertEquals(Map.of(1L, "MIN-1:第[1]行分录没有需要倒冲的数据。"), AutoBackFlushUtils.backFlushbatch(List.of(inBill("backflush"))));
    }
}
