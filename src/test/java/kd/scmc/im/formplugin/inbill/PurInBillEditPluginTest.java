package kd.scmc.im.formplugin.inbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class PurInBillEditPluginTest {

    /**
     * A supplier with functions 1,2,3 becomes each row's provider, invoicing and receiving
     * supplier; a 100 % rate discount makes the row a gift with no amount.
     */
    @Test
    void supplierFillsRowsAndFullDiscountMakesAGift() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens/purin.json"));

        // Discount type A with a rate of 100 leaves nothing to pay on row 0.
        Map<String, Object> printed = Launcher.run("form", "im_purinbill", PurInBillEditPlugin.class.getName(),
                "--pk", "1", "--set", "supplier={\"ref\":\"bd_supplier\",\"id\":701}",
                "--set", "discounttype#0=A", "--set", "discountrate#0=100");

        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
        for (String field : List.of("providersupplier", "invoicesupplier", "receivesupplier")) {
            assertEquals(701L, ((Map<?, ?>) row.get(field)).get("id"), field);
        }
        assertEquals(true, row.get("ispresent"));
        // compareTo, so 0.00 also counts as zero.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) row.get("amount")));
    }

    /**
     * Sets the value on row 0 of bill 2, names the field in the page cache and clicks fillbatch to
     * copy it to the other rows.
     */
    private static List<?> fillDown(String field, String value) throws IOException {
        DataStore.load(Path.of("src/test/resources/screens/purin.json"));
        Map<String, Object> printed = Launcher.run("form", "im_purinbill", PurInBillEditPlugin.class.getName(),
                "--pk", "2", "--set", field + "#0=" + value, "--cache", "fillbatch.field=" + field, "--item", "fillbatch");
        return (List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry");
    }

    /** A warehouse filled down to a row without out warehouse gives that row the warehouse as out warehouse. */
    @Test
    void filledWarehouseDefaultsThatRowsOutWarehouse() throws IOException {
        // Bill 2's second row has no out warehouse before the fill.
        Map<?, ?> second = (Map<?, ?>) fillDown("warehouse", "71").get(1);

        assertEquals(71L, ((Map<?, ?>) second.get("outwarehouse")).get("id"));
    }

    /** A discount of 10 filled down to a row whose line total is 5 is refused there. */
    @Test
    void filledDiscountIsCappedByThatRowsTotal() throws IOException {
        List<?> rows = fillDown("discountamount", "10");

        // Row 0 keeps its 10; row 1's line total of 5 cannot carry it, so its discount stays at
        // zero.
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) ((Map<?, ?>) rows.get(0)).get("discountamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) ((Map<?, ?>) rows.get(1)).get("discountamount")));
    }

    /** A settlement currency the rate table has no rate for keeps the base-currency figures and says so. */
    @Test
    void settlementCurrencyWithoutRateIsReported() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens/purin.json"));

        // Currency 2 has no rate to the base currency in the rate table.
        Map<String, Object> printed = Launcher.run("form", "im_purinbill", PurInBillEditPlugin.class.getName(),
                "--pk", "1", "--set", "settlecurrency={\"ref\":\"bd_currency\",\"id\":2}");

        // The tip is matched exactly and names both currencies.
        assertEquals(List.of(Map.of("kind", "tip", "text", "汇率表中未查询到“人民币”和“美元”间的有效汇率，本位币相关的价税信息未更新。")),
                printed.get("shown"));
    }
}
