/*
 * In one list-mode launch, selects row 1 of im_otheroutbill, clicks tblcopy and opens the org.id
 * lookup. It then checks the printed results: the copy is cancelled with a single tip, plus the
 * org filter items, the sort order and the lookup's selectable ids.
 */
package kd.scmc.im.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class ImBillListPluginTest {

    @Test
    void chargeOffBillIsNotCopiedAndListKeepsStartedOrgs() throws IOException {
        DataStore.load(Path.of("src/test/resources/screencore/imbill-list.json"));

        Map<String, Object> printed = Launcher.run("list", "im_otheroutbill", ImBillListPlugin.class.getName(),
                "--select", "1", "--item", "tblcopy", "--f7", "org.id");

        // "cancelled" holds the keys of items whose click was cancelled, and here only tblcopy is
        // expected.
        assertEquals(List.of("tblcopy"), printed.get("cancelled"));
        assertEquals(List.of(Map.of("kind", "tip", "text", "冲销单据不允许复制。")), printed.get("shown"));
        assertEquals(List.of("100"), printed.get("orgItems"));
        assertEquals("biztime desc,billno desc", printed.get("orderBy"));
        Map<?, ?> f7 = (Map<?, ?>) ((List<?>) printed.get("f7")).get(0);
        assertEquals(List.of(100L), f7.get("selectable"));
    }
}
