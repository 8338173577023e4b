/*
 * Runs the inventory inspection bill validators through Launcher.run on data that DataStore loads,
 * either from a JSON file or from an inline JSON string. Each run's result is read as printed
 * values: the ids of the bills that passed, the messages reduced to "billno message" lines, and in
 * one test the recorded calls. The save tests cover whether a material may be inspected, whether
 * in and out inventory types match, and whether the quantity matches the upstream inspectable
 * quantity. The customer_return test covers the push validator. Each test loads its own data
 * before it runs.
 */
package kd.scmc.im.validator.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvInspectValidatorsTest {

    /** The printed messages as "billno message". */
    private static List<String> messages(Map<String, Object> printed) {
        // Each printed message map is flattened to its billno, a space and its message text, in
        // printed order, so the assertions compare plain strings.
        return ((List<?>) printed.get("messages")).stream().map(m -> ((Map<?, ?>) m).get("billno") + " " + ((Map<?, ?>) m).get("message"))
                .collect(Collectors.toList());
    }

    /** The material, the in and out inventory types and the upstream inspectable quantity are checked on save. */
    @Test
    void saveChecksMaterialInventoryTypesAndUpstreamQty() throws Exception {
        DataStore.load(Path.of("src/test/resources/inspect/save.json"));

        // All three save validators run in one operation, so the expected list mixes messages from
        // each of them in the order they were printed.
        Map<String, Object> printed = Launcher.run("op", "im_invinspectbill", "save", InvInspectMaterialValidator.class.getName(),
                InvInspectEntryInvTypeValidator.class.getName(), InvInspectBillSaveValidator.class.getName());

        // INSP-002 fails two checks on the same first row. INSP-003's message compares its base
        // quantity with the base quantity of the upstream sm_delivernotice row for the same
        // material.
        assertEquals(List.of("INSP-002 物料明细第1行：该行物料不是可质检物料。", "INSP-002 物料明细第1行：【出库库存类型】和【入库库存类型】需一致。",
                "INSP-003 INSP-003 Bolt （M01）基本数量需与sm_delivernotice Bolt （M01）基本数量相等。"), messages(printed));
    }

    @Test
    void withKC0003TheInspectionServiceDecides() {
        // KC0003 is enabled, so the inspection config decides: inventory info 601 points to
        // material 501, which has a qc_inspectcfg row at org 100. Inventory info 602 points to
        // 502, which has none, so only the second row is reported.
        DataStore.loadJson("{\"sbs_intersystemcallconf\": [{\"id\": 1, \"number\": \"KC0003\", \"enable\": true}],"
                + "\"bd_biztype\": [{\"id\": 430, \"number\": \"430\"}],"
                + "\"qc_inspectcfg\": [{\"id\": 1, \"material\": {\"ref\": \"bd_material\", \"id\": 501}, \"inspectorg\": {\"ref\": \"bos_org\", \"id\": 100}}],"
                + "\"bd_materialinventoryinfo\": [{\"id\": 601, \"masterid\": {\"ref\": \"bd_material\", \"id\": 501}},"
                + " {\"id\": 602, \"masterid\": {\"ref\": \"bd_material\", \"id\": 502}}],"
                + "\"im_invinspectbill\": [{\"id\": 1, \"billno\": \"I1\", \"biztype\": {\"ref\": \"bd_biztype\", \"id\": 430}, \"billentry\": ["
                + " {\"material\": {\"ref\": \"bd_materialinventoryinfo\", \"id\": 601}, \"insporg\": {\"ref\": \"bos_org\", \"id\": 100}},"
                + " {\"material\": {\"ref\": \"bd_materialinventoryinfo\", \"id\": 602}, \"insporg\": {\"ref\": \"bos_org\", \"id\": 100}}]}]}");

        Map<String, Object> printed = Launcher.run("op", "im_invinspectbill", "save", InvInspectMaterialValidator.class.getName());

        // the first row's material is inspected at org 100; the second's is not, whatever its own flag says
        assertEquals(List.of("I1 物料明细第2行：该行物料不可质检，请检查物料质检信息。"), messages(printed));
        // One call is recorded for the bill's two rows, so here the service is asked once for the
        // whole bill, not once per row.
        assertEquals(1, ((List<?>) printed.get("calls")).size());
    }

    @Test
    void upstreamRowsNotForInspectionAreLeftOut() {
        // The upstream return apply has rows of 6 and 4 marked for inspection and a row of 5 that
        // is not. Only 6 + 4 = 10 equals the bill's base quantity of 10, so the bill passes only
        // when the unmarked row is excluded.
        DataStore.loadJson("{\"bd_material\": [{\"id\": 501, \"number\": \"M01\", \"name\": \"Bolt\"}],"
                + "\"bd_materialinventoryinfo\": [{\"id\": 601, \"masterid\": {\"ref\": \"bd_material\", \"id\": 501}}],"
                + "\"sm_returnapply\": [{\"id\": 9, \"billentry\": ["
                + " {\"materialmasterid\": {\"ref\": \"bd_material\", \"id\": 501}, \"baseqty\": 6, \"isinspect\": true},"
                + " {\"materialmasterid\": {\"ref\": \"bd_material\", \"id\": 501}, \"baseqty\": 4, \"isinspect\": true},"
                + " {\"materialmasterid\": {\"ref\": \"bd_material\", \"id\": 501}, \"baseqty\": 5, \"isinspect\": false}]}],"
                + "\"im_invinspectbill\": [{\"id\": 1, \"billno\": \"I1\", \"billentry\": ["
                + " {\"material\": {\"ref\": \"bd_materialinventoryinfo\", \"id\": 601}, \"baseqty\": 10, \"srcbillentity\": \"sm_returnapply\", \"srcbillid\": 9}]}]}");

        Map<String, Object> printed = Launcher.run("op", "im_invinspectbill", "save", InvInspectBillSaveValidator.class.getName());

        assertEquals(List.of(1L), printed.get("successPkIds"));
    }

    @Test
    void customerReturnNeedsAnAuditedSaleReturnWithUnqualifiedQty() throws Exception {
        DataStore.load(Path.of("src/test/resources/inspect/push.json"));

        Map<String, Object> printed = Launcher.run("op", "im_invinspectbill", "customer_return", InvInspectBillPushValidator.class.getName());

        // Of the push fixture's bills, only id 4 passes. INSP-203 gets two messages because it
        // fails both the audited sale-return condition and the unqualified quantity check.
        assertEquals(List.of(4L), printed.get("successPkIds"));
        assertEquals(List.of("INSP-201 单据状态已审核且业务类型为物料类销售退货才可操作。", "INSP-202 单据状态已审核且业务类型为物料类销售退货才可操作。",
                "INSP-203 单据状态已审核且业务类型为物料类销售退货才可操作。", "INSP-203 未获取到检验结果，请检查【不合格基本数量】。"), messages(printed));
    }
}
