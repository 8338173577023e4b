/*
 * Converts the fixture's material apply bill to a production order with the apply-to-order convert
 * plugin, then checks each target row, in order, as outbound owner type, keeper type and source
 * row id: row 11 takes bos_org for both and row 12 bd_customer for both.
 */
package kd.scmc.im.botp.mdc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class MdcApplyToOrderConvertPluginTest {

    @Test
    void rowsTakeTheOwnerAndKeeperTypesOfTheirOutboundTypeUnlessTheSchemeLeavesOneEmpty() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/applytoorder.json"));
        Map<String, Object> printed = Launcher.run("convert", "im_mdc_mftapplybill", "im_mdc_mftproorder",
                MdcApplyToOrderConvertPlugin.class.getName());

        // The first converted bill's entry rows, read from the printed result as nested maps and
        // lists.
        List<?> rows = (List<?>) ((Map<?, ?>) ((List<?>) printed.get("bills")).get(0)).get("billentry");
        assertEquals(List.of("bos_org/bos_org/11", "bd_customer/bd_customer/12"), rows.stream().map(r -> (Map<?, ?>) r)
                .map(r -> r.get("outownertype") + "/" + r.get("outkeepertype") + "/" + r.get("srcbillentryid")).toList());
    }
}
