package kd.scmc.im.formplugin.acc.close;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class ClosingAccountPluginTest {

    /**
     * Rows 0 and 1 at one row per task: the first tick dispatches two close tasks, the second
     * finds both ended (2 of 2 rows, held at 99), the third returns their merged row results to
     * the parent and closes the form.
     */
    @Test
    void ticksDispatchPollAndReturnMergedResults() throws Exception {
        DataStore.load(Path.of("src/test/resources/screens9/closingacct.json"));
        // Three --progress ticks, one each for dispatch, poll and return. No row has a date equal
        // to its last date.
        Map<String, Object> printed = Launcher.run("form", "im_account_closing", ClosingAccountPlugin.class.getName(),
                "--param", "itemKey=\"asynccloseaccountbtn\"", "--param", "selectRows=[0,1]", "--param", "totalRows=2",
                "--param", "requestId=\"r1\"", "--param", "dateEqualLastDateRows=[]", "--param", "pks=[301,302]",
                "--param", "checkMap={\"checkboxsave\":true,\"checkboxsubmit\":true}",
                "--progress", "progressbarap", "--progress", "progressbarap",
                "--progress", "progressbarap");
        Map<?, ?> controls = (Map<?, ?>) printed.get("controls");
        // The completed-row count is shown as a string.
        assertEquals("2", controls.get("complete"));
        Map<?, ?> rows = (Map<?, ?>) ((Map<?, ?>) printed.get("returned")).get("returndata");
        assertEquals("B", ((Map<?, ?>) rows.get("0")).get("result"));
        assertEquals("A", ((Map<?, ?>) rows.get("1")).get("result"));
        // The bar ends stopped at 100 even though the tasks report 99.
        assertEquals(Map.of("running", false, "percent", 100), controls.get("progressbarap"));
        assertEquals(true, printed.get("closed"));
    }
}
