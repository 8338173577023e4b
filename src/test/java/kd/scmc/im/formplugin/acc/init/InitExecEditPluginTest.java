/*
 * Opens im_init_exeorg with InitExecEditPlugin for org 100 with execId uninit and clicks btnok. It
 * then expects the success text as the first shown entry and setup 503 back at status A.
 */
package kd.scmc.im.formplugin.acc.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InitExecEditPluginTest {

    /** Opened for org 100 with execId uninit: OK undoes the org's finished warehouse W3. */
    @Test
    void okUninitialisesTheWholeOrg() throws Exception {
        DataStore.load(Path.of("src/test/resources/screens9/init.json"));

        Map<String, Object> printed = Launcher.run("form", "im_init_exeorg", InitExecEditPlugin.class.getName(),
                "--param", "orgId=100", "--param", "execId=\"uninit\"", "--click", "btnok");

        assertEquals("反初始化成功。", ((Map<?, ?>) ((List<?>) printed.get("shown")).get(0)).get("text"));
        assertEquals("A", DataStore.find("im_warehousesetup", 503L).getString("initstatus"));
    }
}
