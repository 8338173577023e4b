/*
 * Converts a material return apply bill with the re-apply-to-order convert plugin and checks how
 * target rows come out. For the return order target, source rows split by where their quantity
 * comes from, and each split row gets a return material type and an outbound inventory status. For
 * the outsourcing return target, rows stay one per source row with neither set. A third test adds
 * a second bill with its own scheme to show each bill's status is taken from its own scheme.
 */
package kd.scmc.im.botp.mdc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class MdcReApplyToOrderConvertPluginTest {

    /**
     * Loads the fixture afresh, converts to the given target and renders each row as source row
     * id, return material type, base quantity, quantity and outbound status number, printing null
     * when no status is set.
     */
    private static List<String> rows(String target) throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/reapplytoorder.json"));
        Map<String, Object> printed = Launcher.run("convert", "im_mdc_mftreturnapplybill", target,
                MdcReApplyToOrderConvertPlugin.class.getName());
        List<?> rows = (List<?>) ((Map<?, ?>) ((List<?>) printed.get("bills")).get(0)).get("billentry");
        return rows.stream().map(r -> (Map<?, ?>) r).map(r -> r.get("srcbillentryid") + ":" + r.get("returnmaterialtype") + ":"
                + r.get("baseqty") + ":" + r.get("qty") + ":" + (r.get("outinvstatus") == null ? null : ((Map<?, ?>) r.get("outinvstatus")).get("number"))).toList();
    }

    @Test
    void eachRowSplitsByQuantitySourceWithItsOutboundStatus() throws Exception {
        // Returned to the order: bookable 3 + 2 (type A) and defective purchase 4 (type B); not
        // returned: approved 10 less 4 out (type A). Quantities in boxes of 2 pieces.
        assertEquals(List.of("11:A:5:2.50:110", "11:B:4:2.00:115", "12:A:6:3.00:110"), rows("im_mdc_mftreturnorder"));
    }

    @Test
    void theOutsourcingReturnTargetKeepsItsRowsAsConverted() throws Exception {
        // Base quantities 9 and 6 over boxes of 2 give 4.5 and 3, printed without the two-decimal
        // scale the return order target shows.
        assertEquals(List.of("11:null:9:4.5:null", "12:null:6:3:null"), rows("im_mdc_omreturnbill"));
    }

    @Test
    void eachBillTakesTheOutboundStatusOfItsOwnScheme() throws Exception {
        // Adds bill RAP-2 with row 21 under scheme 7002, whose only outbound status, 120, is its
        // default, by rewriting the fixture text; each replace needs the file's exact spacing to
        // match.
        DataStore.loadJson(Files.readString(Path.of("src/test/resources/mfg/reapplytoorder.json"))
                .replace("\"qty\": 3}]}]", "\"qty\": 3}]}, {\"id\": 2, \"billno\": \"RAP-2\", \"invscheme\": {\"ref\": \"im_invscheme\", \"id\": 7002},"
                        + " \"billentry\": [{\"id\": 21, \"material\": {\"ref\": \"bd_materialinvinfo\", \"id\": 31}, \"checkback\": false, \"auditbaseqty\": 2, \"outbaseqty\": 0}]}]")
                .replace("\"im_invscheme\": [", "\"im_invscheme\": [{\"id\": 7002, \"outinvstatusentry\": [{\"id\": 70031,"
                        + " \"outinvstatus\": {\"ref\": \"bd_invstatus\", \"id\": 120}, \"outinvstatusisdefault\": true}]}, ")
                .replace("\"bd_invstatus\": [", "\"bd_invstatus\": [{\"id\": 120, \"number\": \"120\"}, "));
        Map<String, Object> printed = Launcher.run("convert", "im_mdc_mftreturnapplybill", "im_mdc_mftreturnorder",
                MdcReApplyToOrderConvertPlugin.class.getName());

        // RAP-2's scheme has no status 110, so its type A row takes its own default 120, not RAP-1's 110
        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) printed.get("bills")).get(1)).get("billentry")).get(0);
        assertEquals("120", ((Map<?, ?>) row.get("outinvstatus")).get("number"));
    }
}
