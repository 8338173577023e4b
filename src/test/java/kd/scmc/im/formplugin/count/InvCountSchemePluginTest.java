package kd.scmc.im.formplugin.count;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvCountSchemePluginTest {

    /**
     * Each test reloads this file, so edits made by one test never reach the next.
     */
    private static final String DATA = "src/test/resources/screens8/count.json";

    /** Saving keeps the filter grid's condition as JSON; the count bills of the scheme open in a list. */
    @Test
    void saveStoresConditionAndQueryOpensCountBills() throws IOException {
        DataStore.load(Path.of(DATA));

        Map<String, Object> printed = Launcher.run("form", "im_invcountscheme", InvCountSchemePlugin.class.getName(),
                "--pk", "1", "--do", "save", "--item", "querycountbill");

        // The condition is kept as JSON text; only the warehouse number field is looked for, not
        // the whole condition.
        String filter = (String) ((Map<?, ?>) printed.get("bill")).get("filterstring_tag");
        assertTrue(filter.contains("\"FieldName\":\"warehouse.number\""), filter);
        // The opened list is the second shown entry; its text holds the show parameters, and the
        // org goes over as a list of ids.
        Map<?, ?> form = (Map<?, ?>) ((Map<?, ?>) ((List<?>) printed.get("shown")).get(1)).get("text");
        assertEquals(Map.of("org", List.of(100L)), form.get("customParams"));
    }

    /** A default org the user may not use is cleared, and the org list is not filled with it. */
    @Test
    void unpermittedDefaultOrgFillsNoOrgList() throws IOException {
        String data = Files.readString(Path.of(DATA), StandardCharsets.UTF_8);
        // Adds permOrgs [200] by a plain text replace; if the spacing around accountId in the file
        // changes, nothing is replaced and the permission is no longer set.
        DataStore.loadJson(data.replace("\"accountId\": \"demo\"}", "\"accountId\": \"demo\", \"permOrgs\": [200]}"));

        Map<?, ?> bill = (Map<?, ?>) Launcher.run("form", "im_invcountscheme", InvCountSchemePlugin.class.getName()).get("bill");

        assertNull(bill.get("org"));
        assertEquals(List.of(), bill.get("mulorg"));
    }

    /** No warehouse of the org is kept for its users: the warehouse F7 is narrowed by the org's base data alone. */
    @Test
    void warehouseF7WithoutIsolationFiltersByOrgOnly() throws IOException {
        DataStore.load(Path.of(DATA));

        Map<String, Object> printed = Launcher.run("form", "im_invcountscheme", InvCountSchemePlugin.class.getName(), "--pk", "2", "--f7", "warehouse");

        // The filter is matched exactly as printed, so any change in how the org filter is built
        // shows here.
        assertEquals(List.of("useorg is null null or (useorg in [100])"), ((Map<?, ?>) ((List<?>) printed.get("f7")).get(0)).get("filters"));
    }

    /** An imported org number that matches no org stops the import and is named. */
    @Test
    void importOfUnknownOrgNumberFails() throws IOException {
        DataStore.load(Path.of(DATA));
        // The view is built by hand so that the exception from beforeImportData reaches the test
        // directly.
        BillModel model = new BillModel("im_invcountscheme");
        model.load(2L);
        FormView view = new FormView("im_invcountscheme", model, new FormShowParameter());
        InvCountSchemePlugin plugin = new InvCountSchemePlugin();
        view.addPlugin(plugin);

        KDBizException error = assertThrows(KDBizException.class,
                () -> plugin.beforeImportData(new BeforeImportDataEventArgs(Map.of("mulorg", Map.of("number", "ORG-A,ORG-X")))));

        assertTrue(error.getMessage().contains("ORG-X"), error.getMessage());
    }

    /** The host's import check of a row: known numbers get their ids, an unknown warehouse is shown as an error. */
    @Test
    void importedRowsAreCheckedThroughTheLauncher() throws IOException {
        DataStore.load(Path.of(DATA));

        // Two rows are imported: WH-1 resolves to an id and WH-9 does not.
        Map<String, Object> printed = Launcher.run("form", "im_invcountscheme", InvCountSchemePlugin.class.getName(), "--pk", "2",
                "--import", "{\"mulorg\":{\"number\":\"ORG-A\"},\"warehouse\":{\"number\":\"WH-1\"}}",
                "--import", "{\"mulorg\":{\"number\":\"ORG-A\"},\"warehouse\":{\"number\":\"WH-9\"}}");

        Map<?, ?> imported = (Map<?, ?>) ((List<?>) printed.get("imported")).get(0);
        // The warehouse id comes back as the text "71", not as a number.
        assertEquals("71", ((Map<?, ?>) imported.get("warehouse")).get("id"));
        // The failed row is reported through shown, with its number in brackets.
        assertTrue(((Map<?, ?>) ((List<?>) printed.get("shown")).get(0)).get("text").toString().contains("[WH-9]"));
    }

    /** F7 of a multi-select field lists the ids its filter lets through; a field that is not base data lists none. */
    @Test
    void multiSelectF7ListsSelectableIds() throws IOException {
        DataStore.load(Path.of(DATA));

        List<?> f7s = (List<?>) Launcher.run("form", "im_invcountscheme", InvCountSchemePlugin.class.getName(), "--pk", "1",
                "--f7", "location", "--f7", "billno").get("f7");

        assertEquals(List.of(81L), ((Map<?, ?>) f7s.get(0)).get("selectable"));
        assertNull(((Map<?, ?>) f7s.get(1)).get("selectable"));
    }
}
