/*
 * Runs the inventory bill report panel through Launcher over invbill.json and checks what it
 * prints: whether the query ran, which columns are hidden, and the tip or bill link it shows.
 * Every call to run reloads the JSON before launching, so each run starts from the stored data and
 * not from an earlier run's changes.
 */
package kd.scmc.im.report.invbillreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BaseInvBillRptPluginTest {

    private static Map<String, Object> run(String... more) throws Exception {
        DataStore.load(Path.of("src/test/resources/reports/invbill.json"));
        // The fixed arguments name the form, the plugin class and six columns. Each test's own
        // options are appended after them, so a test's --set, --rows or --link acts on this base.
        String[] base = {"report", "im_invbillreport", BaseInvBillRptPlugin.class.getName(), "--columns", "unit,inqty,baseunit,inbaseqty,outqty,billno"};
        return Launcher.run(Stream.concat(Stream.of(base), Stream.of(more)).toArray(String[]::new));
    }

    @SuppressWarnings("unchecked")
    private static String shown(Map<String, Object> printed) {
        // Reads only the first shown entry's text. A run that shows nothing makes get(0) throw
        // here, before the test's own assertion.
        return String.valueOf(((List<Map<String, Object>>) printed.get("shown")).get(0).get("text"));
    }

    /** Stock unit shown hides the base-unit columns; the billno link of a direct transfer finds it by outorg. */
    @Test
    void queryHidesColumnsAndLinkOpensBill() throws Exception {
        // The three flags show quantities in the stock unit and include in-direction rows. The
        // rows come from im_invbillrptrow, and billno#1 follows the billno link on the row at
        // index 1.
        Map<String, Object> printed = run("--set", "displayqty=true", "--set", "invunit=true", "--set", "displayin=true", "--rows", "im_invbillrptrow", "--link", "billno#1");
        assertEquals(true, printed.get("queried"));
        assertEquals(List.of("baseunit", "inbaseqty", "outqty"), printed.get("hidden"));
        // The shown text is also passed as the failure message, so a mismatch prints what was
        // actually shown.
        assertTrue(shown(printed).contains("im_transdirbill"), shown(printed));
    }

    /** An inverted date range and a cleared org each stop the query with their tip. */
    @Test
    void filterChecks() throws Exception {
        Map<String, Object> inverted = run("--set", "startdate=2024-02-01", "--set", "enddate=2024-01-01");
        assertEquals(false, inverted.get("queried"));
        assertEquals("开始日期不能大于结束日期", shown(inverted));
        // This is a separate run, so the inverted dates above do not carry over; only the org is
        // cleared here.
        Map<String, Object> noOrg = run("--set", "orghead=null");
        assertEquals("库存组织必须要有值", shown(noOrg));
    }
}
