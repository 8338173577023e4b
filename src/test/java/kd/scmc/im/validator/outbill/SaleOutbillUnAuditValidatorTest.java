/*
 * Checks which audited sales-out bills may be unaudited. The first test goes through Launcher.run.
 * The second registers the validator for im_saloutbill unaudit itself and calls
 * OperationServiceHelper directly, so that it can pass an OperateOption carrying the
 * backwriteoff_tag variable.
 */
package kd.scmc.im.validator.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;
import kd.bos.standin.Operations;

class SaleOutbillUnAuditValidatorTest {

    private static final String DATA = "src/test/resources/salout/unaudit_check.json";

    @Test
    void entrustSettledAndDirectShipBillsStayAudited() throws Exception {
        DataStore.load(Path.of(DATA));

        Map<String, Object> printed = Launcher.run("op", "im_saloutbill", "unaudit", SaleOutbillUnAuditValidator.class.getName());

        assertEquals(List.of(4L), printed.get("successPkIds"));
        List<String> messages = ((List<?>) printed.get("messages")).stream().map(m -> ((Map<?, ?>) m).get("message").toString()).toList();
        // Each of the three rejected bills fails a different rule: entrusted sale or return, a
        // settled entrusted quantity, or direct shipping.
        assertEquals(List.of("委托代销售出/售出退回的单据不允许反审核", "存在委托代销已结算数量的单据不允许反审核", "直运销售出库单不允许反审核"), messages);
    }

    @Test
    void writeOffTagLiftsTheSchemeChecksButNotTheSettledQuantity() throws Exception {
        DataStore.load(Path.of(DATA));
        // The registry is cleared first so that this validator is the one registered for the
        // unaudit operation.
        Operations.clear();
        Operations.register("im_saloutbill", "unaudit", List.of(SaleOutbillUnAuditValidator.class.getName()));
        OperateOption option = OperateOption.create();
        option.setVariableValue("backwriteoff_tag", "true");

        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "im_saloutbill",
                BusinessDataServiceHelper.load("im_saloutbill", "*", null), option);

        // With the tag set, bills 1 and 3 also pass. Bill 2, held by its settled entrusted
        // quantity, is still rejected.
        assertEquals(List.of(1L, 3L, 4L), result.getSuccessPkIds());
    }
}
