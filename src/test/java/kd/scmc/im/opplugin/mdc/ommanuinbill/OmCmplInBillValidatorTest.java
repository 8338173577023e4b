package kd.scmc.im.opplugin.mdc.ommanuinbill;

import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.messages;
import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmCmplInBillValidator;

class OmCmplInBillValidatorTest {

    @Test
    void anEntryWithoutOrderRowDoesNotEndTheCompletePickCheck() throws Exception {
        Map<String, Object> printed = run("omcmplaudit.json", "op", "im_mdc_omcmplinbill", "audit", OmCmplInBillValidator.class.getName());

        assertEquals(List.of(), printed.get("successPkIds"));
        assertEquals(1, messages(printed).size());
        assertEquals(true, messages(printed).get(0).startsWith("OCIN-1: 存在未完全领料的物料：入库产品编码[P-301]"));
    }
}
