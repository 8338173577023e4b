package kd.scmc.im.opplugin.mdc;

import static kd.scmc.im.opplugin.mdc.MdcValidatorTestSupport.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** The validators the outsourcing requisition audit op adds by entity, run through that op. */
class OmReqOutBillValidatorsTest {

    private static final String ORDERS = "\"bd_transactiontype\": [{\"id\": 41, \"isreturn\": true, \"returncontrol\": \"B\"}],"
            + "\"om_mftorder\": [{\"id\": 70, \"billno\": \"OMO-1\", \"billstatus\": \"C\", \"treeentryentity\": [{\"id\": 701, \"seq\": 1, \"bizstatus\": \"A\"}]}],"
            + "\"om_mftstock\": [{\"id\": 80, \"billno\": \"OSTK-1\", \"transactiontypeid\": {\"ref\": \"bd_transactiontype\", \"id\": 41}, \"stockentry\": ["
            + "{\"id\": 801, \"seq\": 1, \"actissueqty\": 5, \"rejectedqty\": 0, \"feedingqty\": 0, \"useqty\": 4, \"iscannegative\": false}]}]";

    /**
     * Builds one JSON object from ORDERS plus the bills under the given entity, loads it, then
     * launches the op. more is appended after the plugin class name, for example "--option",
     * "ismanual=true".
     */
    private static Map<String, Object> run(String entity, String operation, String bills, String... more) {
        DataStore.loadJson("{" + ORDERS + ", \"" + entity + "\": [" + bills + "]}");
        String[] args = {"op", entity, operation, OmReqOutBillAuditOp.class.getName()};
        return Launcher.run(java.util.stream.Stream.concat(java.util.Arrays.stream(args), java.util.Arrays.stream(more)).toArray(String[]::new));
    }

    private static String bill(long id, String billno, String entry) {
        // The entry id is the bill id with a "1" written after it in the JSON text, so bill 3 gets
        // entry 31. entry is spliced in as raw JSON fields.
        return "{\"id\": " + id + ", \"billno\": \"" + billno + "\", \"billstatus\": \"B\", \"billentry\": [{\"id\": " + id + "1, \"manubillid\": 70, \"manuentryid\": 701, " + entry + "}]}";
    }

    @Test
    void aReturnNeedsItsComponentLineAndStaysWithinTheIssueAndClosesNoOrder() {
        // ORET-1 returns 6 against 5 issued: 6 + 0 - 0 = 6 is more than 5, so it is refused.
        // ORET-2 has no source line. ORET-3 returns exactly 5, which is not more than 5, so it
        // passes.
        Map<String, Object> printed = run("im_mdc_omreturnorder", "audit", String.join(",",
                bill(1, "ORET-1", "\"mainbillentity\": \"om_mftstock\", \"mainbillentryid\": 801, \"baseqty\": 6"),
                bill(2, "ORET-2", "\"baseqty\": 1"),
                bill(3, "ORET-3", "\"mainbillentity\": \"om_mftstock\", \"mainbillentryid\": 801, \"baseqty\": 5")));

        assertEquals(List.of("ORET-1: 第[1]行分录退料数量[6]+验退数量[0]-组件清单补料数量[0]超过组件清单实发数量[5]，不允许审核。",
                "ORET-2: 第[1]行分录来源单据为空，请检查数据的正确性。"), messages(printed));
        assertEquals(List.of(3L), printed.get("successPkIds"));
        // No "calls" key at all means the return audit closed no order row.
        assertEquals(null, printed.get("calls"));
    }

    @Test
    void aFeedNeedsAnExistingComponentLine() {
        Map<String, Object> printed = run("im_mdc_omfeedorder", "audit", String.join(",",
                bill(1, "OFEED-1", "\"mainbillentity\": \"om_mftstock\", \"mainbillentryid\": 899, \"baseqty\": 1"),
                bill(2, "OFEED-2", "\"mainbillentity\": \"om_mftstock\", \"mainbillentryid\": 801, \"baseqty\": 1")));

        assertEquals(List.of("OFEED-1: 第[1]行分录对应的委外组件清单不存在，不允许补料。"), messages(printed));
        assertEquals(List.of(2L), printed.get("successPkIds"));
    }

    @Test
    void unauditRefusesAManualBackflushBillAndANegativeWorkInProcess() {
        Map<String, Object> printed = run("im_mdc_omproorder", "unaudit", String.join(",",
                bill(1, "OPRO-1", "\"mainbillentity\": \"om_mftstock\", \"mainbillentryid\": 801, \"baseqty\": 1").replace("\"billstatus\"", "\"isbackflush\": true, \"billstatus\""),
                bill(2, "OPRO-2", "\"mainbillentity\": \"om_mftstock\", \"mainbillentryid\": 801, \"baseqty\": 2")), "--option", "ismanual=true");

        assertEquals(List.of("OPRO-1: 倒冲领料单，不允许手工反审核。",
                "OPRO-2: 第1行分录对应委外组件清单 OSTK-1第1行分录在制数量为负，不允许反审核。"), messages(printed));
    }
}
