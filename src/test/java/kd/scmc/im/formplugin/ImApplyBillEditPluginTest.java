/*
 * Opens bill 1 of im_materialreqbill with ImApplyBillEditPlugin, sets qty and unit on row 0 and
 * tries unaudit. It then checks the row's quantities and the last message shown.
 */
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

class ImApplyBillEditPluginTest {

    /** The qty copies into the approved qty, whose box unit gives 36 x 12 base pieces; a closed bill refuses unaudit. */
    @Test
    void qtyDrivesBaseQtyAndClosedBillRefusesUnaudit() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/apply.json"));

        // qty is set before unit. The unit change then recomputes the base quantity from the
        // approved qty: 36 × 12 = 432.
        Map<String, Object> printed = Launcher.run("form", "im_materialreqbill", ImApplyBillEditPlugin.class.getName(),
                "--pk", "1", "--set", "qty#0=36", "--set", "unit#0=32", "--do", "unaudit");

        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
        assertEquals(0, new BigDecimal("36").compareTo((BigDecimal) row.get("auditqty")));
        assertEquals(0, new BigDecimal("432").compareTo((BigDecimal) row.get("baseqty")));
        List<?> shown = (List<?>) printed.get("shown");
        // Only the last shown entry is checked, and it must be the cancel of the unaudit.
        assertEquals("cancelled", ((Map<?, ?>) shown.get(shown.size() - 1)).get("kind"));
    }
}
