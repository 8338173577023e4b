/*
 * Checks that the other-outbound list refuses to copy a tail-difference adjustment bill,
 * cancelling the toolbar click and showing an error.
 */
package kd.scmc.im.formplugin.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class OtherOutBillListPluginTest {

    /** A bill of business type 380 (tail-difference adjustment) is not copied. */
    @Test
    void tailDifferenceBillIsNotCopied() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens/otherout-list.json"));

        // Selects bill 1, the type-380 bill in the fixture, and clicks the copy item.
        Map<String, Object> printed = Launcher.run("list", "im_otheroutbill", OtherOutBillListPlugin.class.getName(),
                "--select", "1", "--item", "tblcopy");

        // The click is cancelled, so no copy is made.
        assertEquals(List.of("tblcopy"), printed.get("cancelled"));
        assertEquals(List.of(Map.of("kind", "error", "text", "计量尾差调整生成的其他出库单不允许复制，请重新选择。")),
                printed.get("shown"));
    }
}
