/*
 * Tests the backflush progress form by loading one JSON data set into DataStore, opening the form
 * through Launcher.run against a parent reference, and reading the result map it returns. The
 * parent reference has the shape form#pk#entry#row indices, as in
 * im_mdc_bfplatform#1#billentry#0,1,2. Each test must load data before calling open, because the
 * form reads its source rows from the store. The assertions then check the progress label, whether
 * the form closed, the bills saved under "changed", and the log id left in the parent's cache,
 * which logRows resolves to the log bill's entry rows.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BackFlushProgressEditTest {

    /**
     * Opens the form with opKey "backflush" and the given parent, waiting on the progress control
     * progressbarap until the run finishes.
     */
    private static Map<String, Object> open(String parent) throws Exception {
        return Launcher.run("form", "im_mdc_bfprogress", BackFlushProgressEdit.class.getName(), "--param", "opKey=\"backflush\"",
                "--parent", parent, "--wait", "BackFlushProgressEdit", "--progress", "progressbarap");
    }

    private static List<DynamicObject> logRows(Map<String, Object> printed) {
        // The log id is read from the parent cache key backflushlog and parsed as a Long, so
        // callers must use this only after a successful run; after a failed run the key is null
        // and toString would throw.
        Object logId = ((Map<?, ?>) printed.get("parentCache")).get("backflushlog");
        return DataStore.find("im_mdc_backflushlog", Long.valueOf(logId.toString())).getDynamicObjectCollection("entryentity");
    }

    /** Three rows at batch size 1: one task each, one audited pick bill each, the log of all three passed to the parent. */
    @Test
    void productionRowsRunOneTaskEachAndTheLogReachesTheParent() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/bfprogress.json"));
        Map<String, Object> printed = open("im_mdc_bfplatform#1#billentry#0,1,2");

        // The label counts processed rows over selected rows: three selected, three processed.
        assertEquals("处理进度：3/3", ((Map<?, ?>) printed.get("controls")).get("lblprogress"));
        // The form closes itself only when every task succeeded.
        assertEquals(true, printed.get("closed"));
        // Each of the three rows produced its own pick bill, all in status C.
        assertEquals(3, DataStore.all("im_mdc_mftproorder").stream().filter(b -> "C".equals(b.getString("billstatus"))).count());
        assertTrue(logRows(printed).stream().allMatch(r -> r.getBoolean("success")));
        assertEquals(3, logRows(printed).size());
        Map<?, ?> changed = (Map<?, ?>) printed.get("changed");
        // Three pick bills were saved, one per row at batch size 1, but only one log bill holds
        // all three results.
        assertEquals(3, ((List<?>) changed.get("im_mdc_mftproorder")).size());
        assertEquals(1, ((List<?>) changed.get("im_mdc_backflushlog")).size());
    }

    /** The outsourcing form: one task over both rows pushes them into one outsourcing pick bill, with a log of its own. */
    @Test
    void outsourcingRowsRunAsOneTaskIntoOnePickBill() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/bfprogress.json"));
        Map<String, Object> printed = open("im_mdc_ombackflushform#2#billentry#0,1");

        // Reading the first pick bill is meaningful only because the next line shows that exactly
        // one exists.
        DynamicObject pick = DataStore.all("im_mdc_omproorder").iterator().next();
        assertEquals(1, DataStore.all("im_mdc_omproorder").size());
        assertEquals("C", pick.getString("billstatus"));
        assertEquals(2, pick.getDynamicObjectCollection("billentry").size());
        assertEquals("im_mdc_ominbill", pick.getDynamicObjectCollection("billentry").get(0).getString("srcbillentity"));
        // The second entry keeps the source entry id 8002 from the fixture, so the row order of
        // the pick bill follows the selected rows.
        assertEquals(8002L, pick.getDynamicObjectCollection("billentry").get(1).getLong("mainbillentryid"));
        assertEquals(2, logRows(printed).size());
        assertEquals("处理进度：2/2", ((Map<?, ?>) printed.get("controls")).get("lblprogress"));
    }

    /** A task that fails leaves its error for the page: the bar shows it, and the form neither closes nor passes a log. */
    @Test
    void aFailedTaskIsShownAndNoLogIsPassed() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/bfprogress.json"));
        // Clearing the transaction type of the first row in the store, before the form opens,
        // makes its task fail.
        DataStore.find("im_mdc_bfplatform", 1L).getDynamicObjectCollection("billentry").get(0).set("transactiontypeid", null);
        Map<String, Object> printed = open("im_mdc_bfplatform#1#billentry#0,1,2");

        Map<?, ?> controls = (Map<?, ?>) printed.get("controls");
        assertEquals("生成过程出现异常，请联系系统管理员查看日志。", controls.get("lblprogress"));
        assertEquals("出现异常 ", ((Map<?, ?>) controls.get("progressbarap")).get("text"));
        // closed is absent rather than false, since the form never closes on failure.
        assertNull(printed.get("closed"));
        assertNull(((Map<?, ?>) printed.get("parentCache")).get("backflushlog"));
    }
}
