/*
 * Sets material, quantity and price on row 0 of location transfer 1 through
 * LocationTransferEditPlugin, then opens that row's location F7. It checks the derived amount and
 * the in-location choices, which leave out the row's out-location.
 */
package kd.scmc.im.formplugin.locationtransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class LocationTransferEditPluginTest {

    /** qty 3 at price 2.5 gives amount 7.5; the in-location F7 offers the warehouse's locations but the row's out-location. */
    @Test
    void amountAndInLocationOtherThanOutLocation() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens/location.json"));

        Map<String, Object> printed = Launcher.run("form", "im_locationtransfer", LocationTransferEditPlugin.class.getName(),
                "--pk", "1", "--set", "material#0=601", "--set", "qty#0=3", "--set", "price#0=2.5", "--f7", "location#0");

        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
        // 3 × 2.5 = 7.5; compareTo ignores the scale of the stored amount.
        assertEquals(0, new BigDecimal("7.5").compareTo((BigDecimal) row.get("amount")));
        // Id 92 is the only location offered; the row's out-location is not among the choices.
        assertEquals(List.of(92L), ((Map<?, ?>) ((List<?>) printed.get("f7")).get(0)).get("selectable"));
    }
}
