/*
 * Runs each upgrade service's beforeExecuteSqlWithResult through Launcher against upgrade.json and
 * checks the target tables on the scm route by row count. The printed changed map lists the rows
 * written per table and is absent when nothing was written.
 */
package kd.scmc.im.mservice.mdc.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** The four upgrade services copy the requisition link tables into the production-requisition ones. */
class MDCProUpgradeServicesTest {

    @BeforeEach
    void load() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/upgrade.json"));
    }

    /**
     * Every service gets the same four arguments; only the class differs.
     */
    private static Map<String, Object> upgrade(Class<?> service) {
        return Launcher.run("call", service.getName(), "beforeExecuteSqlWithResult", "\"5.0\"", "\"1\"", "\"scm\"", "\"mdc.sql\"");
    }

    /**
     * Counts the rows with a plain SQL count. Try-with-resources closes the DataSet after its
     * single row is read.
     */
    private static int count(String table) {
        try (DataSet rows = DB.queryDataSet("count", new DBRoute("scm"), "select count(1) as count from " + table)) {
            return rows.next().getInteger("count");
        }
    }

    @Test
    void entryLinksAreCopiedOnceAndARerunCopiesNothing() {
        Map<String, Object> printed = upgrade(MDCProELkUpgradeServiceImpl.class);

        assertEquals(3, ((List<?>) ((Map<?, ?>) printed.get("changed")).get("t_im_mdc_probillentry_lk")).size());
        assertFalse(upgrade(MDCProELkUpgradeServiceImpl.class).containsKey("changed"));
        assertEquals(3, count("t_im_mdc_probillentry_lk"));
    }

    /**
     * The header link table already holds one row in the data file, so the service writes nothing
     * and the count stays at one.
     */
    @Test
    void headerLinksAreLeftWhenTheTargetHasRows() {
        assertFalse(upgrade(MDCProLkUpgradeServiceImpl.class).containsKey("changed"));
        assertEquals(1, count("t_im_mdc_probill_lk"));
    }

    @Test
    void trackerRowsAreCopied() {
        upgrade(MDCProTCUpgradeServiceImpl.class);

        assertEquals(1, count("t_im_mdc_probill_tc"));
    }

    @Test
    void writeBackRowsAreCopied() {
        upgrade(MDCProWBUpgradeServiceImpl.class);

        assertEquals(2, count("t_im_mdc_probill_wb"));
    }
}
