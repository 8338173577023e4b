package kd.scmc.im.formplugin.warn.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/**
 * Each warning data source against warn.json: Bolt (501) has 9.99 on hand in org 100, Nut (502) 10, Washer (503) 100.5 in org 110.
 * Org 110's own info for Bolt (804) never meets org 100's stock.
 */
class InventoryWarnDataSourcesTest {

    @BeforeEach
    void load() throws Exception {
        DataStore.load(Path.of("src/test/resources/screens9/warn.json"));
    }

    /** Below the minimum 10 warns; exactly 10 (Nut) does not. */
    @Test
    void minimumWarnsStrictlyBelow() {
        assertEquals("[501:10.0]", warned(MinInventoryWarnDataSource.class, "{}"));
    }

    /** Above the maximum warns; Nut's alert is off; the org condition keeps org 110 only. */
    @Test
    void maximumWarnsAboveAndFollowsTheConditions() {
        assertEquals("[501:9.0, 503:100.0]", warned(MaxInventoryWarnDataSource.class, "{}"));
        assertEquals("[503:100.0]", warned(MaxInventoryWarnDataSource.class, "{\"org\": [110]}"));
    }

    /** Below the reorder point 12 warns; Nut at its reorder point 10 does not. */
    @Test
    void reorderPointWarnsBelow() {
        assertEquals("[501:12.0]", warned(ReorderPointInventoryWarnDataSource.class, "{}"));
    }

    /** Safety stock is read per org from the inventory info that org may use, and names the info's creating org. */
    @Test
    void safetyStockPerOrg() {
        assertEquals("[501:20.0, 503:200.0]", warned(SaftyInventoryWarnDataSource.class, "{}"));
        List<?> rows = (List<?>) Launcher.run("call", SaftyInventoryWarnDataSource.class.getName(), "getData", "\"ds\"", "[]",
                "{\"customConditionDataMap\": {\"org\": [110]}}").get("result");
        assertEquals(110L, ((Map<?, ?>) ((Map<?, ?>) rows.get(0)).get("createorg")).get("id"));
    }

    /** The warned rows as material:warnqty. */
    private static String warned(Class<?> source, String conditions) {
        List<?> rows = (List<?>) Launcher.run("call", source.getName(), "getData", "\"ds\"", "[]",
                "{\"customConditionDataMap\": " + conditions + "}").get("result");
        return rows.stream().map(r -> ((Map<?, ?>) r).get("id") + ":" + ((Map<?, ?>) r).get("warnqty")).sorted().toList().toString();
    }
}
