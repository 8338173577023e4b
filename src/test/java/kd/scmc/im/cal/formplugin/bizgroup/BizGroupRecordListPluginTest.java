/*
 * Opens the im_bgrecord list with BizGroupRecordListPlugin, clicks a bill-number link and inspects
 * the form it showed and the toolbar visibility it set.
 */
package kd.scmc.im.cal.formplugin.bizgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BizGroupRecordListPluginTest {

    /** Clicking the bill number of a record row opens the business bill behind that entry, read-only. */
    @Test
    @SuppressWarnings("unchecked")
    void billNumberLinkOpensBusinessBill() throws IOException {
        DataStore.load(Path.of("src/test/resources/services/bizgrouplists.json"));

        // The link value joins the field key billno and the values 61 and 612 with "#".
        Map<String, Object> printed = Launcher.run("list", "im_bgrecord", BizGroupRecordListPlugin.class.getName(),
                "--link", "billno#61#612");

        // The first shown entry's "text" holds the form parameters: entity, primary key and show
        // type.
        Map<String, Object> form = (Map<String, Object>) ((List<Map<String, Object>>) printed.get("shown")).get(0).get("text");
        assertEquals("im_transinbill", form.get("formId"));
        assertEquals(3001L, ((Number) form.get("pkId")).longValue());
        assertEquals("MainNewTabPage", form.get("showType"));
        // The same run also reports bar_delete as visible.
        assertEquals(Map.of("bar_delete", true), printed.get("visible"));
    }
}
