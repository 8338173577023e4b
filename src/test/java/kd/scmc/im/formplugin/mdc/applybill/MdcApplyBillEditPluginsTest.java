/*
 * Each test loads applybill.json, opens a new bill of one entity under one edit plugin through the
 * Launcher, and compares one text line built from the printed result. The line holds four parts:
 * materialtype, bill type, biz type and the locked fields.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** The new-bill defaults of the four apply-bill screens. */
class MdcApplyBillEditPluginsTest {

    @BeforeEach
    void load() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens12/applybill.json"));
    }

    /** Prints materialtype, bill type number, biz type number and the locked fields of a new bill. */
    private static String newBill(String entity, Class<?> plugin) {
        Map<String, Object> printed = Launcher.run("form", entity, plugin.getName());
        Map<?, ?> bill = (Map<?, ?>) printed.get("bill");
        // Parts are joined by spaces. For example, "A im_mdc_mftreqapplybill_BT_S 320 [billtype]"
        // is materialtype A, the bill type number, biz type number 320, then the key set of the
        // printed locked map. An empty set prints as "[]".
        return bill.get("materialtype") + " " + ((Map<?, ?>) bill.get("billtype")).get("number") + " "
                + ((Map<?, ?>) bill.get("biztype")).get("number") + " " + ((Map<?, ?>) printed.get("locked")).keySet();
    }

    @Test
    void mftRequestApply() {
        assertEquals("A im_mdc_mftreqapplybill_BT_S 320 [billtype]", newBill("im_mdc_mftreqapplybill", MdcMftApplyBillEditPlugin.class));
    }

    @Test
    void omRequestApply() {
        assertEquals("C im_mdc_omreqapplybill_BT_S WX110 [billtype]", newBill("im_mdc_omreqapplybill", MdcOmApplyBillEditPlugin.class));
    }

    @Test
    void mftReturnApply() {
        // The return screen expects the same defaults as the request screen of its kind, but with
        // no field locked.
        assertEquals("A im_mdc_mftreturnapplybill_BT_S 320 []", newBill("im_mdc_mftreturnapplybill", MdcBackMftApplyBillEditPlugin.class));
    }

    @Test
    void omReturnApplyTakesTheOmReturnTypes() {
        // This uses the same entity as mftReturnApply with a different plugin, and expects
        // materialtype C and biz type WX110 instead of A and 320. The difference comes only from
        // the plugin class passed in.
        assertEquals("C im_mdc_mftomreapplybill_BT_S WX110 []", newBill("im_mdc_mftreturnapplybill", MdcOmBackMftApplyBillEditPlugin.class));
    }
}
