/*
 * Opens im_init_exe with InitExecPlugin for org 100. The init fixture is reloaded before each test
 * because the uninit test changes setup 503. The uninit case passes whId 203, so radiogroup reads
 * 2 and the warehouse lookup is filtered to id 203. The init case sets radiogroup 2 and warehouse
 * 203 itself, then expects a tip and only 201 and 202 offered.
 */
package kd.scmc.im.formplugin.acc.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InitExecPluginTest {

    @BeforeEach
    void load() throws Exception {
        DataStore.load(Path.of("src/test/resources/screens9/init.json"));
    }

    /** Opened for warehouse W3 with uninit: per-warehouse mode, W3 prefilled and offered alone, OK undoes it. */
    @Test
    void okUninitialisesThePrefilledWarehouse() {
        Map<String, Object> printed = Launcher.run("form", "im_init_exe", InitExecPlugin.class.getName(), "--param", "orgId=100",
                "--param", "whId=203", "--param", "execId=\"uninit\"", "--f7", "warehouse", "--click", "btnok");

        assertEquals("2", ((Map<?, ?>) printed.get("bill")).get("radiogroup"));
        // The lookup's filters are recorded as text, one entry per filter.
        assertEquals(List.of("id in [203]"), ((Map<?, ?>) ((List<?>) printed.get("f7")).get(0)).get("filters"));
        assertEquals("反初始化成功。", ((Map<?, ?>) ((List<?>) printed.get("shown")).get(0)).get("text"));
        assertEquals("A", DataStore.find("im_warehousesetup", 503L).getString("initstatus"));
    }

    /** For init, picking an already initialised warehouse warns and only W1 and W2 are offered. */
    @Test
    void initWarnsOfAnInitialisedWarehouse() {
        // Warehouse 203 is set before the lookup, so the tip from that change is shown entry 0.
        Map<String, Object> printed = Launcher.run("form", "im_init_exe", InitExecPlugin.class.getName(), "--param", "orgId=100",
                "--param", "execId=\"init\"", "--set", "radiogroup=2", "--set", "warehouse=203", "--f7", "warehouse");

        assertEquals("tip", ((Map<?, ?>) ((List<?>) printed.get("shown")).get(0)).get("kind"));
        assertEquals(List.of(201L, 202L), ((Map<?, ?>) ((List<?>) printed.get("f7")).get(0)).get("selectable"));
    }
}
