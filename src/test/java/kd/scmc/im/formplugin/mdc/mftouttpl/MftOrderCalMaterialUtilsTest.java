package kd.scmc.im.formplugin.mdc.mftouttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/**
 * The pick status of order MO-001 (qty 10): a hard component fully issued, and a backflushed soft
 * one with 15 of 20 issued.
 */
class MftOrderCalMaterialUtilsTest {

    /**
     * Transaction type 61 as a reference to mpdm_transactproduct. Its data enables the
     * calculation, unlike the empty map in noAutoCalculationLeavesTheOrder.
     */
    private static final String TYPE_61 = "{\"61\": {\"ref\": \"mpdm_transactproduct\", \"id\": 61}}";

    @BeforeEach
    void load() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens12/calmaterial.json"));
    }

    /**
     * Only the transaction types and fromManuBill vary between tests. The other arguments stay
     * fixed, in the order the call takes them.
     */
    private static Map<String, Object> calMaterial(String transactionTypes, boolean fromManuBill) {
        return Launcher.run("call", MftOrderCalMaterialUtils.class.getName(), "calMaterial", "{\"31\": \"2@@1\"}",
                transactionTypes, "[\"1\"]", "[\"101\"]", "{\"MO-001\": {\"ref\": \"pom_mftorder\", \"id\": 1}}",
                String.valueOf(fromManuBill), "\"pom_mftorder\"");
    }

    /** Main entry and its child as "pickstatus pickingpairs", from the saved order. */
    private static String saved(Map<String, Object> printed) {
        // The saved order is the first pom_mftorder in "changed". Rows 0 and 1 of treeentryentity
        // are the main entry and its child.
        Map<?, ?> order = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("changed")).get("pom_mftorder")).get(0);
        List<?> rows = (List<?>) order.get("treeentryentity");
        Map<?, ?> main = (Map<?, ?>) rows.get(0);
        return main.get("pickstatus") + " " + main.get("pickingpairs") + " " + ((Map<?, ?>) rows.get(1)).get("pickstatus");
    }

    /** Scope A skips backflushed materials: the hard one alone makes the order fully picked. */
    @Test
    void fullyIssuedHardComponentMakesAllPick() {
        // Picking pairs 10 equals the order quantity once the only counted component is fully
        // issued.
        assertEquals("C 10 C", saved(calMaterial(TYPE_61, false)));
    }

    /** An order whose transaction type does not enable the calculation is neither computed nor saved. */
    @Test
    void noAutoCalculationLeavesTheOrder() {
        assertNull(calMaterial("{}", false).get("changed"));
    }

    /** Forced from the bill with no scope, every material counts: the soft one gives 15 x 10 / 20. */
    @Test
    void softComponentGivesPartPick() {
        // 15 issued x order qty 10 / 20 required = 7.50 pairs. "B" marks part picked and "C" marks
        // fully picked.
        assertEquals("B 7.50 B", saved(calMaterial("{}", true)));
    }
}
