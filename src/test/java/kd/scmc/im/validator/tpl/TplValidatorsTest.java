/*
 * Runs the inventory template validators on submit. They cover the inventory scheme's in-update
 * fields and ranges, qty against base qty where the unit is the base unit, and the warehouse
 * setup's material and operator scopes. The run helper loads a file from the checks folder and
 * submits the given entity with one validator. Other tests build their data inline. Messages are
 * compared as "billno level message" lines, so an Error and a Warning for the same rule stay
 * distinct.
 */
package kd.scmc.im.validator.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class TplValidatorsTest {

    /** The printed messages as "billno level message". */
    private static List<String> messages(Map<String, Object> printed) {
        return ((List<?>) printed.get("messages")).stream()
                .map(m -> ((Map<?, ?>) m).get("billno") + " " + ((Map<?, ?>) m).get("level") + " " + ((Map<?, ?>) m).get("message"))
                .collect(Collectors.toList());
    }

    private static Map<String, Object> run(String file, String entity, Class<?> validator) throws Exception {
        // The data is loaded before each run, and the path is built from the checks folder plus
        // the file name.
        DataStore.load(Path.of("src/test/resources/checks/" + file));
        return Launcher.run("op", entity, "submit", validator.getName());
    }

    @Test
    void inUpdateFieldsMustBeFilledAndInsideTheSchemeRanges() throws Exception {
        Map<String, Object> printed = run("invscheme.json", "im_purinbill", BillInvSchemeValidator.class);

        // PIN-204 is out of range too, but business type 350 is not range-checked;
        // PIN-205's empty owner type is reported, no longer thrown on in the range check
        assertEquals(List.of(1L, 4L), printed.get("successPkIds"));
        // One empty ownertype yields two messages for the same row: the empty-field message and
        // the mismatch with the scheme.
        assertEquals(List.of("PIN-202 Error 物料明细第1行，库存事务开启入库更新：invstatus字段不能为空。",
                "PIN-203 Error 物料明细第1行，invtype与库存事务不一致。",
                "PIN-205 Error 物料明细第1行，库存事务开启入库更新：ownertype字段不能为空。",
                "PIN-205 Error 物料明细第1行，ownertype与库存事务不一致。"), messages(printed));
    }

    @Test
    void materialRequisitionWithAnOrgKeeperNeedsNoKeeper() {
        // Each row has an org owner, an inventory status and an inventory type but no keeper. The
        // fragment is left open, so callers close it with "}" or first append a keeper and
        // keepertype.
        String row = "{\"owner\": {\"ref\": \"bos_org\", \"id\": 100}, \"ownertype\": \"bos_org\","
                + " \"invstatus\": {\"ref\": \"bd_invstatus\", \"id\": 1}, \"invtype\": {\"ref\": \"bd_invtype\", \"id\": 1}";
        // Scheme 9150 keeps by org and 9151 by supplier. MR-1 uses 9150 and passes without a
        // keeper. MR-2 uses 9151, and its first row is reported with both keeper fields joined in
        // one message, while its second row has both.
        DataStore.loadJson("{\"im_invscheme\": [{\"id\": 9150, \"isinupdate\": true, \"keepertype\": \"bos_org\"},"
                + " {\"id\": 9151, \"isinupdate\": true, \"keepertype\": \"bd_supplier\"}],"
                + "\"im_materialreqoutbill\": [{\"id\": 1, \"billno\": \"MR-1\", \"invscheme\": {\"ref\": \"im_invscheme\", \"id\": 9150},"
                + " \"billentry\": [" + row + "}]},"
                + " {\"id\": 2, \"billno\": \"MR-2\", \"invscheme\": {\"ref\": \"im_invscheme\", \"id\": 9151}, \"billentry\": [" + row + "},"
                + " " + row + ", \"keeper\": {\"ref\": \"bos_org\", \"id\": 100}, \"keepertype\": \"bos_org\"}]}]}");

        Map<String, Object> printed = Launcher.run("op", "im_materialreqoutbill", "submit", BillInvSchemeValidator.class.getName());

        assertEquals(List.of(1L), printed.get("successPkIds"));
        assertEquals(List.of("MR-2 Error 物料明细第1行，库存事务开启入库更新：keeper字段不能为空。keepertype字段不能为空。"), messages(printed));
    }

    @Test
    void qtyMustEqualBaseQtyWhereTheUnitIsTheBaseUnit() throws Exception {
        Map<String, Object> printed = run("qtyeq.json", "im_adjustbill", BillQtyIsEqValidator.class);

        // ADJ-002's -5 against 5 passes: signs are left to other checks on the main rows
        assertEquals(List.of(2L), printed.get("successPkIds"));
        // ADJ-001 fails on its main row and on the after row beneath it. Each failure gets its own
        // message with its row path.
        assertEquals(List.of("ADJ-001 Error billentry第1行，数量和基本数量不一致，请检查数据。",
                "ADJ-001 Error billentry第1行对应的afterentity第1行，数量和基本数量不一致，请检查数据。"), messages(printed));
    }

    @Test
    void applyBillsCompareTheApprovedQty() {
        // bos_entityobject links im_transapply to the apply template through inheritpath A1. The
        // bill is therefore checked as an apply bill: auditqty 4 is compared with baseqty 5, while
        // qty 5 already equals baseqty 5.
        DataStore.loadJson("{\"bos_entityobject\": [{\"id\": 1, \"number\": \"im_transformbilltpl\", \"dentityid\": \"T1\"},"
                + " {\"id\": 2, \"number\": \"im_applybilltpl\", \"dentityid\": \"A1\"},"
                + " {\"id\": 3, \"number\": \"im_transapply\", \"inheritpath\": \"A1\"}],"
                + "\"im_transapply\": [{\"id\": 1, \"billno\": \"TA-1\", \"billentry\": [{\"unit\": {\"ref\": \"bd_measureunit\", \"id\": 1},"
                + " \"baseunit\": {\"ref\": \"bd_measureunit\", \"id\": 1}, \"qty\": 5, \"baseqty\": 5, \"auditqty\": 4}]}]}");

        Map<String, Object> printed = Launcher.run("op", "im_transapply", "submit", BillQtyIsEqValidator.class.getName());

        assertEquals(List.of("TA-1 Error billentry第1行，核准数量和基本数量不一致，请检查数据。"), messages(printed));
    }

    @Test
    void materialsMustBeInTheWarehouseSetupDirectlyOrByGroup() throws Exception {
        Map<String, Object> printed = run("whmaterial.json", "im_adjustbill", WarehouseMaterialValidator.class);

        // the first row's after material is listed by its group; the second row and its two after rows are not
        // listed; org 200's scope "1" only warns
        assertEquals(List.of(2L), printed.get("successPkIds"));
        // ADJ-101's main-row and after-row failures come as separate messages.
        assertEquals(List.of("ADJ-101 Error 已开启系统参数“按仓库设置的物料范围出入库”，第2行物料未在仓库设置中定义。",
                "ADJ-101 Error 已开启系统参数“按仓库设置的物料范围出入库”，第2行分录对应转换后物料未在仓库设置中定义。",
                "ADJ-102 Warning 已开启系统参数“按仓库设置的物料范围出入库”，第1行物料未在仓库设置中定义。"), messages(printed));
    }

    @Test
    void theOperatorMustBeAmongTheWarehouseSetupOperators() throws Exception {
        Map<String, Object> printed = run("whoperator.json", "im_otheroutbill", WarehouseOperatorValidator.class);

        // W02 has no setup at all; org 200's scope "1" only warns
        assertEquals(List.of(1L, 3L), printed.get("successPkIds"));
        // Rows of one bill that lack the operator are merged into a single message that lists
        // their row numbers and warehouse names together, as in [1, 2] for OUT-102.
        assertEquals(List.of("OUT-102 Error 第[1, 2]行仓库[Raw materials, Spare parts]的业务员中没有设置库管员【Lee】请[库存管理-基础设置-仓库设置-业务员设置]添加。",
                "OUT-103 Warning 第[1]行仓库[Raw materials]的业务员中没有设置库管员【Lee】请[库存管理-基础设置-仓库设置-业务员设置]添加。"), messages(printed));
    }
}
