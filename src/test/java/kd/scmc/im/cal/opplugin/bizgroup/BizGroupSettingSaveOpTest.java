package kd.scmc.im.cal.opplugin.bizgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BizGroupSettingSaveOpTest {

    /**
     * The file is reloaded before the setting is returned, so every test edits fresh data.
     */
    private static DynamicObject load(long id) throws Exception {
        DataStore.load(Path.of("src/test/resources/services/bizgroupsetting.json"));
        return DataStore.find("im_bizgroupsetting", id);
    }

    private static Map<String, Object> save() {
        return Launcher.run("op", "im_bizgroupsetting", "save", BizGroupSettingSaveOp.class.getName());
    }

    private static DynamicObject row(long setting, int index) {
        return DataStore.find("im_bizgroupsetting", setting).getDynamicObjectCollection("groupbillentry").get(index);
    }

    /** Two valid type-A settings saved together: each is checked on its own rows and gets its select fields. */
    @Test
    void typeASettingsGetTheirRelationAndSelectFields() throws Exception {
        load(75L);

        Map<String, Object> printed = save();

        // The save messages serve as the failure text, so a failed save shows why.
        assertEquals(true, printed.get("success"), String.valueOf(printed.get("messages")));
        assertEquals("billentry.srcbillnumber", row(75L, 1).getString("relfield"));
        // Select fields alias each column by side, e.g. id as src_bizbillid on the source row.
        assertTrue(row(75L, 0).getString("selfield").startsWith("id as src_bizbillid,billentry.id as src_bizentryid,billno as src_billno,"));
        assertTrue(row(75L, 1).getString("selfield").contains("billentry.isovertrans as dest_islastentry"));
    }

    /** A long field related to a text field is selected as text and listed to be read back as a long. */
    @Test
    void aLongFieldMatchedWithTextIsCastToText() throws Exception {
        load(76L).getDynamicObjectCollection("relationentry").get(0).set("fieldkey0", "billno");

        save();

        // The long srcbillid is wrapped in TOCHAR to compare with the text billno. The alias keeps
        // the field's own name.
        assertTrue(row(76L, 1).getString("selfield").endsWith(",TOCHAR(billentry.srcbillid) as billentry.srcbillid"));
        // text2long names the same field, so its value is read back as a long.
        assertEquals("billentry.srcbillid", row(76L, 1).getString("text2long"));
    }

    /** Other group types mark every row "2" and refuse an object listed twice. */
    @Test
    void otherGroupTypesMarkEveryRowAndRefuseRepeatedObjects() throws Exception {
        // Switching to type B alone makes the save mark both rows type 2.
        load(76L).set("grouptype", "B");
        save();
        assertEquals(List.of("2", "2"), List.of(row(76L, 0).getString("type"), row(76L, 1).getString("type")));

        // Both rows now share one form id, which the save must refuse.
        row(76L, 1).set("formid", row(76L, 0).get("formid"));
        Map<String, Object> printed = save();

        assertEquals("调拨出库单业务对象重复，请检查", ((Map<?, ?>) ((List<?>) printed.get("messages")).get(0)).get("message"));
    }
}
