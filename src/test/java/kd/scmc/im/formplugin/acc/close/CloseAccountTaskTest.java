/*
 * Calls CloseAccountTask.execute directly through Launcher in call mode. The arguments after the
 * method name are a JSON object naming the class to create, the text null, and the text of the
 * params file. The printed "changed" map lists the rows written for each entity. The sch_task
 * row's data string is parsed with fastjson to check each row's result under returndata, the
 * progress, and the close records written.
 */
package kd.scmc.im.formplugin.acc.close;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class CloseAccountTaskTest {

    /**
     * The background close of setups 301 and 302: W1 fails on its submitted bill, W2 closes; the
     * task's custom data carries both rows' results and the progress.
     */
    @Test
    void closeChunkReportsRowResultsInTaskData() throws Exception {
        DataStore.load(Path.of("src/test/resources/screens9/closeacct.json"));
        String params = Files.readString(Path.of("src/test/resources/screens9/closetask-params.json"));
        Map<String, Object> printed = Launcher.run("call", CloseAccountTask.class.getName(), "execute",
                "{\"new\": \"" + CloseAccountTask.class.getName() + "\"}", "null", params);
        Map<?, ?> changed = (Map<?, ?>) printed.get("changed");
        Map<?, ?> task = (Map<?, ?>) ((List<?>) changed.get("sch_task")).get(0);
        JSONObject data = JSON.parseObject((String) task.get("data"));
        JSONObject returnData = data.getJSONObject("returndata");
        assertEquals("B", returnData.getJSONObject("0").getString("result"));
        assertEquals("A", returnData.getJSONObject("1").getString("result"));
        // Even after both rows finish, the task's progress is expected to stay at 99.
        assertEquals(99, data.getIntValue("progress"));
        assertEquals(1, ((List<?>) changed.get("im_closeaccountrecord")).size());
    }
}
