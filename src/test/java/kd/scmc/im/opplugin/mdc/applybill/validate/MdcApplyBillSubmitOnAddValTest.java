/*
 * Submits requisition apply and return apply bills from applysubmit.json through their submit
 * validators. The messages cover missing production info, rework rows, auxiliary properties,
 * configuration numbers and versions. The return apply validator uses its own wording for rework
 * rows.
 */
package kd.scmc.im.opplugin.mdc.applybill.validate;

import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.messages;
import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The submit checks of the requisition apply and return apply bills on their entries' materials. */
class MdcApplyBillSubmitOnAddValTest {

    @Test
    void eachRuleListsItsRowsOnceForTheBill() throws Exception {
        // Messages come grouped by rule, not by row. Row 4 appears twice, under the production
        // info rule and under the version rule, and each rule names each of its rows once. Bill 2
        // passes.
        Map<String, Object> printed = run("applysubmit.json", "op", "im_mdc_mftreqapplybill", "submit", MdcApplyBillSubmitOnAddVal.class.getName());

        assertEquals(List.of("APPLY-1: 第4行分录为物料不存在可用的物料生产信息。", "APPLY-1: 第5行分录为返工物料明细，不允许组件外领料申请。",
                "APPLY-1: 第2行分录物料启用辅助属性，辅助属性必填。", "APPLY-1: 第3行分录物料为配置件，配置号必填。",
                "APPLY-1: 第4行分录物料启用版本管理，物料版本必填。"), messages(printed));
        assertEquals(List.of(2L), printed.get("successPkIds"));
    }

    @Test
    void aReturnApplyGetsItsOwnReworkMessage() throws Exception {
        // Same data file with the return apply entity and validator. BACK-1 row 1 gets the return
        // apply wording for rework.
        Map<String, Object> printed = run("applysubmit.json", "op", "im_mdc_mftreturnapplybill", "submit", MdcBackApplyBillSubmitOnAddVal.class.getName());

        assertEquals(List.of("BACK-1: 第1行分录为返工物料明细，不允许组件外退料申请。", "BACK-1: 第2行分录物料启用辅助属性，辅助属性必填。"), messages(printed));
    }
}
