/*
 * Tests the entry-row split plugin on the other-out bill in entryrowop mode, with the bill plugin
 * followed by the row-op plugin. The split argument names the entity and the row; billentry#0#2
 * turns the first row into three. The helper values rescales the BigDecimals so that the lists
 * compare as strings.
 */
package kd.scmc.im.formplugin.entryrowop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;
import kd.scmc.im.formplugin.outbill.OtherOutBillPlugin;

class ImBillEntryRowOpFormPluginTest {

    private static final String SPLIT = "src/test/resources/screens/split.json";

    /**
     * qty 10 (unit precision 2) at price 2 split into three rows on the other-out screen: qty and
     * base qty 3.33, 3.33, 3.34; the amounts 6.66, 6.66, 6.68 add up to 20.
     */
    @Test
    void splitSharesTheQuantitiesAndAmountsOut() throws IOException {
        DataStore.load(Path.of(SPLIT));

        Map<String, Object> printed = Launcher.run("entryrowop", "im_otheroutbill", OtherOutBillPlugin.class.getName(),
                ImBillEntryRowOpFormPlugin.class.getName(), "--pk", "1", "--split", "billentry#0#2");

        // The first three rows are the parts of the split row; later rows are not checked.
        List<?> rows = ((List<?>) printed.get("billentry")).subList(0, 3);
        for (String field : List.of("qty", "baseqty")) {
            // 10 ÷ 3 at precision 2 gives 3.33 for each part except the last, which takes the
            // rest: 10 − 6.66 = 3.34.
            assertEquals(List.of("3.33", "3.33", "3.34"), values(rows, field), field);
        }
        // 3.33 × 2 = 6.66 for each of the first two parts, and the last takes 20 − 13.32 = 6.68,
        // so the sum stays 20.
        assertEquals(List.of("6.66", "6.66", "6.68"), values(rows, "amount"));
    }

    /**
     * setScale(2) without a rounding mode throws ArithmeticException if a value has more non-zero
     * decimals, so an unrounded result fails instead of being hidden.
     */
    private static List<String> values(List<?> rows, String field) {
        return rows.stream().map(r -> ((BigDecimal) ((Map<?, ?>) r).get(field)).setScale(2).toPlainString()).toList();
    }

    /**
     * Row 1 has no quantity, so the split is refused with the message checked below, and no row is
     * changed.
     */
    @Test
    void rowWithoutQuantityIsNotSplit() throws IOException {
        DataStore.load(Path.of(SPLIT));

        Map<String, Object> printed = Launcher.run("entryrowop", "im_otheroutbill", ImBillEntryRowOpFormPlugin.class.getName(),
                "--pk", "1", "--split", "billentry#1#1");

        assertEquals(false, printed.get("success"));
        assertEquals("选中的行未填写数量, 拆分行数量金额等字段无法计算。", printed.get("message"));
    }
}
