/*
 * Unsubmits bill 1 of im_otherinbill from unsubmit.json. The bill must return to status A, its
 * business-group record 701 must be deleted, and serial relation 801 must go back to status A.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BillTplUnSubmitOpTest {

    @Test
    void unsubmitDropsGroupRecordAndReleasesSerials() throws Exception {
        DataStore.load(Path.of("src/test/resources/tplsave/unsubmit.json"));

        Launcher.run("op", "im_otherinbill", "unsubmit", BillTplUnSubmitOp.class.getName());

        assertEquals("A", DataStore.find("im_otherinbill", 1L).getString("billstatus"));
        assertNull(DataStore.find("im_bgrecord", 701L));
        assertEquals("A", DataStore.find("sbs_billsnrelation", 801L).getString("billstatus"));
    }
}
