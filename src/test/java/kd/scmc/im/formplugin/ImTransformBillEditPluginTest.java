package kd.scmc.im.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class ImTransformBillEditPluginTest {

    /** Four boxes of twelve on a row after the adjustment give a base quantity of 48 pieces. */
    @Test
    void afterRowQtyInBoxesGivesBasePieces() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/transform.json"));

        // Unit 32 is a box of twelve: 4 boxes give 4 × 12 = 48 base pieces.
        Map<String, Object> printed = Launcher.run("form", "im_adjustbill", ImTransformBillEditPlugin.class.getName(),
                "--pk", "1", "--set", "unit1#0=32", "--set", "qty1#0=4");

        Map<?, ?> before = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
        Map<?, ?> after = (Map<?, ?>) ((List<?>) before.get("afterentity")).get(0);
        // compareTo ignores scale, so 48 and 48.00 both pass.
        assertEquals(0, new BigDecimal("48").compareTo((BigDecimal) after.get("baseqty1")));
    }

    /** A second-unit quantity on a row without base unit finds no rate and leaves the row as it is. */
    @Test
    void secondUnitQtyWithoutBaseUnitLeavesQty() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/transform.json"));

        // An empty value clears baseunit1, so the second-unit quantity finds no rate.
        Map<String, Object> printed = Launcher.run("form", "im_adjustbill", ImTransformBillEditPlugin.class.getName(),
                "--pk", "1", "--set", "baseunit1#0=", "--set", "qtyunit2nd1#0=3");

        Map<?, ?> before = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
        Map<?, ?> after = (Map<?, ?>) ((List<?>) before.get("afterentity")).get(0);
        // qty1 keeps the loaded 24.
        assertEquals(0, new BigDecimal("24").compareTo((BigDecimal) after.get("qty1")));
    }

    /** Picking another material on a row after the adjustment clears its quantity and sets the material's unit. */
    @Test
    void afterRowMaterialChangeSetsUnit() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/transform.json"));

        // Changing material1 sets unit1 to 31 and leaves qty1 null.
        Map<String, Object> printed = Launcher.run("form", "im_adjustbill", ImTransformBillEditPlugin.class.getName(),
                "--pk", "1", "--set", "material1#0=100000000602");

        Map<?, ?> before = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
        Map<?, ?> after = (Map<?, ?>) ((List<?>) before.get("afterentity")).get(0);
        assertEquals(31L, ((Number) ((Map<?, ?>) after.get("unit1")).get("id")).longValue());
        assertEquals(null, after.get("qty1"));
    }
}
