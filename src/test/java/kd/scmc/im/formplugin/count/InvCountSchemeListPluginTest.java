package kd.scmc.im.formplugin.count;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvCountSchemeListPluginTest {

    /** The org filter offers the permitted, started inventory orgs and opens on the first. */
    @Test
    void orgFilterDefaultsToFirstPermittedStartedOrg() throws IOException {
        String data = Files.readString(Path.of("src/test/resources/screens8/count.json"), StandardCharsets.UTF_8);
        DataStore.loadJson(data.replace("\"accountId\": \"demo\"}", "\"accountId\": \"demo\", \"permOrgs\": [200]}"));

        Map<String, Object> printed = Launcher.run("list", "im_invcountscheme", InvCountSchemeListPlugin.class.getName());

        assertEquals(List.of(List.of("200"), "200", List.of("org in [200]")), List.of(printed.get("orgItems"), printed.get("defaultOrg"), printed.get("filters")));
    }

    /** A scheme without count bills gives a tip instead of the count-bill list. */
    @Test
    void schemeWithoutCountBillsGivesTip() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/count.json"));

        Map<String, Object> printed = Launcher.run("list", "im_invcountscheme", InvCountSchemeListPlugin.class.getName(),
                "--select", "2", "--item", "querycountbill");

        assertEquals(List.of(Map.of("kind", "tip", "text", "未找到关联数据。")), printed.get("shown"));
    }
}
