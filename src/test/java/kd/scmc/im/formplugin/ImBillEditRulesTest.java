/*
 * Checks the bill edit rules of ImBillEditPlugin by running it through Launcher in form mode and
 * reading the printed result map. Each test loads a fixture into DataStore before it launches,
 * because Launcher works on the data DataStore already holds. The rules covered are F7 filters,
 * the start state of a new bill's org, cached defaults, and the option that submit carries. purIn
 * builds the launch arguments for the purchase in-bill. f7 picks one recorded lookup by its
 * position.
 */
package kd.scmc.im.formplugin;

import static kd.scmc.im.formplugin.ImBillEditPluginTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** The base bill plug-in's rules: F7 filters, quantity conversion, org start, cache, operation option. */
class ImBillEditRulesTest {

    /**
     * Fixture shared by three tests. The org-start test edits this file's text before loading it
     * instead of loading the file directly.
     */
    private static final String PURIN = "src/test/resources/screencore/purin-new.json";

    /**
     * Puts the mode "form", the form key and the plug-in class name at indexes 0 to 2, then copies
     * the actions in from index 3. For example, two actions give an array of five.
     */
    private static Map<String, Object> purIn(String... actions) {
        String[] args = new String[actions.length + 3];
        args[0] = "form";
        args[1] = "im_purinbill";
        args[2] = ImBillEditPlugin.class.getName();
        System.arraycopy(actions, 0, args, 3, actions.length);
        return Launcher.run(args);
    }

    /**
     * The "f7" entry is a list with one map per --f7 action, in the order the actions appear. An
     * index past its end throws.
     */
    private static Map<?, ?> f7(Map<String, Object> printed, int index) {
        return (Map<?, ?>) ((List<?>) printed.get("f7")).get(index);
    }

    @Test
    void f7FiltersFollowOrgWarehouseMaterialAndInventoryGroup() throws IOException {
        DataStore.load(Path.of(PURIN));

        // The location lookup runs before any warehouse is set, so it is expected to be cancelled
        // at index 0. After warehouse 201 is set, the lookups for warehouse, location, unit and
        // operator are recorded at indexes 1 to 4.
        Map<String, Object> printed = purIn("--answer", "Yes", "--addrow", "billentry", "--set", "material#0=511",
                "--f7", "location#0", "--set", "warehouse#0=201", "--f7", "warehouse#0", "--f7", "location#0",
                "--f7", "unit#0", "--f7", "operator");

        assertEquals(Boolean.TRUE, f7(printed, 0).get("cancelled"));
        assertEquals(List.of(201L), f7(printed, 1).get("selectable"));
        assertEquals(List.of(211L), f7(printed, 2).get("selectable"));
        assertEquals(List.of(11L, 12L), f7(printed, 3).get("selectable"));
        assertEquals(List.of(51L), f7(printed, 4).get("selectable"));
    }

    @Test
    void orgNotStartedIsClearedOnANewBill() throws IOException {
        // Changes the fixture's org id from 100 to 400 before loading. The match needs the exact
        // spacing "orgId": 100.
        DataStore.loadJson(Files.readString(Path.of(PURIN)).replace("\"orgId\": 100", "\"orgId\": 400"));

        Map<?, ?> bill = (Map<?, ?>) purIn().get("bill");

        assertNull(bill.get("org"));
    }

    @Test
    void secondNewBillTakesDeptAndOperatorFromTheAppCache() throws IOException {
        DataStore.load(Path.of(PURIN));
        // This first launch runs only to fill the app cache, and its result is thrown away.
        purIn();
        // Operator 51 is made invalid after the first bill. So the second bill can only get 51 and
        // group 41 from what the first run cached.
        DataStore.find("bd_operator", 51L).set("invalid", "1");

        Map<?, ?> bill = (Map<?, ?>) purIn().get("bill");

        assertEquals(51L, id(bill.get("operator")));
        assertEquals(41L, id(bill.get("operatorgroup")));
    }

    @Test
    void outOperatorGroupF7TakesTheOutOperatorsGroups() throws IOException {
        DataStore.load(Path.of("src/test/resources/screencore/transdir.json"));

        // Opens existing bill 1. The two lookups are expected to differ: 43 for outoperatorgroup
        // and 41 for operatorgroup.
        Map<String, Object> printed = Launcher.run("form", "im_transdirbill", ImBillEditPlugin.class.getName(),
                "--pk", "1", "--f7", "outoperatorgroup", "--f7", "operatorgroup");

        assertEquals(List.of(43L), f7(printed, 0).get("selectable"));
        assertEquals(List.of(41L), f7(printed, 1).get("selectable"));
    }

    @Test
    void submitOfGiftOtherInBillSkipsTheGZ001Check() throws IOException {
        DataStore.load(Path.of("src/test/resources/screencore/otherin-submit.json"));

        Map<String, Object> printed = Launcher.run("form", "im_otherinbill", ImBillEditPlugin.class.getName(),
                "--answer", "Yes", "--addrow", "billentry", "--do", "submit");

        // The operation result is the second "shown" entry (index 1). Its text is a map that holds
        // success and option.
        Map<?, ?> operation = (Map<?, ?>) ((Map<?, ?>) ((List<?>) printed.get("shown")).get(1)).get("text");
        assertEquals(Boolean.TRUE, operation.get("success"));
        // The option map must hold exactly one key, notcheck_GZ001, with an empty value.
        assertEquals(Map.of("notcheck_GZ001", ""), operation.get("option"));
    }
}
