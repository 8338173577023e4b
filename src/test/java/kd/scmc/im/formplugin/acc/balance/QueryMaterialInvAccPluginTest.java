/*
 * Opens im_queryinvacc with QueryMaterialInvAccPlugin on the querymaterial fixture and reads the
 * rows of the billlistap control from the printed controls map. One test triggers a warehouse
 * change through the cache key allfieldkey and the field warehouse_h. The other opens the dialog
 * under a parent bill row with a JSON param, selects the first list row and clicks btnok to get
 * the returned ids.
 */
package kd.scmc.im.formplugin.acc.balance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** The stock query dialog lists the warehouse's non-empty balances, stock less reserve and sp reserve. */
class QueryMaterialInvAccPluginTest {

    @Test
    void warehouseChangeListsBalanceWithReservesTakenOff() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens9/querymaterial.json"));

        // The allfieldkey cache entry is a JSON array that names warehouse. It is set before
        // warehouse_h is changed to 201.
        Map<String, Object> printed = Launcher.run(new String[] {"form", "im_queryinvacc", QueryMaterialInvAccPlugin.class.getName(),
            "--cache", "allfieldkey=[\"warehouse\"]", "--set", "warehouse_h=201"});

        List<?> rows = (List<?>) ((Map<?, ?>) ((Map<?, ?>) printed.get("controls")).get("billlistap")).get("rows");
        assertEquals(1, rows.size());
        Map<?, ?> row = (Map<?, ?>) rows.get(0);
        assertEquals(301L, ((Number) row.get("id")).longValue());
        // Both sides are turned into BigDecimal from text and compared with compareTo, so the
        // scale (5 against 5.00) and the number type do not matter.
        assertEquals(0, new BigDecimal("5").compareTo(new BigDecimal(row.get("lockqty").toString())));
        assertEquals(0, new BigDecimal("5").compareTo(new BigDecimal(row.get("avbqty").toString())));
    }

    /** Opened from a bill's row with the caller's filter, the list shows the rows of that filter, and OK returns the selected balance ids. */
    @Test
    void okReturnsTheSelectedBalancesOfTheFinalFilter() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens9/querymaterial.json"));

        // --parent names the calling bill as form key, pk, entry and row. In the param,
        // qfilterfield limits rows to org 100 and warehouse 201.
        Map<String, Object> printed = Launcher.run("form", "im_queryinvacc", QueryMaterialInvAccPlugin.class.getName(),
            "--parent", "im_otheroutbill#5#billentry#0", "--param", "param={\"isDraw\":false,\"qfilterfield\":{\"org\":100,\"warehouse\":201},"
            + "\"mapparam\":{\"settingparam\":{\"returntype\":\"multi\"},\"fielddata\":[{\"metadatakey\":\"warehouse\"}]}}",
            "--selrows", "billlistap#0", "--click", "btnok");

        List<?> rows = (List<?>) ((Map<?, ?>) ((Map<?, ?>) printed.get("controls")).get("billlistap")).get("rows");
        assertEquals(List.of(301L), rows.stream().map(row -> ((Number) ((Map<?, ?>) row).get("id")).longValue()).toList());
        // The returned data must be a Long array, and the cast throws if it is any other type.
        assertArrayEquals(new Long[] {301L}, (Long[]) ((Map<?, ?>) printed.get("returned")).get("data"));
    }
}
