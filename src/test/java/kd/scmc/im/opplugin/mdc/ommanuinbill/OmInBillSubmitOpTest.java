/*
 * Submits outsourcing inbound bills from ominsubmit.json with OmInBillSubmitOp. The first test
 * checks the quantities the op resets on each bill's first entry. The second adds the generic lot
 * number validator by class name and expects the op's own outsourcing lot check to report instead,
 * leaving out bills of model type B.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.messages;
import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

class OmInBillSubmitOpTest {

    private static BigDecimal qty(long billId, String field) {
        DynamicObject entry = DataStore.find("im_mdc_ominbill", billId).getDynamicObjectCollection("billentry").get(0);
        // stripTrailingZeros and then toPlainString make the text independent of the stored scale,
        // so 10.00 compares as "10".
        return entry.getBigDecimal(field).stripTrailingZeros();
    }

    @Test
    void submitRestartsTheReturnedEstimatedVerifiedAndVmiSettledQuantities() throws Exception {
        run("ominsubmit.json", "op", "im_mdc_ominbill", "submit", OmInBillSubmitOp.class.getName());

        // After submit, bill 1 has returnqty 0 and 10 remaining to return (base 20), unverifyqty
        // 10 with remainjoinpricebaseqty 20, and vmiremainsettleqty 10.
        assertEquals(List.of("0", "10", "20", "10", "20", "10"), List.of(qty(1, "returnqty"), qty(1, "remainreturnqty"), qty(1, "remainreturnbaseqty"),
                qty(1, "unverifyqty"), qty(1, "remainjoinpricebaseqty"), qty(1, "vmiremainsettleqty")).stream().map(BigDecimal::toPlainString).toList());
        // OMIN-3 is not a VMI bill: its settled quantity stays.
        assertEquals(BigDecimal.ONE, qty(3, "vmisettleqty"));
    }

    @Test
    void theOutsourcingLotCheckReplacesTheGenericOneAndSkipsModelTypeB() throws Exception {
        // The extra argument is the generic LotNumSaveValidator's class name.
        Map<String, Object> printed = run("ominsubmit.json", "op", "im_mdc_ominbill", "submit", OmInBillSubmitOp.class.getName(),
                "kd.scmc.im.validator.tpl.LotNumSaveValidator");

        // Only OMIN-2 gets the lot message; bills 1 and 3 pass.
        assertEquals(List.of("OMIN-2: 物料明细第1行：物料启用了批号管理，批号必填。"), messages(printed));
        assertEquals(List.of(1L, 3L), printed.get("successPkIds"));
    }
}
