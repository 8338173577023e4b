/*
 * Runs fixlink on a feed order and checks that an entry row with no link gets one to its source
 * component line, while a row that already had a link keeps exactly one.
 */
package kd.scmc.im.opplugin.mdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class MFTReqOutBillFixLinkOpTest {

    @Test
    void aFeedOrderRowWithoutLinkGetsOneToItsComponentLine() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/fixlink.json"));

        Map<String, Object> printed = Launcher.run("op", "im_mdc_mftfeedorder", "fixlink", MFTReqOutBillFixLinkOp.class.getName());

        DynamicObjectCollection entries = DataStore.find("im_mdc_mftfeedorder", 1L).getDynamicObjectCollection("billentry");
        DynamicObject link = entries.get(0).getDynamicObjectCollection("billentry_lk").get(0);
        // The link holds stable id 7001, source bill 80 and source entry 801. They are compared as
        // one list, so a mix-up between fields fails the test.
        assertEquals(List.of(7001L, 80L, 801L), List.of(link.getLong("billentry_lk_stableid"), link.getLong("billentry_lk_sbillid"),
                link.getLong("billentry_lk_sid")));
        // Row 1 ends with one link, so fixlink does not add a second.
        assertEquals(1, entries.get(1).getDynamicObjectCollection("billentry_lk").size());
        // the bill printed is the one stored with its saved link
        assertTrue(printed.get("bills").toString().contains("billentry_lk_sid=801"));
    }
}
