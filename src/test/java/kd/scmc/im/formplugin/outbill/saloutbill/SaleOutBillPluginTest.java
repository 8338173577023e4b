package kd.scmc.im.formplugin.outbill.saloutbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class SaleOutBillPluginTest {

    private static final String DATA = "src/test/resources/screens/salout.json";

    private static Map<String, Object> open(String... actions) throws IOException {
        DataStore.load(Path.of(DATA));
        String[] args = new String[actions.length + 4];
        args[0] = "form";
        args[1] = "im_saloutbill";
        args[2] = SaleOutBillPlugin.class.getName();
        args[3] = "--pk";
        System.arraycopy(actions, 0, args, 4, actions.length);
        return Launcher.run(args);
    }

    private static Map<?, ?> row(Map<String, Object> printed) {
        return (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
    }

    /** A customer with functions 1,2,3 receives, settles and pays on every row; a discount above the line total is refused. */
    @Test
    void customerFillsRowsAndDiscountAboveTotalIsRefused() throws IOException {
        Map<String, Object> printed = open("1", "--set", "customer={\"ref\":\"bd_customer\",\"id\":801}",
                "--set", "discounttype#0=B", "--set", "discountamount#0=30");

        for (String field : List.of("reccustomer", "settlecustomer", "payingcustomer")) {
            assertEquals(801L, ((Map<?, ?>) row(printed).get(field)).get("id"), field);
        }
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) row(printed).get("discountamount")));
        assertEquals(List.of(Map.of("kind", "tip", "text", "第1行价税合计不能小于0。")), printed.get("shown"));
    }

    /** The tax rate is a percentage: at 13 % the line total of 4 × 5 is 22.6, so a discount of 25 is refused. */
    @Test
    void discountCapTakesTheTaxRateAsPercentage() throws IOException {
        Map<String, Object> printed = open("1", "--set", "taxrate#0=13", "--set", "discounttype#0=B",
                "--set", "discountamount#0=25");

        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) row(printed).get("discountamount")));
        assertEquals(List.of(Map.of("kind", "tip", "text", "第1行价税合计不能小于0。")), printed.get("shown"));
    }
}
