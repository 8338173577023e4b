/*
 * Drives the adjustment-bill edit plugin through Launcher on the transform data and checks the
 * printed result, a nested map. In that map, bill.billentry holds the before rows, each before
 * row's afterentity holds its after rows, and shown lists the messages. Each test loads the data
 * first, then runs one form with command-line style actions.
 */
package kd.scmc.im.formplugin.adjustbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class AdjustBillEditPluginTest {

    private static final String DATA = "src/test/resources/screens8/transform.json";

    /**
     * Takes the first before row, printed.bill.billentry[0]; both tests read its afterentity list.
     */
    private static Map<?, ?> firstBefore(Map<String, Object> printed) {
        return (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
    }

    /** Unit adjustment: a new after row copies the 24 base pieces, and in boxes of twelve it holds 2. */
    @Test
    void unitAdjustmentRowInBoxesHoldsTwo() throws IOException {
        DataStore.load(Path.of(DATA));

        Map<String, Object> printed = Launcher.run("form", "im_adjustbill", AdjustBillEditPlugin.class.getName(),
                "--pk", "2", "--addrow", "afterentity", "--set", "unit1#0=32");

        // The added after row is index 0 of the afterentity of the first before row.
        Map<?, ?> after = (Map<?, ?>) ((List<?>) firstBefore(printed).get("afterentity")).get(0);
        // compareTo is used because BigDecimal.equals also compares scale, so 2 and 2.00 would
        // differ.
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) after.get("qty1")));
        assertEquals(71L, ((Map<?, ?>) after.get("warehouse1")).get("id"));
    }

    /** Status adjustment allows one after row only: another is refused with a tip. */
    @Test
    void statusAdjustmentRefusesSecondAfterRow() throws IOException {
        DataStore.load(Path.of(DATA));

        Map<String, Object> printed = Launcher.run("form", "im_adjustbill", AdjustBillEditPlugin.class.getName(),
                "--pk", "1", "--do", "newaferentry");

        // The newaferentry action was refused, so the after row count stays at one.
        assertEquals(1, ((List<?>) firstBefore(printed).get("afterentity")).size());
        assertEquals("tip", ((Map<?, ?>) ((List<?>) printed.get("shown")).get(0)).get("kind"));
    }
}
