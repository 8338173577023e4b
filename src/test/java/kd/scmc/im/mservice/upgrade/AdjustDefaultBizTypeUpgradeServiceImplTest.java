/*
 * Calls AdjustDefaultBizTypeUpgradeServiceImpl.beforeExecuteSqlWithResult and checks its effect in
 * the database. Two things are read: the bill type parameters' JSON in fdata, and the
 * AdjustDefBizParam flag in t_im_invdbparam, which records that the adjustment ran.
 */
package kd.scmc.im.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class AdjustDefaultBizTypeUpgradeServiceImplTest {

    /**
     * This shared argument array is passed as the varargs of Launcher.run, so a test can run the
     * upgrade more than once with the same call.
     */
    private static final String[] CALL = {"call", AdjustDefaultBizTypeUpgradeServiceImpl.class.getName(),
        "beforeExecuteSqlWithResult", "\"1.0\"", "\"1\"", "\"scm\"", "\"x.sql\""};

    @Test
    void standardTypeDefaultMovesFrom510To515Once() throws Exception {
        DataStore.load(Path.of("src/test/resources/services/adjustbiztype.json"));

        Map<String, Object> printed = Launcher.run(CALL);

        assertEquals(true, ((Map<?, ?>) printed.get("result")).get("success"));
        String standard = value("select fdata as v from t_bas_billtypeparameter where fbilltypeid = 7001");
        assertTrue(standard.contains("{\"biztypenumber\":{\"number\":\"515\"},\"isdefault\":true}"), standard);
        assertTrue(value("select fdata as v from t_bas_billtypeparameter where fbilltypeid = 7002").contains("\"isdefault\":true"));
        assertEquals("1", value("select fvalue as v from t_im_invdbparam where fkey = 'AdjustDefBizParam'"));
        // A second run finds the flag already set to 1 and only logs that there is nothing to
        // update.
        assertEquals("no need to update", ((Map<?, ?>) Launcher.run(CALL).get("result")).get("log"));
    }

    @Test
    void disabled515LeavesTheUpgradeUnsuccessful() throws Exception {
        DataStore.load(Path.of("src/test/resources/services/adjustbiztype.json"));
        // With business type 515 disabled, the service reports failure and the flag stays at 0.
        DataStore.find("bd_biztype", 9515L).set("enable", "0");

        assertEquals(false, ((Map<?, ?>) Launcher.run(CALL).get("result")).get("success"));
        assertEquals("0", value("select fvalue as v from t_im_invdbparam where fkey = 'AdjustDefBizParam'"));
    }

    /**
     * Reads column v of the first row only, so every query passed here must alias its column as v.
     */
    private static String value(String sql) {
        try (DataSet rows = DB.queryDataSet("test", null, sql)) {
            return rows.next().getString("v");
        }
    }
}
