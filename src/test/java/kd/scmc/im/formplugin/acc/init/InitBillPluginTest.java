package kd.scmc.im.formplugin.acc.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InitBillPluginTest {

    @BeforeEach
    void load() throws Exception {
        DataStore.load(Path.of("src/test/resources/screens9/initbill.json"));
    }

    private static Map<?, ?> row(Map<String, Object> printed) {
        return (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
    }

    private static Map<String, Object> open(String... actions) {
        // Seven head arguments: mode, form, plug-in, a new billentry row and warehouse 201 on row
        // 0.
        String[] args = new String[actions.length + 7];
        String[] head = {"form", "im_initbill", InitBillPlugin.class.getName(), "--addrow", "billentry", "--set", "warehouse#0=201"};
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(actions, 0, args, head.length, actions.length);
        return Launcher.run(args);
    }

    /** A new bill takes the org's base currency; a row's material in warehouse W1 (started 2024-03-01) dates it 2024-02-29. */
    @Test
    void newRowTakesTheDayBeforeTheStartDate() {
        Map<String, Object> printed = open("--set", "material#0=511");

        // One day before the warehouse start date, crossing a month end in a leap year.
        assertEquals("2024-02-29", String.valueOf(row(printed).get("stockindate")));
        // Currency 1 is the org's base currency.
        assertEquals(1L, ((Map<?, ?>) ((Map<?, ?>) printed.get("bill")).get("currency")).get("id"));
    }

    /** A price typed before the quantity is kept (it was wiped to 0 by the zero amount) and gives the amount. */
    @Test
    void priceTypedBeforeQtyIsKept() {
        // Order matters: price is set first, then qty, which recomputes the amount.
        Map<?, ?> row = row(open("--set", "material#0=511", "--set", "price#0=5.0", "--set", "qty#0=3.0"));

        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) row.get("price")));
        // 5 × 3 = 15.00. BigDecimal equals checks scale, so the amount must have scale 2.
        assertEquals(new BigDecimal("15.00"), row.get("amount"));
    }

    /** In input-amount mode the price is amount / qty and locked; a keeper of type org is the org and locked. */
    @Test
    void inputAmountDerivesPriceAndOrgKeeperIsLocked() {
        // The keeper type is set last, after the amount has derived the price.
        Map<String, Object> printed = open("--set", "inputamount=true", "--set", "material#0=511", "--set", "qty#0=3.0",
                "--set", "amount#0=10.0", "--set", "keepertype#0=bos_org");

        // 10 / 3 = 3.3333333333, at scale 10.
        assertEquals(new BigDecimal("3.3333333333"), row(printed).get("price"));
        assertEquals(100L, ((Map<?, ?>) row(printed).get("keeper")).get("id"));
        Map<?, ?> locked = (Map<?, ?>) printed.get("locked");
        // Price and keeper are locked; amount stays editable.
        assertEquals(List.of(true, true, false), List.of(locked.containsKey("price#0"), locked.containsKey("keeper#0"), locked.containsKey("amount#0")));
    }
}
