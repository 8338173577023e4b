/*
 * Tests the purchase receipt form: acceptance followed by a qualified quantity, the department
 * default of a business org, the inspection detail opened from selected rows, and re-enabling an
 * outsourcing owner after an owner reset. The first three tests run through Launcher.run; the last
 * builds model, view and plugin by hand so it can set initial values and the enable state before
 * the change under test.
 */
package kd.scmc.im.formplugin.recbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class PurReceBillPluginTest {

    /** Acceptance stamps the rows and opens the qualified quantities; qualified 4 of 10 leaves 6 unqualified. */
    @Test
    void acceptanceThenQualifiedQuantity() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens/purrece.json"));

        // Acceptance must run before the qualified quantity is set, since acceptance opens that
        // field.
        Map<String, Object> printed = Launcher.run("form", "im_purreceivebill", PurReceBillPlugin.class.getName(),
                "--pk", "1", "--do", "acceptance", "--set", "qualifiedqty#0=4");

        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
        // The fixture's date 2000-01-01 has been replaced, so acceptance stamped the row.
        assertNotEquals("2000-01-01", row.get("acceptancedate"));
        // Unqualified is received minus qualified: 10 - 4 = 6.
        assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) row.get("unqualifiedqty")));
        assertFalse(((Map<?, ?>) printed.get("locked")).containsKey("qualifiedqty#0"));
    }

    /** A business org with a default administrative department takes it as the bill's department. */
    @Test
    void bizOrgTakesItsDefaultDepartment() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens/purrece.json"));

        // bizorg is cleared first, so setting 100 is a change from empty, whatever value the bill
        // held before.
        Map<String, Object> printed = Launcher.run("form", "im_purreceivebill", PurReceBillPlugin.class.getName(),
                "--pk", "1", "--set", "bizorg=null", "--set", "bizorg=100");

        assertEquals(150L, ((Map<?, ?>) ((Map<?, ?>) printed.get("bill")).get("bizdept")).get("id"));
    }

    /** 检验明细 on the selected rows opens the inspection detail with their entry ids. */
    @Test
    void checkInspectionOpensTheDetailOfTheSelectedRows() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens/purrece.json"));

        Map<String, Object> printed = Launcher.run("form", "im_purreceivebill", PurReceBillPlugin.class.getName(),
                "--pk", "1", "--selrows", "billentry#0", "--item", "checkinspection");

        Map<?, ?> form = (Map<?, ?>) ((Map<?, ?>) ((List<?>) printed.get("shown")).get(0)).get("text");
        assertEquals("im_inspectiondetail", form.get("formId"));
        // The selected row's entry id 11 is passed as the string "[11]".
        assertEquals(Map.of("recbillentryid", "[11]"), form.get("customParams"));
    }

    /** A row's owners reset (its owner type changed): an outsourcing owner of type customer is opened for editing. */
    @Test
    void customerOutOwnerIsOpened() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens/purrece.json"));
        BillModel model = new BillModel("im_purreceivebill");
        model.load(1L);
        FormView view = new FormView("im_purreceivebill", model, new FormShowParameter());
        PurReceBillPlugin plugin = new PurReceBillPlugin();
        view.addPlugin(plugin);
        // initialize and registerListener hook the plugin to the view before any value changes.
        plugin.initialize();
        plugin.registerListener(new java.util.EventObject(view));
        // outownertype is set inside beginInit/endInit, so only the later ownertype change should
        // make the plugin react.
        model.beginInit();
        model.setValue("outownertype", "bd_customer", 0);
        model.endInit();
        // Disabling outowner first means a TRUE afterwards can come only from the plugin.
        view.setEnable(Boolean.FALSE, 0, "outowner");

        // A new owner type resets the row's owners; because the outsourcing owner type is
        // customer, the owner is enabled again.
        model.setValue("ownertype", "bd_supplier", 0);

        assertEquals(Boolean.TRUE, view.getLocks().get("outowner#0"));
    }
}
