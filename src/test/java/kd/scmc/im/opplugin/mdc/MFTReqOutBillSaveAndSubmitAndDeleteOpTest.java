/*
 * Saves production order bills and checks three things. Empty outbound fields on a row are filled
 * in, a row that already has an outbound type keeps it, and a charge-off row gets a link to its
 * source entry.
 */
package kd.scmc.im.opplugin.mdc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class MFTReqOutBillSaveAndSubmitAndDeleteOpTest {

    @Test
    void saveFillsEmptyOutboundFieldsFromTheSchemeAndLinksChargeOffRows() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/reqoutsave.json"));

        Launcher.run("op", "im_mdc_mftproorder", "save", MFTReqOutBillSaveAndSubmitAndDeleteOp.class.getName());

        DynamicObject first = DataStore.find("im_mdc_mftproorder", 1L).getDynamicObjectCollection("billentry").get(0);
        // The first row gets outbound type 401, status 110, owner 100 of type bos_org and material
        // master 301.
        assertEquals(401L, first.getDynamicObject("outinvtype").getPkValue());
        assertEquals(110L, first.getDynamicObject("outinvstatus").getPkValue());
        assertEquals(100L, first.getDynamicObject("outowner").getPkValue());
        assertEquals("bos_org", first.getString("outownertype"));
        assertEquals(301L, first.getLong("materialmasterid"));
        DynamicObject typed = DataStore.find("im_mdc_mftproorder", 1L).getDynamicObjectCollection("billentry").get(1);
        // Row 1 keeps its own outbound type 402.
        assertEquals(402L, typed.getDynamicObject("outinvtype").getPkValue());
        DynamicObject chargeOff = DataStore.find("im_mdc_mftproorder", 2L).getDynamicObjectCollection("billentry").get(0);
        // Bill 2's charge-off row links to source entry 801.
        assertEquals(801L, chargeOff.getDynamicObjectCollection("billentry_lk").get(0).getLong("billentry_lk_sid"));
    }
}
