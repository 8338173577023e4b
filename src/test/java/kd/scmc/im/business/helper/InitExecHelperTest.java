/*
 * Tests InitExecHelper.initExecute on init.json, which is reloaded before each test. The arguments
 * are the org id, a warehouse id, the action init or uninit, and a scope code: 2 is used with a
 * single warehouse, 1 with warehouse 0 for the whole org. Results are read from the printed map,
 * and status changes from the im_warehousesetup rows.
 */
package kd.scmc.im.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InitExecHelperTest {

    @BeforeEach
    void load() throws Exception {
        DataStore.load(Path.of("src/test/resources/biz/init.json"));
    }

    @Test
    void endingInitialisationOfAWarehouseFlipsItsSetup() {
        // Ending initialisation of warehouse 201 sets its setup row 501 to status B and writes a
        // log row carrying the same success message.
        Map<String, Object> printed = call("initExecute", "100", "201", "\"init\"", "\"2\"");

        assertEquals("结束初始化成功。", result(printed).get("successMessage"));
        assertEquals("B", DataStore.find("im_warehousesetup", 501L).getString("initstatus"));
        assertEquals("结束初始化成功。", DataStore.all("bos_applog").iterator().next().getString("opdescription"));
    }

    @Test
    void checksStopInitAndUninit() {
        // W2 has an unaudited initial stock bill; W1 has no finished initialisation to undo
        assertEquals("操作失败，存在未审核的初始库存单。", result(call("initExecute", "100", "202", "\"init\"", "\"2\"")).get("errorMessage"));
        // A failed uninit of W1 also leaves W2's setup row 502 at status A from the call before.
        assertEquals(false, result(call("initExecute", "100", "201", "\"uninit\"", "\"2\"")).get("isSuccess"));
        assertEquals("A", DataStore.find("im_warehousesetup", 502L).getString("initstatus"));

        // undoing the whole org resets W3 and clears its finish date
        assertEquals("反初始化成功。", result(call("initExecute", "100", "0", "\"uninit\"", "\"1\"")).get("successMessage"));
        assertEquals("A", DataStore.find("im_warehousesetup", 503L).getString("initstatus"));
        assertNull(DataStore.find("im_warehousesetup", 503L).get("finishinitdate"));
    }

    private static Map<String, Object> call(String method, String... args) {
        // Prepends the mode, class name and method to the arguments, since Launcher.run is given
        // one flat string array.
        String[] all = new String[args.length + 3];
        all[0] = "call";
        all[1] = InitExecHelper.class.getName();
        all[2] = method;
        System.arraycopy(args, 0, all, 3, args.length);
        return Launcher.run(all);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(Map<String, Object> printed) {
        return (Map<String, Object>) printed.get("result");
    }
}
