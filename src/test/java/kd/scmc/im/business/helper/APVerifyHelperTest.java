/*
 * Tests APVerifyHelper's write-back of payable verification onto purchase-in bill 801's line, onto
 * order 601 and onto contract 701. Each test reloads apverify.json, calls the helper through
 * Launcher with a JSON array built by dispose and asst, and reads quantities back from DataStore
 * through in and entry. Verify, unverify, over-verification, invoice-receipt joining and a
 * different settlement org are covered.
 */
package kd.scmc.im.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class APVerifyHelperTest {

    /** 6 of the 10 received verified against payable line 9021 (not made from the bill). */
    private static final String VERIFY_6 = dispose("", 100, "6.0", "[" + asst(9021, "6.0") + "]");

    @BeforeEach
    void load() throws Exception {
        // Reloading before each test keeps one test's writes from reaching the next.
        DataStore.load(Path.of("src/test/resources/biz/apverify.json"));
    }

    @Test
    void verifyWritesBackTheBillTheOrderAndItsContract() {
        Map<String, Object> printed = call("processAPVerifyResult", VERIFY_6);

        assertNull(printed.get("error"));
        assertEquals(4, in("unverifyqty"));
        assertEquals(6, in("verifybaseqty"));
        assertEquals(4, in("remainjoinpriceqty"));
        assertEquals(6, entry("pm_purorderbill", 601L, "payablepriceqty"));
        // The amount is the payload's verifyamt, 6.0 times ten, which is 60.
        assertEquals(60, entry("pm_purorderbill", 601L, "payableamount"));
        assertEquals(6, entry("conm_purcontract", 701L, "payablebaseqty"));
    }

    @Test
    void unverifyUndoesAVerify() {
        call("processAPVerifyResult", VERIFY_6);
        Map<String, Object> printed = call("processAPUnVerifyResult", VERIFY_6);

        assertNull(printed.get("error"));
        assertEquals(10, in("unverifyqty"));
        assertEquals(0, in("joinpriceqty"));
        assertEquals(0, entry("pm_purorderbill", 601L, "payablebaseqty"));
        assertEquals(0, entry("conm_purcontract", 701L, "payableamount"));
    }

    @Test
    void verifyingMoreThanWasReceivedIsRejectedAndNothingWritten() {
        Map<String, Object> printed = call("processAPVerifyResult", dispose("", 100, "12.0", "[" + asst(9021, "12.0") + "]"));

        // The printed error is the exception's class name followed by its message.
        assertEquals("KDBizException: 反写超额，不允许执行", printed.get("error"));
        // The line still shows all 10 unverified and the order still shows 0, so the rejected call
        // wrote nothing.
        assertEquals(10, in("unverifyqty"));
        assertEquals(0, entry("pm_purorderbill", 601L, "payablepriceqty"));
    }

    @Test
    void invoiceReceiptJoinsOnlyLinesNotYetOnAPayable() {
        // line 9011 is on payable AP-1, made from the bill: only 9021's 4 are joined; the
        // invoice-receipt application leaves the verified quantities alone
        call("processAPVerifyResult", dispose("\"appid\":\"mscommon\",", 100, "6.0",
                "[" + asst(9011, "2.0") + "," + asst(9021, "4.0") + "]"));

        assertEquals(10, in("unverifyqty"));
        assertEquals(4, in("joinpriceqty"));
    }

    @Test
    void anOrderOfAnotherSettlementOrgIsLeftButItsContractIsWritten() {
        // Org 110 differs from the org of the earlier cases, so the order line stays at 0 while
        // the contract line still gets 6.
        call("processAPVerifyResult", dispose("", 110, "6.0", "[" + asst(9021, "6.0") + "]"));

        assertEquals(0, entry("pm_purorderbill", 601L, "payablepriceqty"));
        assertEquals(6, entry("conm_purcontract", 701L, "payablepriceqty"));
    }

    private static String dispose(String extra, long org, String qty, String asst) {
        return "[{" + extra + "\"entity\":\"im_purinbill\",\"pk\":801,\"entrypk\":8011,\"orgid\":" + org
                + ",\"verifyqty\":" + qty + ",\"verifybaseqty\":" + qty + ",\"verifyamt\":" + new BigDecimal(qty).multiply(BigDecimal.TEN) + ",\"measureunit\":1,"
                + "\"asstdata\":" + asst + "}]";
    }

    private static String asst(long pk, String qty) {
        // One payable line of the verification; the same qty is used for both the quantity and the
        // base quantity, in unit 1.
        return "{\"asstentity\":\"ap_finapbill\",\"asstentrypk\":" + pk + ",\"asstmeasureunit\":1,"
                + "\"asstverifyqty\":" + qty + ",\"asstverifybaseqty\":" + qty + "}";
    }

    private static int in(String field) {
        return entry("im_purinbill", 801L, field);
    }

    private static int entry(String entity, long id, String field) {
        // Only the first bill line is read, so these tests rely on the bills in the data file
        // having one line each.
        DynamicObject row = DataStore.find(entity, id).getDynamicObjectCollection("billentry").get(0);
        // intValueExact throws on a fractional or oversized value, so a result such as 6.5 fails
        // the test instead of being rounded.
        return row.getBigDecimal(field).intValueExact();
    }

    private static Map<String, Object> call(String method, String json) {
        return Launcher.run("call", APVerifyHelper.class.getName(), method, json);
    }
}
