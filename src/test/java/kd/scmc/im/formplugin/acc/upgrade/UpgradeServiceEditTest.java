/*
 * Runs UpgradeServiceEdit on im_upgradeservice bill 1 three times over one loaded fixture. The
 * first run picks AdjustDefaultBizTypeUpgradeService, the second picks nothing, and the third
 * picks an unknown name. After the first run, DB.queryDataSet reads t_im_invdbparam to confirm
 * that AdjustDefBizParam now holds 1. The later runs each expect exactly one error and nothing
 * else shown.
 */
package kd.scmc.im.formplugin.acc.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class UpgradeServiceEditTest {

    /** The chosen upgrade service runs (its parameter row flips to 1) and the screen says so; none chosen, or an unknown one, is refused. */
    @Test
    void doServiceRunsTheChosenUpgradeService() throws Exception {
        DataStore.load(Path.of("src/test/resources/screens9/upgrade.json"));

        Map<String, Object> printed = Launcher.run("form", "im_upgradeservice", UpgradeServiceEdit.class.getName(), "--pk", "1",
                "--set", "upgradeservice=AdjustDefaultBizTypeUpgradeService", "--click", "doservice");

        assertEquals("执行成功。", ((Map<?, ?>) ((List<?>) printed.get("shown")).get(0)).get("text"));
        // try-with-resources closes the DataSet, and next() returns its first row.
        try (DataSet rows = DB.queryDataSet("test", null, "select fvalue as v from t_im_invdbparam where fkey = 'AdjustDefBizParam'")) {
            assertEquals("1", rows.next().getString("v"));
        }
        // The store is not reloaded, so the parameter change from the first run stays in place.
        printed = Launcher.run("form", "im_upgradeservice", UpgradeServiceEdit.class.getName(), "--pk", "1", "--click", "doservice");
        assertEquals(List.of(Map.of("kind", "error", "text", "请先选择字段升级微服务。")), printed.get("shown"));
        printed = Launcher.run("form", "im_upgradeservice", UpgradeServiceEdit.class.getName(),
                "--pk", "1", "--set", "upgradeservice=NoSuchUpgradeService", "--click", "doservice");
        assertEquals(List.of(Map.of("kind", "error", "text", "no service NoSuchUpgradeService in scmc.im")), printed.get("shown"));
    }
}
