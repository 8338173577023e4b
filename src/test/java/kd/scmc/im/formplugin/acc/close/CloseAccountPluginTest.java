/*
 * Tests close and reverse close on im_closeaccount through CloseAccountPlugin. rows always runs
 * the query, selects grid rows 0 and 1, clicks closeaccountbtn and answers Yes, then runs any
 * extra actions. It returns the billentry rows of the printed bill. Each row's result is A, B or
 * C. Afterwards QueryServiceHelper counts the im_closeaccountrecord rows in the store.
 */
package kd.scmc.im.formplugin.acc.close;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class CloseAccountPluginTest {

    /**
     * Reloads before each test, so the close-record count always starts from the fixture's one
     * record.
     */
    @BeforeEach
    void load() throws Exception {
        DataStore.load(Path.of("src/test/resources/screens9/closeacct.json"));
    }

    private static List<?> rows(String... actions) {
        String[] head = {"form", "im_closeaccount", CloseAccountPlugin.class.getName(), "--click", "querybtn",
                "--selrows", "billentry#0,1", "--item", "closeaccountbtn", "--answer", "Yes"};
        // The fixed head comes first, so any extra actions always run after the close.
        String[] args = java.util.stream.Stream.concat(java.util.Arrays.stream(head), java.util.Arrays.stream(actions)).toArray(String[]::new);
        Map<String, Object> printed = Launcher.run(args);
        return (List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry");
    }

    private static Object field(List<?> rows, int row, String key) {
        return ((Map<?, ?>) rows.get(row)).get(key);
    }

    /**
     * Close: warehouse W1 has a submitted purchase in-bill in the range and fails with the bill
     * listed; W2 closes as of its close date and gets a close record.
     */
    @Test
    void closeStopsOnUnauditedBillAndRecordsTheOther() {
        List<?> rows = rows();
        assertEquals("B", String.valueOf(field(rows, 0, "result")));
        assertEquals("{\"im_purinbill存在已提交的单据#im_purinbill\":\"PIN-501\"}", field(rows, 0, "unauditbill_tag"));
        assertEquals("A", String.valueOf(field(rows, 1, "result")));
        assertEquals(field(rows, 1, "closedate"), field(rows, 1, "lastclosedate"));
        // An empty QFilter array matches every record. A count of 2 means the fixture's record
        // plus the one the close added for W2.
        assertEquals(2, QueryServiceHelper.query("im_closeaccountrecord", "id", new kd.bos.orm.query.QFilter[0]).size());
    }

    /** Reverse close deletes W2's new record (its last close date falls back); W1 has none to delete. */
    @Test
    void uncloseDeletesTheLatestRecord() {
        // The close runs first, so the unclose removes the record that close just wrote, and the
        // count drops from 2 back to 1.
        List<?> rows = rows("--selrows", "billentry#0,1", "--item", "uncloseaccountbtn");
        assertEquals("C", String.valueOf(field(rows, 1, "result")));
        assertEquals("2024-01-31", field(rows, 1, "lastclosedate"));
        assertEquals("没有关账记录，不能反关账", field(rows, 0, "failreason"));
        assertEquals(1, QueryServiceHelper.query("im_closeaccountrecord", "id", new kd.bos.orm.query.QFilter[0]).size());
        // W1 never closed, so it has no last close date to fall back to.
        assertNull(field(rows, 0, "lastclosedate"));
    }
}
