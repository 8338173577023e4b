/*
 * Runs the submit, unsubmit and unaudit plug-ins of the transform bills on im_adjustbill. Every
 * test loads bizgroup.json and checks the records in im_bgrecord. Submit leaves one completed
 * record that holds the bill and its source. Unsubmit deletes record 601, and unaudit marks rows
 * deleted. The last test flips every fvalue from "1" to "0" and expects unsubmit to leave record
 * 601 as loaded.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** The transform bills' submit, unsubmit and unaudit plug-ins keep the business-group records. */
class TransFormBillTplOpTest {

    private static final Path FILE = Path.of("src/test/resources/tplaudit/bizgroup.json");

    @Test
    void submitRecordsTheBillWithItsSource() throws Exception {
        DataStore.load(FILE);

        Launcher.run("op", "im_adjustbill", "submit", TransFormBillTplSubmitOp.class.getName());

        // The records are copied into a list so they can be read by index.
        List<DynamicObject> records = List.copyOf(DataStore.all("im_bgrecord"));
        assertEquals(1, records.size());
        assertTrue(records.get(0).getBoolean("iscompleted"));
        // The first entry row has type "1", and the second carries biz bill 401.
        assertEquals("1", records.get(0).getDynamicObjectCollection("entryentity").get(0).getString("type"));
        assertEquals(401L, records.get(0).getDynamicObjectCollection("entryentity").get(1).getLong("bizbillid"));
    }

    @Test
    void unsubmitDeletesTheRecordLeftOneSided() throws Exception {
        DataStore.load(FILE);

        Launcher.run("op", "im_adjustbill", "unsubmit", TransFormBillTplUnSubmitOp.class.getName());

        // Record 601 is deleted outright, not marked.
        assertNull(DataStore.find("im_bgrecord", 601L));
    }

    @Test
    void unauditMarksTheBillsRowsDeleted() throws Exception {
        DataStore.load(FILE);

        Launcher.run("op", "im_adjustbill", "unaudit", TransFormBillTplUnAuditOp.class.getName());

        DynamicObject record = DataStore.find("im_bgrecord", 601L);
        assertFalse(record.getBoolean("iscompleted"));
        // The record stays, not completed, and its second row is marked isdel.
        assertTrue(record.getDynamicObjectCollection("entryentity").get(1).getBoolean("isdel"));
    }

    @Test
    void outsideBizGroupModeNothingIsRecorded() throws Exception {
        DataStore.loadJson(Files.readString(FILE, StandardCharsets.UTF_8).replace("\"fvalue\": \"1\"", "\"fvalue\": \"0\""));

        Launcher.run("op", "im_adjustbill", "unsubmit", TransFormBillTplUnSubmitOp.class.getName());

        // Record 601 is still present and complete, unlike the deletion that unsubmit makes with
        // the parameter on.
        assertTrue(DataStore.find("im_bgrecord", 601L).getBoolean("iscompleted"));
    }
}
