/*
 * Fires a child form's closed callback on im_closeaccount bill 1 with ClosingAcctCallBack and an
 * action id, with no plug-in class given. The return value's taskinfo is a string that itself
 * holds JSON with task id 7001. results reads each billentry row's result after the callback.
 */
package kd.scmc.im.formplugin.acc.close;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class ClosingAcctCallBackTest {

    @BeforeEach
    void load() throws Exception {
        DataStore.load(Path.of("src/test/resources/screens9/closecallback.json"));
    }

    private static List<?> results(String actionId) {
        // The inner quotes are escaped twice, once for Java and once for the JSON string, because
        // taskinfo is JSON text inside JSON.
        Map<String, Object> printed = Launcher.run("form", "im_closeaccount", "--pk", "1", "--closed",
                ClosingAcctCallBack.class.getName() + "#" + actionId + "={\"taskinfo\": \"{\\\"id\\\": \\\"7001\\\"}\"}");
        List<?> rows = (List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry");
        return rows.stream().map(row -> (Object) ((Map<?, ?>) row).get("result")).toList();
    }

    /** The closed job's task data (read again by id) writes rows 0 and 2 of the closing grid. */
    @Test
    void taskReturnDataFillsTheGridRows() {
        // Row 1 stays empty, so only rows 0 and 2 are written.
        assertEquals(List.of("A", "", "B"), results("taskclosecallback"));
    }

    /** Another action id writes nothing. */
    @Test
    void otherActionLeavesTheGrid() {
        assertEquals(List.of("", "", ""), results("other"));
    }
}
