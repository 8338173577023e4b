/*
 * Runs MyTaskBackFlush directly for backflush and unbackflush of rows from taskbackflush.json,
 * without Launcher, then reads the entry rows of backflush log 80. run seeds a PageCache under the
 * page id with the counters, takes the first total platform rows and hands the task a copy of log
 * 80. After the task runs, the stored log 80 holds one result row per platform row. clear runs
 * after each test and drops operation registrations.
 */
package kd.scmc.im.opplugin.mdc.backflush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.mvc.cache.PageCache;
import kd.bos.standin.DataStore;
import kd.bos.standin.Operations;

class MyTaskBackFlushTest {

    /** A delete that the pick bill's metadata refuses. */
    public static class RefuseDelete extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity bill : getDataEntities()) {
                addErrorMessage(bill, "locked");
            }
        }
    }

    @AfterEach
    void clear() {
        // Without this, a validator registered by Operations.register in one test would still be
        // registered in the next.
        Operations.clear();
    }

    private static DynamicObjectCollection run(String pageId, String operateKey, String total) throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/taskbackflush.json"));
        // The cache is keyed by pageId, the same id the task gets, so the test can read back
        // "bfexception" and "backflushlog" afterwards.
        PageCache cache = new PageCache(pageId);
        // backflushnum equals total. The other counters start at batch 1, finished 0 and
        // "pagecachebfinvqty" false.
        cache.put(Map.of("backflushnum", total, "batchbfqty", "1", "backflushfinishnum", "0", "pagecachebfinvqty", "false"));
        // total must not exceed the number of platform rows, or subList throws an
        // IndexOutOfBoundsException.
        List<DynamicObject> rows = new ArrayList<>(DataStore.all("im_mdc_bfplatformentry")).subList(0, Integer.parseInt(total));
        // The task gets a copy, yet the result is read from the store, so the task's log rows must
        // be saved back to log 80.
        DynamicObject log = DataStore.copy(DataStore.find("im_mdc_backflushlog", 80L));
        new MyTaskBackFlush(RequestContext.get(), pageId, rows, operateKey, log, new AtomicInteger()).run();
        // No "bfexception" entry means the task recorded no exception. "backflushlog" holds log
        // 80's id as text.
        assertNull(cache.get("bfexception"));
        assertEquals("80", cache.get("backflushlog"));
        return DataStore.find("im_mdc_backflushlog", 80L).getDynamicObjectCollection("entryentity");
    }

    @Test
    void backflushPushesAnAuditedPickBillAndLogsEachRow() throws Exception {
        DynamicObjectCollection log = run("bf", "backflush", "2");

        // The pushed pick bill is taken as the first stored bill whose number is not PRO-1.
        DynamicObject pick = DataStore.all("im_mdc_mftproorder").stream().filter(b -> !"PRO-1".equals(b.getString("billno")))
                .findFirst().get();
        DynamicObject entry = pick.getDynamicObjectCollection("billentry").get(0);
        assertEquals("C", pick.getString("billstatus"));
        assertEquals(1, pick.getDynamicObjectCollection("billentry").size());
        assertEquals(0, entry.getBigDecimal("baseqty").compareTo(new java.math.BigDecimal(6)));
        assertEquals(11L, entry.getLong("srcbillentryid"));
        assertEquals(7001L, entry.getLong("mainbillentryid"));
        assertEquals("im_mdc_mftmanuinbill", entry.getString("srcbillentity"));
        assertNotNull(pick.get("bookdate"));
        // Exactly one of the two platform rows succeeds. The failed one is logged with the message
        // that this backflush quantity is zero.
        assertTrue(log.get(0).getBoolean("success") != log.get(1).getBoolean("success"));
        assertTrue(log.stream().anyMatch(r -> "本次倒冲数量为零,倒冲失败。".equals(r.getString("bfresult"))));
    }

    /** Slip :731: a pick bill whose delete failed was reported as unbackflushed. */
    @Test
    void aPickBillThatCannotBeDeletedIsNotReportedAsUnbackflushed() throws Exception {
        // From here on, every delete of im_mdc_mftproorder fails with "locked".
        Operations.register("im_mdc_mftproorder", "delete", List.of(RefuseDelete.class.getName()));

        DynamicObjectCollection log = run("unbf", "unbackflush", "1");

        // Bill 50 is still there. Its log row is a failure whose result joins the bill number and
        // the delete error as "PRO-1,locked".
        assertNotNull(DataStore.find("im_mdc_mftproorder", 50L));
        assertFalse(log.get(0).getBoolean("success"));
        assertEquals("PRO-1,locked", log.get(0).getString("bfresult"));
    }
}
