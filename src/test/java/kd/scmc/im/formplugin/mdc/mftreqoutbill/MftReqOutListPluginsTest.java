/*
 * Tests the requisition-out list plugins by opening the list of im_materialreqoutbill under each
 * plugin and reading back the rows it shows and the option variables of the operation it ran. The
 * same entity is used for the feed, return and production lists, so the differing bill numbers
 * come from each plugin's own filter. Operations are run on a selected row with --select and --do,
 * and option reads the first shown entry to get their options.
 */
package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** The requisition-out lists: each shows only its bill type, and sets the options of its operations. */
class MftReqOutListPluginsTest {

    /**
     * One fixture holds one bill of each type: feed, return and production.
     */
    private static final String DATA = "src/test/resources/screens12/reqout-list.json";

    @BeforeEach
    void load() throws IOException {
        // Runs before every test, so each list opens on freshly loaded data.
        DataStore.load(Path.of(DATA));
    }

    private static List<Object> billnos(Map<String, Object> printed) {
        // Keeps the row order of the list; the result is unmodifiable.
        return ((List<?>) printed.get("rows")).stream().<Object>map(row -> ((Map<?, ?>) row).get("billno")).toList();
    }

    /** The option variables of the one operation the list ran. */
    private static Object option(Map<String, Object> printed) {
        // Assumes the run showed at least one entry, whose text map carries the operation's
        // options under "option".
        return ((Map<?, ?>) ((Map<?, ?>) ((List<?>) printed.get("shown")).get(0)).get("text")).get("option");
    }

    @Test
    void feedListShowsOnlyFeedOrders() {
        Map<String, Object> printed = Launcher.run("list", "im_materialreqoutbill", MftReqoutFeedListPlugin.class.getName());
        assertEquals(List.of("FEED-001"), billnos(printed));
    }

    @Test
    void returnListShowsReturnOrdersAndUnauditsByHand() {
        // Selects row 3, the return bill, and runs unaudit on it.
        Map<String, Object> printed = Launcher.run("list", "im_materialreqoutbill", MftReqOutReturnListPlugin.class.getName(),
                "--select", "3", "--do", "unaudit");
        assertEquals(List.of("RET-001"), billnos(printed));
        // The option value is the string "true", not a Boolean.
        assertEquals(Map.of("ismanual", "true"), option(printed));
    }

    @Test
    void productionListAuditsInBatchesOfAThousand() {
        Map<String, Object> printed = Launcher.run("list", "im_materialreqoutbill", MftreqoutbillPOMListPlugin.class.getName(),
                "--select", "1", "--do", "audit");
        assertEquals(List.of("PRO-001"), billnos(printed));
        // The batch size is also a string: "1000".
        assertEquals(Map.of("batchop_batchsize", "1000"), option(printed));
    }

    /** Unaudit is both batched and manual; an operation outside the five (delete) gets neither. */
    @Test
    void productionListOptionsByOperation() {
        assertEquals(Map.of("batchop_batchsize", "1000", "ismanual", "true"), option(Launcher.run("list", "im_materialreqoutbill",
                MftreqoutbillPOMListPlugin.class.getName(), "--select", "1", "--do", "unaudit")));
        // Delete still reports an option map, but an empty one, so the shown entry exists even
        // when no option is set.
        assertEquals(Map.of(), option(Launcher.run("list", "im_materialreqoutbill",
                MftreqoutbillPOMListPlugin.class.getName(), "--select", "1", "--do", "delete")));
    }
}
