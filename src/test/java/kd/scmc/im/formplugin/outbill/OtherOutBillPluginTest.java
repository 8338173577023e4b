package kd.scmc.im.formplugin.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class OtherOutBillPluginTest {

    private static final String DATA = "src/test/resources/screens/otherout.json";

    /** A material chosen on a row fills name and units; qty 2 at price 5 gives amount 10. */
    @Test
    void materialFillsTheRowAndQuantityTimesPriceGivesAmount() throws IOException {
        DataStore.load(Path.of(DATA));

        Map<String, Object> printed = Launcher.run("form", "im_otheroutbill", OtherOutBillPlugin.class.getName(),
                "--pk", "1", "--set", "material#0=601", "--set", "qty#0=2", "--set", "price#0=5");

        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
        assertEquals("Bolt", row.get("materialname"));
        assertEquals(31L, ((Map<?, ?>) row.get("baseunit")).get("id"));
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) row.get("baseqty")));
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) row.get("amount")));
    }

    /** A new bill keeps the started org and takes its base currency as settlement currency. */
    @Test
    void newBillTakesOrgAndBaseCurrency() throws IOException {
        DataStore.load(Path.of(DATA));

        Map<String, Object> printed = Launcher.run("form", "im_otheroutbill", OtherOutBillPlugin.class.getName());

        Map<?, ?> bill = (Map<?, ?>) printed.get("bill");
        assertEquals(100L, ((Map<?, ?>) bill.get("org")).get("id"));
        assertEquals("CNY", ((Map<?, ?>) bill.get("settlecurrency")).get("number"));
    }
}
