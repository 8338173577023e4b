package kd.scmc.im.formplugin.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvInspectBillEditPluginTest {

    /** On a purchase inspection the out warehouse and location chosen become the qualified ones. */
    @Test
    void outWarehouseBecomesTheQualifiedWarehouse() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens/inspect.json"));

        // Both out fields are set on row 0; the qualified fields must copy them.
        Map<String, Object> printed = Launcher.run("form", "im_invinspectbill", InvInspectBillEditPlugin.class.getName(),
                "--pk", "1", "--set", "outwarehouse#0=71", "--set", "outlocation#0=91");

        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
        assertEquals(71L, ((Map<?, ?>) row.get("qualifiedwarehouse")).get("id"));
        assertEquals(91L, ((Map<?, ?>) row.get("qualifiedlocation")).get("id"));
    }

    /** A grid page of the rows from 1 on sets those rows' location locks, not the first rows'. */
    @Test
    void pagedBindLocksTheRowsOfThePage() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens/inspect.json"));

        // billentry#1 binds a grid page that starts at row 1 instead of row 0.
        Map<String, Object> printed = Launcher.run("form", "im_invinspectbill", InvInspectBillEditPlugin.class.getName(),
                "--pk", "1", "--bind", "billentry#1");

        Map<?, ?> locked = (Map<?, ?>) printed.get("locked");
        // The whole lock map is printed when the assertion fails.
        assertTrue(locked.containsKey("outlocation#0") && !locked.containsKey("outlocation#1"), locked.toString());
    }

    /** A new bill without a business type still binds its rows: the empty row's locations stay locked. */
    @Test
    void newBillWithoutBusinessTypeBindsItsRows() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens/inspect.json"));

        // Without --pk the bill is new, and --addrow gives it one empty row.
        Map<String, Object> printed = Launcher.run("form", "im_invinspectbill", InvInspectBillEditPlugin.class.getName(),
                "--addrow", "billentry");

        // Only the qualified location of that new row is checked.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) printed.get("locked")).get("qualifiedlocation#0"));
    }
}
