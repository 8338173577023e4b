/*
 * Runs AdjustBillSaveOp's save on the adjust bills in the data file through Launcher. It then
 * inspects the saved bills and the serial-number relation rows in sbs_billsnrelation. Each before
 * row (billentry) has nested after rows (afterentity) whose sub-source fields point at a
 * purchase-in row. The serial numbers linked to that source row are expected on both the before
 * row and the after row.
 */
package kd.scmc.im.opplugin.adjustbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class AdjustBillSaveOpTest {

    @Test
    void lotAdjustCarriesBeforeValuesAndSourceSerials() throws Exception {
        DataStore.load(Path.of("src/test/resources/adjust/save.json"));

        Map<String, Object> printed = Launcher.run("op", "im_adjustbill", "save", AdjustBillSaveOp.class.getName());

        // Bill 1 is the lot adjustment and bill 2 is the material adjustment checked below.
        assertEquals(List.of(1L, 2L), printed.get("successPkIds"));
        DynamicObject after = BusinessDataServiceHelper.loadSingle(1L, "im_adjustbill").getDynamicObjectCollection("billentry")
                .get(0).getDynamicObjectCollection("afterentity").get(0);
        assertEquals("T1", after.getString("tracknumber1"));
        assertEquals("CFG-1", after.getString("configuredcode1"));
        // a material adjustment carries nothing
        assertNull(BusinessDataServiceHelper.loadSingle(2L, "im_adjustbill").getDynamicObjectCollection("billentry")
                .get(0).getDynamicObjectCollection("afterentity").get(0).get("tracknumber1"));
        // the source row's serials go to the before row (11) and the after row (111)
        for (String row : new String[] {"billentry/11", "afterentity/111"}) {
            // Each entry is written as key/id. The filter matches relation rows by bill type,
            // entry key and entry id, and each entry must have two serials.
            QFilter filter = new QFilter("billtype", "=", "im_adjustbill").and("entrykey", "=", row.split("/")[0])
                    .and("entryid", "=", Long.valueOf(row.split("/")[1]));
            assertEquals(2, QueryServiceHelper.query("sbs_billsnrelation", "entryentity.snnumber", filter.toArray()).size(), row);
        }
    }

    @Test
    void everyBeforeRowsAfterRowsGetTheirSerials() throws Exception {
        // ADJ-031 gets a second before row (12) whose after row (121) comes from the same source row
        DataStore.loadJson(Files.readString(Path.of("src/test/resources/adjust/save.json")).replace("\"subsrcbillentryid\": 701}]}]",
                "\"subsrcbillentryid\": 701}]}, {\"id\": 12, \"material\": {\"ref\": \"bd_material\", \"id\": 501}, \"afterentity\": [{\"id\": 121,"
                        + " \"material1\": {\"ref\": \"bd_material\", \"id\": 501}, \"subsrcbillentity\": \"im_purinbill\", \"subsrcbillid\": 70, \"subsrcbillentryid\": 701}]}]"));

        Launcher.run("op", "im_adjustbill", "save", AdjustBillSaveOp.class.getName());

        QFilter filter = new QFilter("billtype", "=", "im_adjustbill").and("entrykey", "=", "afterentity").and("entryid", "=", 121L);
        assertEquals(2, QueryServiceHelper.query("sbs_billsnrelation", "entryentity.snnumber", filter.toArray()).size());
    }
}
