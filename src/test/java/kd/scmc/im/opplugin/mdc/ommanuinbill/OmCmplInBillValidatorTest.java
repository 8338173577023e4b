/*
 * Audits outsourcing completion inbound bills from omcmplaudit.json with OmCmplInBillValidator.
 * The first test checks that an entry with no order row does not end the complete-pick check. The
 * second adds a return-direction copy of OCIN-1 on the same order rows and expects that copy to
 * pass unchecked.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.messages;
import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmCmplInBillValidator;

class OmCmplInBillValidatorTest {

    @Test
    void anEntryWithoutOrderRowDoesNotEndTheCompletePickCheck() throws Exception {
        Map<String, Object> printed = run("omcmplaudit.json", "op", "im_mdc_omcmplinbill", "audit", OmCmplInBillValidator.class.getName());

        // No bill passes, and only one message is raised: OCIN-1's under-issued product P-301.
        assertEquals(List.of(), printed.get("successPkIds"));
        assertEquals(1, messages(printed).size());
        assertEquals(true, messages(printed).get(0).startsWith("OCIN-1: 存在未完全领料的物料：入库产品编码[P-301]"));
    }

    /** A bill of return direction audited with a checked bill of the same order row is not checked itself. */
    @Test
    void aReturnDirectionBillOnACheckedOrderRowIsLeftOut() throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/omcmplaudit.json"));
        // The copy gets its own copy of the scheme with bizdirection "1", id 2 and number OCIN-2.
        // Its entry ids are set to 0 before it is saved.
        DynamicObject back = DataStore.copy(DataStore.find("im_mdc_omcmplinbill", 1L));
        DynamicObject scheme = DataStore.copy(back.getDynamicObject("invscheme"));
        scheme.set("bizdirection", "1");
        back.set("invscheme", scheme);
        back.set("id", 2L);
        back.set("billno", "OCIN-2");
        back.getDynamicObjectCollection("billentry").forEach(row -> row.set("id", 0L));
        DataStore.save(back);

        // Only bill 2 passes, so OCIN-1 is still refused.
        Map<String, Object> printed = Launcher.run("op", "im_mdc_omcmplinbill", "audit", OmCmplInBillValidator.class.getName());

        assertEquals(List.of(2L), printed.get("successPkIds"));
    }
}
