/*
 * Checks deleting business-group records, and the completion helper, against bgrecord.json, which
 * each test reloads first. deleteRecord is called through Launcher with a map from entity to bill
 * ids and a flag. With "true", record 62 is gone and record 61 keeps two entries and is not
 * completed. With "false", the row is kept and marked isdel. The last test calls
 * BizGroupRecordCompletedHelper directly after preparing record 61.
 */
package kd.scmc.im.cal.business.bizgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BizGroupRecordDelete4ImTest {

    private static final String FILE = "src/test/resources/services/bgrecord.json";

    @Test
    void physicalDeleteDropsOneSidedRecordsAndRecomputesTheRest() throws Exception {
        DataStore.load(Path.of(FILE));

        // The second argument is the physical-delete flag; the next test passes "false" for the
        // logical case.
        Map<String, Object> printed = Launcher.run("call", BizGroupRecordDelete4Im.class.getName(), "deleteRecord",
                "{\"im_transinbill\": [3001]}", "true");

        // The printed result lists four items for bill 3001's delete.
        assertEquals(4, ((List<?>) printed.get("result")).size());
        assertNull(DataStore.find("im_bgrecord", 62L));
        DynamicObject kept = DataStore.find("im_bgrecord", 61L);
        assertEquals(2, kept.getDynamicObjectCollection("entryentity").size());
        assertFalse(kept.getBoolean("iscompleted"));
    }

    /** A logical delete keeps the row, so the record keeps both sides; the row leaves the totals. */
    @Test
    void logicalDeleteMarksTheRowsOnly() throws Exception {
        DataStore.load(Path.of(FILE));

        Launcher.run("call", BizGroupRecordDelete4Im.class.getName(), "deleteRecord", "{\"im_transinbill\": [3001]}", "false");

        DynamicObject record = DataStore.find("im_bgrecord", 62L);
        assertTrue(record.getDynamicObjectCollection("entryentity").get(1).getBoolean("isdel"));
        assertFalse(record.getBoolean("iscompleted"));
    }

    @Test
    void lastTransferInRowCompletesTheRecord() throws Exception {
        DataStore.load(Path.of(FILE));
        // Record 61 is reset to not completed and its second entry's baseqty is set to 1, so the
        // helper has a state to change.
        DataStore.find("im_bgrecord", 61L).set("iscompleted", false);
        DataStore.find("im_bgrecord", 61L).getDynamicObjectCollection("entryentity").get(1).set("baseqty", 1);

        // The helper gets the bill ids, the entry ids, and null as its third argument. Bill 3002
        // row 30021 is expected to complete record 61.
        Launcher.run("call", BizGroupRecordCompletedHelper.class.getName(), "setBizGroupCompleted", "[3002]", "[30021]", "null");

        assertTrue(DataStore.find("im_bgrecord", 61L).getBoolean("iscompleted"));
    }
}
