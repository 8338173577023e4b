/*
 * Saves the template bills from save.json and checks the stamps the save writes and the serial
 * relations it keeps. Both bills save even though a message reports more serial numbers than the
 * base quantity. Bill 1 gets its business time as book date and user 1 as last updater. The old
 * relation 801 is gone, and a relation for entry 11 holds two serial rows.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BillTplSaveOpTest {

    @Test
    void bookDateStampsAndSerialRelations() throws Exception {
        DataStore.load(Path.of("src/test/resources/tplsave/save.json"));

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "save", BillTplSaveOp.class.getName());

        assertEquals(List.of(1L, 2L), printed.get("successPkIds"));
        // The serial count message appears while both bills still succeed, so this check does not
        // block the save.
        assertTrue(printed.get("messages").toString().contains("序列号个数(2)大于基本数量(1)"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "im_purinbill");
        assertEquals(bill.getDate("biztime"), bill.getDate("bookdate"));
        assertEquals(1L, bill.getDynamicObject("lastupdateuser").getPkValue());
        // %tF formats the date as year-month-day, so the comparison ignores the time of day.
        assertEquals("2024-05-01", String.format("%tF", DataStore.find("im_purinbill", 2L).getDate("bookdate")));
        assertNull(DataStore.find("sbs_billsnrelation", 801L));
        // The relation is found by entry id, not by key 801, because 801 no longer exists.
        DynamicObject relation = BusinessDataServiceHelper.loadSingle("sbs_billsnrelation", null,
                new kd.bos.orm.query.QFilter("entryid", "=", 11L).toArray());
        assertEquals(2, relation.getDynamicObjectCollection("entryentity").size());
    }
}
