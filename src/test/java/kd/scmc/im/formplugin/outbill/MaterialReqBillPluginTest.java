package kd.scmc.im.formplugin.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/**
 * Requisition bill plugin over apply.json. Bill 2 starts in inventory org 100.
 */
class MaterialReqBillPluginTest {

    private static final String DATA = "src/test/resources/screens8/apply.json";

    /** A new requisition takes the user as applicant, the user's department and the org as inventory and settle org. */
    @Test
    void newBillDefaults() throws IOException {
        DataStore.load(Path.of(DATA));

        // With no pk a new bill opens. User 1, department 300 and org 100 come from the loaded
        // data.
        Map<?, ?> bill = (Map<?, ?>) Launcher.run("form", "im_materialreqbill", MaterialReqBillPlugin.class.getName()).get("bill");

        assertEquals(1L, ((Map<?, ?>) bill.get("applyuser")).get("id"));
        assertEquals(300L, ((Map<?, ?>) bill.get("applydept")).get("id"));
        assertEquals(100L, ((Map<?, ?>) bill.get("bizorg")).get("id"));
        assertEquals(100L, ((Map<?, ?>) bill.get("settleorg")).get("id"));
    }

    /** Org B keeps no inventory information of the nut on row 2: the confirm names row 2, Yes drops it. */
    @Test
    void otherInventoryOrgDropsRowsWithoutInventoryInfo() throws IOException {
        DataStore.load(Path.of(DATA));

        // Moving the inventory org to 200 raises a confirm, and the answer picks its button.
        Map<String, Object> printed = Launcher.run("form", "im_materialreqbill", MaterialReqBillPlugin.class.getName(),
                "--pk", "2", "--set", "bizorg=200", "--answer", "Yes");

        Map<?, ?> confirm = (Map<?, ?>) ((Map<?, ?>) ((List<?>) printed.get("shown")).get(0)).get("text");
        // Rows are named by their 1-based number with the material number. On failure the assert
        // prints the actual detail.
        assertTrue(((String) confirm.get("detail")).startsWith("第2行的物料: M-2"), (String) confirm.get("detail"));
        List<?> rows = (List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry");
        // Yes drops the nut row, leaving one of the two rows.
        assertEquals(1, rows.size());
    }

    /** Cancel on that confirm puts the old inventory org back. */
    @Test
    void cancelKeepsTheOldInventoryOrg() throws IOException {
        DataStore.load(Path.of(DATA));

        Map<?, ?> bill = (Map<?, ?>) Launcher.run("form", "im_materialreqbill", MaterialReqBillPlugin.class.getName(),
                "--pk", "2", "--set", "bizorg=200", "--answer", "Cancel").get("bill");

        assertEquals(100L, ((Map<?, ?>) bill.get("bizorg")).get("id"));
    }

    /** A change of uncontrolledqty on several rows locks the ratios of each row by that row's own value. */
    @Test
    void uncontrolledQtyLocksRatiosOfEachChangedRow() throws IOException {
        DataStore.load(Path.of(DATA));
        // The view is built by hand so that one change event can carry two rows.
        BillModel model = new BillModel("im_materialreqbill");
        model.load(2L);
        FormView view = new FormView("im_materialreqbill", model, new FormShowParameter());
        MaterialReqBillPlugin plugin = new MaterialReqBillPlugin();
        view.addPlugin(plugin);
        DynamicObject row0 = model.getEntryRowEntity("billentry", 0);
        DynamicObject row1 = model.getEntryRowEntity("billentry", 1);
        // Row 1 holds the new value before the event, as the host would leave it. Row 0 goes true
        // to false and row 1 false to true.
        row1.set("uncontrolledqty", true);
        // Focus stays on row 0, so row 1's result shows each change is read from its own row.
        model.setEntryCurrentRowIndex("billentry", 0);

        plugin.propertyChanged(new PropertyChangedArgs(model.getProperty("uncontrolledqty"), new ChangeData[] {
            new ChangeData(0, row0, true, false), new ChangeData(1, row1, false, true)}));

        // Lock values hold the enabled state. The unchecked row 0 opens its ratio, and the checked
        // row 1 closes it.
        assertEquals(Boolean.TRUE, view.getLocks().get("excessratio#0"));
        assertEquals(Boolean.FALSE, view.getLocks().get("excessratio#1"));
    }

    /** A pushed bill without inventory org takes one: the confirm still comes, and Cancel leaves the org empty. */
    @Test
    void pushedBillWithoutOrgAsksAndCancelLeavesItEmpty() throws IOException {
        DataStore.load(Path.of(DATA));
        // Clearing the org in the store makes bill 2 open like a pushed bill with no inventory
        // org.
        DataStore.find("im_materialreqbill", 2L).set("bizorg", null);

        Map<String, Object> printed = Launcher.run("form", "im_materialreqbill", MaterialReqBillPlugin.class.getName(),
                "--pk", "2", "--set", "bizorg=200", "--answer", "Cancel");

        assertEquals(1, ((List<?>) printed.get("shown")).size(), String.valueOf(printed.get("shown")));
        // Cancel puts back the previous value, which here is empty.
        assertEquals(null, ((Map<?, ?>) printed.get("bill")).get("bizorg"));
    }
}
