/*
 * Checks that AssembBillEdit keeps the usage rate and the consumed quantity of the first after row
 * of assembly bill 3 in step. consumed builds the Launcher arguments and reloads the data on each
 * call, so each assertion starts from the stored bill.
 */
package kd.scmc.im.formplugin.assemblybill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class AssembBillEditTest {

    private static Map<?, ?> consumed(String... actions) throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/transform.json"));
        // Five fixed arguments come first and the actions follow; two actions give an array of
        // seven.
        String[] args = new String[actions.length + 5];
        args[0] = "form";
        args[1] = "im_assembbill";
        args[2] = AssembBillEdit.class.getName();
        args[3] = "--pk";
        args[4] = "3";
        System.arraycopy(actions, 0, args, 5, actions.length);
        // The first before row is bill.billentry[0]; its afterentity list holds the consumed rows.
        Map<?, ?> before = (Map<?, ?>) ((List<?>) ((Map<?, ?>) Launcher.run(args).get("bill")).get("billentry")).get(0);
        return (Map<?, ?>) ((List<?>) before.get("afterentity")).get(0);
    }

    /** Four assembled at a usage rate of 2.5 consume 10; consuming 5 instead gives a rate of 1.25. */
    @Test
    void usageRateAndConsumedQtyFollowEachOther() throws IOException {
        // Four assembled at 2.5 each gives 4 × 2.5 = 10.
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) consumed("--set", "usagerate#0=2.5").get("qty1")));
        // The reverse direction: 5 ÷ 4 = 1.25.
        assertEquals(0, new BigDecimal("1.25").compareTo((BigDecimal) consumed("--set", "qty1#0=5").get("usagerate")));
    }
}
