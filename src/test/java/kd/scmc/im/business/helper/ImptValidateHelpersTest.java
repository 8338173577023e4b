/*
 * Runs the location and quantity checks of the two helper classes through Launcher on impt.json,
 * which is reloaded before each test, and checks the returned result map. The aux-property scale
 * check is reached instead through a whole save operation on an edited validate.json, run with the
 * import details validator.
 */
package kd.scmc.im.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** The import checks of both ImptValidateHelper classes, as the import validators call them. */
class ImptValidateHelpersTest {

    /**
     * The classes are named as strings because both share the simple name ImptValidateHelper and
     * cannot both be imported.
     */
    private static final String IMPT = "kd.scmc.im.business.helper.impt.ImptValidateHelper";

    private static final String IMPORTDATA = "kd.scmc.im.business.helper.importdata.ImptValidateHelper";

    @BeforeEach
    void load() throws Exception {
        DataStore.load(Path.of("src/test/resources/biz/impt.json"));
    }

    @Test
    void locationOutsideTheWarehouseIsNamedFromItsOwnField() {
        // The row's inlocation, 302, is checked against warehouse 201 using the field path
        // inlocation.id, and the message names location L2 and warehouse W1.
        Map<String, Object> printed = Launcher.run("call", IMPT, "checkLocation",
                "{\"inlocation\": {\"ref\": \"bd_location\", \"id\": 302}}", "{\"ref\": \"bd_warehouse\", \"id\": 201}", "\"inlocation.id\"");

        assertEquals("仓位L2与编码为W1的仓库不匹配。", result(printed).get("valResult"));
    }

    @Test
    void warehouseWithoutLocationsClearsTheNamedField() {
        // Warehouse 202 has no locations, so the check passes and empties only the named field
        // outlocation.
        Map<String, Object> printed = Launcher.run("call", IMPORTDATA, "checkLocation",
                "{\"location\": {\"ref\": \"bd_location\", \"id\": 302}, \"outlocation\": {\"ref\": \"bd_location\", \"id\": 301}}",
                "{\"ref\": \"bd_warehouse\", \"id\": 202}", "\"outlocation\"");

        assertEquals(true, result(printed).get("valid"));
        @SuppressWarnings("unchecked")
        Map<String, Object> row = (Map<String, Object>) ((List<Object>) printed.get("arguments")).get(0);
        assertNull(row.get("outlocation"));
        assertNotNull(row.get("location"));
    }

    @Test
    void quantityMustLieInRange() {
        // The first argument is the quantity and the second is the aux quantity: -1 in either
        // fails its own range check, while 5 and 0 pass, so an aux quantity of zero is accepted.
        assertEquals("请输入取值范围为【0<=数量<=9999999999999】的数量", result(Launcher.run("call", IMPORTDATA, "checkQty", "-1", "0")).get("valResult"));
        assertEquals("请输入取值范围为【0<=辅助数量<=9999999999999】的辅助数量",
                result(Launcher.run("call", IMPORTDATA, "checkQty", "1", "-1")).get("valResult"));
        assertEquals(true, result(Launcher.run("call", IMPORTDATA, "checkQty", "5", "0")).get("valid"));
    }

    @Test
    void auxDecimalWithMoreDecimalsThanItsScaleIsRefused() throws Exception {
        // PIN-1's material M2 has a decimal aux property of scale 2; the file row gives 1.234
        String file = Files.readString(Path.of("src/test/resources/import/validate.json"))
                .replace("\"bd_material\": [", "\"bd_auxproperty\": [{\"id\": 61, \"number\": \"F1\", \"name\": \"Len\", "
                        + "\"valtype\": \"decimal\", \"valuetype\": \"1\", \"istrim\": true, \"minvalue\": 0, \"maxvalue\": 100, "
                        + "\"precision\": 5, \"scale\": 2}], \"bd_flexaux\": [{\"id\": 71, \"value\": \"{\\\"F1\\\":\\\"1.234\\\"}\"}], "
                        + "\"bd_material\": [{\"id\": 2, \"number\": \"M2\", \"baseunit\": {\"ref\": \"bd_measureunits\", \"id\": 1}, "
                        + "\"isuseauxpty\": true, \"auxptyentry\": [{\"auxpty\": {\"ref\": \"bd_auxproperty\", \"id\": 61}}]}, ")
                .replace("\"bd_materialinventoryinfo\": [", "\"bd_materialinventoryinfo\": [{\"id\": 12, \"masterid\": {\"ref\": \"bd_material\", \"id\": 2}}, ")
                .replaceFirst("\"material\": \\{\"ref\": \"bd_materialinventoryinfo\", \"id\": 11\\}",
                        "\"material\": {\"ref\": \"bd_materialinventoryinfo\", \"id\": 12}, \"auxpty\": {\"ref\": \"bd_flexaux\", \"id\": 71}");
        // The edits add aux property F1 with scale 2, a flex value of 1.234, and material M2 using
        // F1, then point the first row that uses inventory info 11 at M2's info 12 with that flex
        // value.
        DataStore.loadJson(file);

        // op runs the save operation of im_purinbill with the named validator and prints the ids
        // that succeeded and the messages.
        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "save",
                "kd.scmc.im.validator.improt.InvBillImptDetailsValidator");

        // Only bill 4 is saved, so the bill carrying 1.234 is refused.
        assertEquals(List.of(4L), printed.get("successPkIds"));
        String messages = String.valueOf(printed.get("messages"));
        // The refusal message names the bill PIN-1, the material M2 and the property name Len.
        assertTrue(messages.contains("PIN-1") && messages.contains("M2") && messages.contains("Len"), messages);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(Map<String, Object> printed) {
        return (Map<String, Object>) printed.get("result");
    }
}
