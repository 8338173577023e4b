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

class ImBillEntryRowOpFormPluginTest {

    private static final String SPLIT = "src/test/resources/screens/split.json";

    /** qty 10 (unit precision 2) split into three rows: 3.33, 3.33, 3.34; qtyunit2nd 5 (precision 0): 1, 1, 3. */
    @Test
    void splitSharesTheQuantitiesOut() throws IOException {
        DataStore.load(Path.of(SPLIT));

        Map<String, Object> printed = Launcher.run("entryrowop", "im_otheroutbill", ImBillEntryRowOpFormPlugin.class.getName(),
                "--pk", "1", "--split", "billentry#0#2");

        List<?> rows = (List<?>) printed.get("billentry");
        assertEquals(List.of(new BigDecimal("3.33"), new BigDecimal("3.33"), new BigDecimal("3.34")),
                rows.subList(0, 3).stream().map(r -> ((Map<?, ?>) r).get("qty")).toList());
        assertEquals(List.of(1, 1, 3), rows.subList(0, 3).stream()
                .map(r -> new BigDecimal(String.valueOf(((Map<?, ?>) r).get("qtyunit2nd"))).intValueExact()).toList());
    }

    @Test
    void rowWithoutQuantityIsNotSplit() throws IOException {
        DataStore.load(Path.of(SPLIT));

        Map<String, Object> printed = Launcher.run("entryrowop", "im_otheroutbill", ImBillEntryRowOpFormPlugin.class.getName(),
                "--pk", "1", "--split", "billentry#1#1");

        assertEquals(false, printed.get("success"));
        assertEquals("选中的行未填写数量, 拆分行数量金额等字段无法计算。", printed.get("message"));
    }
}
