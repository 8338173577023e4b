/*
 * Runs clearDirtyLkDataop on save of production feed orders and omClearDirtyLkDataop on submit of
 * outsourcing feed orders, then reads the link ids under each entry's billentry_lk. With
 * dirtylk.json and omdirtylk.json, rows added to a bill lose their component list links, while
 * kept rows and charge-off bills keep theirs.
 */
package kd.scmc.im.opplugin.mdc.feed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** Saving drops the links of added rows to the order's component list; kept rows and charge-offs keep theirs. */
class ClearDirtyLkDataopTest {

    /**
     * row is a zero-based index into billentry. The pk values of the link rows come back in stored
     * order, and a missing bill makes find's result throw on use.
     */
    private static List<Object> linkIds(String entity, long billId, int row) {
        DynamicObjectCollection entries = DataStore.find(entity, billId).getDynamicObjectCollection("billentry");
        return entries.get(row).getDynamicObjectCollection("billentry_lk").stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void productionFeedOrderSaveDropsComponentListLinksOfAddedRows() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/dirtylk.json"));

        Launcher.run("op", "im_mdc_mftfeedorder", "save", clearDirtyLkDataop.class.getName());

        // Bill 1 rows 0 and 1 and bill 2 row 0 each end with a single link: 112, 121 and 211.
        assertEquals(List.of(112L), linkIds("im_mdc_mftfeedorder", 1L, 0));
        assertEquals(List.of(121L), linkIds("im_mdc_mftfeedorder", 1L, 1));
        assertEquals(List.of(211L), linkIds("im_mdc_mftfeedorder", 2L, 0));
    }

    @Test
    void outsourcingFeedOrderSubmitDropsOutsourcingComponentListLinks() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/omdirtylk.json"));

        // Same check on outsourcing bills. Only the first row of each bill is read.
        Launcher.run("op", "im_mdc_omfeedorder", "submit", omClearDirtyLkDataop.class.getName());

        assertEquals(List.of(112L), linkIds("im_mdc_omfeedorder", 1L, 0));
        assertEquals(List.of(211L), linkIds("im_mdc_omfeedorder", 2L, 0));
    }
}
