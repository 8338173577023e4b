package kd.scmc.im.formplugin.count;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvCountSchemeListPluginTest {

    /** The org filter opens on the first permitted, started org; a scheme without count bills gives a tip instead of the count-bill list. */
    @Test
    void schemeWithoutCountBillsGivesTip() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/count.json"));

        // Selects scheme 2, which has no count bills, and then clicks the query item.
        Map<String, Object> printed = Launcher.run("list", "im_invcountscheme", InvCountSchemeListPlugin.class.getName(),
                "--select", "2", "--item", "querycountbill");

        // The default org and the list filter both come from org 100.
        assertEquals(List.of("100", List.of("org in [100]")), List.of(printed.get("defaultOrg"), printed.get("filters")));
        // The tip text is matched exactly, so any change in wording breaks the test.
        assertEquals(List.of(Map.of("kind", "tip", "text", "未找到关联数据。")), printed.get("shown"));
    }
}
