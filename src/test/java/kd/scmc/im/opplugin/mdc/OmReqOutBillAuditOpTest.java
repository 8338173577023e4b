/*
 * Runs OmReqOutBillAuditOp on the audit of outsourcing pick bills and checks which order rows it
 * closes, as recorded under "calls". One test uses omreqoutaudit.json. The other builds a single
 * bill inline whose order row is already closed, so the close fails and Launcher.run throws a
 * KDException instead of printing results.
 */
package kd.scmc.im.opplugin.mdc;

import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.messages;
import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class OmReqOutBillAuditOpTest {

    @Test
    void auditClosesTheOrderRowsOfEachBillButThoseOfAChargeOffBill() throws Exception {
        Map<String, Object> printed = run("omreqoutaudit.json", "op", "im_mdc_omproorder", "audit", OmReqOutBillAuditOp.class.getName());

        // Bills 1 and 2 pass. OMPRO-3 fails because its first row has no outsourcing order.
        assertEquals(List.of(1L, 2L), printed.get("successPkIds"));
        assertEquals(List.of("OMPRO-3: 第[1]行分录委外订单为空，请检查数据的正确性。"), messages(printed));
        // OMPRO-1 is a charge-off and comes first: OMPRO-2 still closes its order row.
        assertEquals("[{\"orderentryid\":702,\"orderid\":70}]", JSON.toJSONString(((Map<?, ?>) ((List<?>) printed.get("calls")).get(0)).get("args")).replaceAll("^\\[|\\]$", ""));
        // A single call means the charge-off bill closed no order row.
        assertEquals(1, ((List<?>) printed.get("calls")).size());
    }

    @Test
    void aFailingCloseFailsTheAudit() {
        // Order row 701 already has bizstatus "C", and bill OMPRO-1, flagged "isvirtualbill",
        // points at it with base quantity 1.
        DataStore.loadJson("{\"om_mftorder\": [{\"id\": 70, \"billno\": \"OMO-1\", \"billstatus\": \"C\", \"treeentryentity\": [{\"id\": 701, \"seq\": 1, \"bizstatus\": \"C\"}]}],"
                + "\"im_mdc_omproorder\": [{\"id\": 1, \"billno\": \"OMPRO-1\", \"billstatus\": \"B\", \"isvirtualbill\": true, \"billentry\": [{\"id\": 11, \"manubillid\": 70, \"manuentryid\": 701, \"baseqty\": 1}]}]}");

        // The failed close comes out as a thrown KDException naming OMO-1 row 1, not as an entry
        // in the printed messages.
        KDException e = assertThrows(KDException.class, () -> Launcher.run("op", "im_mdc_omproorder", "audit", OmReqOutBillAuditOp.class.getName()));
        assertEquals("委外订单OMO-1第1行已关闭。", e.getMessage());
    }
}
