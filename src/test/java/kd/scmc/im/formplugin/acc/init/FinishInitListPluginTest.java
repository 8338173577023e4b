/*
 * Drives the im_warehousesetup list with FinishInitListPlugin on the init fixture. One test runs
 * batch init on setups 501 and 502. The other runs un-init on setup 503, once without permission
 * on its org and once with it. After each run the init status is read back from DataStore, where B
 * means initialised and A means not.
 */
package kd.scmc.im.formplugin.acc.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class FinishInitListPluginTest {

    private static final String DATA = "src/test/resources/screens9/init.json";

    /** Batch init of W1 and W2: W1 is initialised, W2's unaudited initial bill is named in the error, the list refreshes. */
    @Test
    void batchInitInitialisesAndNamesTheWarehouseWithAnUnauditedInitBill() throws Exception {
        DataStore.load(Path.of(DATA));

        Map<String, Object> printed = Launcher.run("list", "im_warehousesetup", FinishInitListPlugin.class.getName(),
                "--select", "501", "--select", "502", "--item", "bar_batchinit");

        List<?> shown = (List<?>) printed.get("shown");
        // The expected error text is matched exactly, including its trailing newline.
        assertEquals("操作失败，仓库[Spare]存在未审核的初始库存单。\n", ((Map<?, ?>) shown.get(0)).get("text"));
        // The second shown entry is a refresh operation, not a message.
        assertEquals("refresh", ((Map<?, ?>) ((Map<?, ?>) shown.get(1)).get("text")).get("operation"));
        assertEquals("B", DataStore.find("im_warehousesetup", 501L).getString("initstatus"));
        assertEquals("A", DataStore.find("im_warehousesetup", 502L).getString("initstatus"));
    }

    /** Without the un-init permission on the row's org nothing opens; with it the dialog opens for the row's org and warehouse. */
    @Test
    void uninitChecksTheOrgPermissionBeforeOpeningTheDialog() throws Exception {
        String data = Files.readString(Path.of(DATA), StandardCharsets.UTF_8);
        // Adds permOrgs [110] to the fixture object that ends with orgId 100, so permission covers
        // org 110 and not row 503's org. The match needs the exact text "orgId": 100}.
        DataStore.loadJson(data.replace("\"orgId\": 100}", "\"orgId\": 100, \"permOrgs\": [110]}"));
        Map<String, Object> denied = Launcher.run("list", "im_warehousesetup", FinishInitListPlugin.class.getName(),
                "--select", "503", "--item", "bar_uninit");
        assertEquals("error", ((Map<?, ?>) ((List<?>) denied.get("shown")).get(0)).get("kind"));

        // Reloading the unedited text restores permission for the second launch.
        DataStore.loadJson(data);
        Map<String, Object> opened = Launcher.run("list", "im_warehousesetup", FinishInitListPlugin.class.getName(),
                "--select", "503", "--item", "bar_uninit");
        Map<?, ?> form = (Map<?, ?>) ((Map<?, ?>) ((List<?>) opened.get("shown")).get(0)).get("text");
        // customParams carries the row's org id, the execId and the id of warehouse 203.
        assertEquals(Map.of("orgId", 100L, "execId", "uninit", "whId", 203L), form.get("customParams"));
    }
}
