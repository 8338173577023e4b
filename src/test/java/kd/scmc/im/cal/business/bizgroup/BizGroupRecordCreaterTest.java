package kd.scmc.im.cal.business.bizgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BizGroupRecordCreaterTest {

    private static final String FILE = "src/test/resources/services/bizgroup.json";

    /**
     * Every call reloads the file, so records saved by earlier tests are gone. The ids are passed
     * as a JSON array literal.
     */
    private static Map<String, Object> create(String ids, String entity, boolean isByDestBill) throws Exception {
        DataStore.load(Path.of(FILE));
        return Launcher.run("call", BizGroupRecordCreater.class.getName(), "createRecord",
                "{\"new\": \"" + BizGroupRecordCreater.class.getName() + "\", \"args\": [" + ids + ", \"" + entity + "\", " + isByDestBill + "]}");
    }

    private static DynamicObject onlyRecord() {
        // This fails unless exactly one record exists, so a run that splits or duplicates the
        // record is caught here.
        assertEquals(1, DataStore.all("im_bgrecord").size());
        return DataStore.all("im_bgrecord").iterator().next();
    }

    /** Standard setting: the audited transfer-in joins its transfer-out row; the saved one (status A) fails the filter. */
    @Test
    void standardSettingJoinsTheFilteredBillsToTheirSource() throws Exception {
        Map<String, Object> printed = create("[3001, 3002]", "im_transinbill", true);

        // Bill 3001 comes back with its source bill 3100, sorted because order is not asserted.
        // Bill 3002 is missing because it fails the filter.
        assertEquals(List.of(3001L, 3100L), ((List<?>) printed.get("result")).stream().sorted().toList());
        DynamicObject record = onlyRecord();
        assertEquals("31001", record.getString("groupvalue"));
        // Each entry prints as type:bizentryid. The group value equals the type-0 entry's id.
        assertEquals(List.of("0:31001", "1:30011"), record.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("type") + ":" + r.getString("bizentryid")).toList());
    }

    /** A second run for the same bills finds their record and adds nothing to it. */
    @Test
    void aSecondRunKeepsTheOneRecord() throws Exception {
        create("[3001]", "im_transinbill", true);

        // The data is not reloaded here, so this run sees the record the first run saved.
        Map<String, Object> printed = Launcher.run("call", BizGroupRecordCreater.class.getName(), "createRecord",
                "{\"new\": \"" + BizGroupRecordCreater.class.getName() + "\", \"args\": [[3001], \"im_transinbill\", true]}");

        assertEquals(List.of(3001L, 3100L), ((List<?>) printed.get("result")).stream().sorted().toList());
        // There are still two entries: the existing record is reused, not extended.
        assertEquals(2, onlyRecord().getDynamicObjectCollection("entryentity").size());
    }

    /** The return-apply setting is served by its expand-point implementation, found by the plug-in proxy. */
    @Test
    void returnApplyPluginLinksTheRedBillToTheBlueEntry() throws Exception {
        create("[5100]", "im_saloutbill", true);

        DynamicObject record = onlyRecord();
        assertEquals("5005#", record.getString("groupvalue"));
        assertEquals(1701657031800350720L, record.getLong("bgsetting"));
        assertEquals(2, record.getDynamicObjectCollection("entryentity").size());
    }

    /** Called alone, the plug-in returns its unsaved record, printed by its fields: one type-0 and one type-1 entry. */
    @Test
    @SuppressWarnings("unchecked")
    void returnApplyPluginReturnsTheUnsavedRecord() throws Exception {
        DataStore.load(Path.of(FILE));
        // The plug-in is called directly with bill 5100, an empty list and true. Nothing is saved,
        // so the record is read from the printout.
        Map<String, Object> printed = Launcher.run("call", ReturnApplyBillGroupPlugin.class.getName(), "createGroupRecord", "[5100]", "[]", "true");

        Map<String, Object> record = ((List<Map<String, Object>>) printed.get("result")).get(0);
        assertEquals("5005#", record.get("groupvalue"));
        // Entry order matters: the blue entry 5005 comes before the red bill's entry 5101.
        assertEquals(List.of(5005L, 5101L), ((List<Map<String, Object>>) record.get("entryentity")).stream().map(r -> r.get("bizentryid")).toList());
    }

    /** From the blue bill's side the plug-in finds the red bill through the return apply. */
    @Test
    void returnApplyPluginFindsTheRedBillFromTheBlueOne() throws Exception {
        // With isByDestBill false, the given bill 5000 is the blue one, and red bill 5100 is found
        // from it.
        Map<String, Object> printed = create("[5000]", "im_saloutbill", false);

        assertEquals(List.of(5000L, 5100L), ((List<?>) printed.get("result")).stream().sorted().toList());
        assertEquals("5005#", onlyRecord().getString("groupvalue"));
    }
}
