/*
 * Runs the tail-difference setting form with opkey adjustin_setting, opens the commonmapconfig F7,
 * sets mapping 51 and clicks OK. It then checks three places: the ids the F7 offered, the row read
 * back with DB.queryDataSet, and the rows Launcher reports as changed. Reading the table as well
 * as the change report shows that the OK click wrote the row.
 */
package kd.scmc.im.formplugin.adjustbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class TailDiffAdjustFromPluginTest {

    /** The adjust-in setting offers the enabled in-bill mappings and OK stores the one picked under its fixed id. */
    @Test
    void adjustInSettingStoresThePickedMapping() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/taildiff.json"));

        Map<String, Object> printed = Launcher.run("form", "im_taildiffadjust_setting", TailDiffAdjustFromPlugin.class.getName(),
                "--param", "opkey=\"adjustin_setting\"", "--f7", "commonmapconfig", "--set", "commonmapconfig=51", "--click", "btnok");

        // Only mapping 51 is selectable, so setting 51 is a valid pick.
        assertEquals(List.of(51L), ((Map<?, ?>) ((List<?>) printed.get("f7")).get(0)).get("selectable"));
        // The row is found by fopnum, the same opkey passed to the form, bound as a query
        // parameter.
        DataSet stored = DB.queryDataSet("test", new DBRoute("scm"),
                "select fid, fcommonmapid from t_im_tailadjust_setting where fopnum = ?", new Object[] {"adjustin_setting"});
        Row row = stored.next();
        // The stored fid must equal this fixed id.
        assertEquals(69584236548962518L, row.getLong("fid"));
        assertEquals(51L, row.getLong("fcommonmapid"));
        // changed maps each table name to the rows written to it; longValue() keeps the check
        // independent of the boxed number type.
        Map<?, ?> written = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("changed")).get("t_im_tailadjust_setting")).get(0);
        assertEquals(51L, ((Number) written.get("fcommonmapid")).longValue());
    }
}
