/*
 * Checks the kit validator on sales-out submit: kit rows must come from a sales order and carry
 * the parent row id. When a kit ships as a whole set, every stock-out child must also be present
 * in full quantity. ORDER and PARENT are JSON fragments spliced into inline data. PARENT is a
 * format string that takes a source entity and id, so the same bill rows can point either at the
 * sales order or at a delivery notice.
 */
package kd.scmc.im.validator.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** The sales order's kit rows have ids beyond the int range, as the validator's lookup of the kit service's answer needs. */
class SalOutKitSubmitValidatorTest {

    /**
     * The order enables KIT0001 and has one parent row with two children. Each child needs 2 per
     * kit and is marked storageout.
     */
    private static final String ORDER = "\"sbs_scmcapplevelparam\": [{\"id\": 1, \"number\": \"KIT0001\", \"enable\": true}],"
            + "\"sm_salorder\": [{\"id\": 100, \"billentry\": [{\"id\": 100000000001, \"kitproducttype\": \"kitparent\"},"
            + " {\"id\": 100000000002, \"kitproducttype\": \"kitchild\", \"pid\": 100000000001, \"kitqty\": 2, \"storageout\": true},"
            + " {\"id\": 100000000003, \"kitproducttype\": \"kitchild\", \"pid\": 100000000001, \"kitqty\": 2, \"storageout\": true}]}],";

    /**
     * The bill's parent row has base qty 3 and its only child has 6, which is 3 kits × 2 of the
     * first child. The order's second child has no bill row, so the kit is incomplete.
     */
    private static final String PARENT = "{\"kitproducttype\": \"kitparent\", \"kittransfermodel\": \"kit\", \"pid\": 100000000001, \"baseqty\": 3,"
            + " \"mainbillentity\": \"sm_salorder\", \"mainbillid\": 100, \"mainbillentryid\": 100000000001, \"srcbillentity\": \"%s\", \"srcbillid\": %d},"
            + " {\"kitproducttype\": \"kitchild\", \"kittransfermodel\": \"kit\", \"pid\": 100000000001, \"baseqty\": 6, \"mainbillentity\": \"sm_salorder\","
            + " \"mainbillid\": 100, \"mainbillentryid\": 100000000002}";

    private static List<String> messages(Map<String, Object> printed) {
        return ((List<?>) printed.get("messages")).stream().map(m -> ((Map<?, ?>) m).get("message").toString()).toList();
    }

    private static Map<String, Object> submit() {
        // Each call runs a new submit, so a test can reload the data and submit again.
        return Launcher.run("op", "im_saloutbill", "submit", SalOutKitSubmitValidator.class.getName());
    }

    @Test
    void kitRowsNeedSalesOrderPidAndCompleteChildren() throws Exception {
        DataStore.load(Path.of("src/test/resources/salout/kit_submit.json"));

        Map<String, Object> printed = submit();

        assertEquals(List.of(2L), printed.get("successPkIds"));
        assertEquals(List.of("单据编号KS-001，第1行，父项物料套件发货方式为成套，但子项未齐套，请检查数量。",
                "单据编号KS-003，第2行，套件物料的“父项产品行ID”字段不能为空，请配置转换规则从上游携带。",
                "单据编号KS-004，套件业务必须由销售订单发起，请检查物料明细行数据。"), messages(printed));
    }

    @Test
    void missingStockOutChildFailsUnlessTheDeliveryNoticeInspectsTheKit() {
        DataStore.loadJson("{" + ORDER + "\"im_saloutbill\": [{\"id\": 1, \"billno\": \"KS-1\", \"billentry\": ["
                + String.format(PARENT, "sm_salorder", 100) + "]}]}");
        assertEquals(List.of("单据编号KS-1，第1行，父项物料套件发货方式为成套，但子项未齐套，请检查数量。"), messages(submit()));

        // The delivery notice marks parent row 100000000001 for inspection. When the bill is
        // sourced from that notice, the same missing child is accepted.
        DataStore.loadJson("{" + ORDER + "\"sm_delivernotice\": [{\"id\": 300, \"billentry\": [{\"pid\": 100000000001, \"isinspect\": true}]}],"
                + "\"im_saloutbill\": [{\"id\": 1, \"billno\": \"KS-1\", \"billentry\": [" + String.format(PARENT, "sm_delivernotice", 300) + "]}]}");
        assertEquals(List.of(1L), submit().get("successPkIds"));
    }
}
