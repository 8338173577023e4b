/*
 * Tests ARVerifyHelper's write-back of receivable verification onto sale-out bill 1801's line and
 * onto sale order 1601's confirmed quantities. Each test reloads arverify.json and builds its
 * payload with dispose and asst. Values are read back as BigDecimal through out and order and
 * compared with equals, so the scale must match as well as the value.
 */
package kd.scmc.im.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class ARVerifyHelperTest {

    /** 4 of the 10 shipped verified against confirm line 19012, itself made from a receivable. */
    private static final String VERIFY_4 = dispose("", "[" + asst(19012) + "]");

    @BeforeEach
    void load() throws Exception {
        DataStore.load(Path.of("src/test/resources/biz/arverify.json"));
    }

    @Test
    void verifyWritesBackTheSaleOutAndTheOrdersConfirmedQuantities() {
        Map<String, Object> printed = call("processARVerifyResult", VERIFY_4);

        assertNull(printed.get("error"));
        assertEquals(new BigDecimal("4"), out("verifybaseqty"));
        assertEquals(new BigDecimal("6"), out("remainjoinpriceqty"));
        // The order held 10 before and gains the 4 verified, giving 14.
        assertEquals(new BigDecimal("14"), order("confirmbaseqty"));
        // 14 pieces in boxes of 12, to the unit's 2 decimals
        assertEquals(new BigDecimal("1.17"), order("confirmqty"));
        assertEquals(new BigDecimal("140"), order("confirmamount"));
    }

    @Test
    void unverifyTakesTheOrderBackFromWhatItHolds() {
        call("processARVerifyResult", VERIFY_4);
        call("processARUnVerifyResult", VERIFY_4);

        // Unverify puts the line back to 10 unverified and the order back to 10, and 0.83 is 10
        // divided by 12, rounded to 2 decimals.
        assertEquals(new BigDecimal("10"), out("unverifyqty"));
        assertEquals(new BigDecimal("0"), out("joinpriceqty"));
        assertEquals(new BigDecimal("10"), order("confirmbaseqty"));
        assertEquals(new BigDecimal("0.83"), order("confirmqty"));
    }

    @Test
    void joinQtyResultMovesOnlyTheJoinQuantities() {
        // The join payload moves 3 onto the line: 3 joined and 7 left of 10, while the verify
        // quantities stay untouched.
        call("processARVerifyJoinQtyResult", "[{\"id\":1801,\"entryid\":18011,\"qty\":3.0,\"baseqty\":3.0}]");

        assertEquals(new BigDecimal("3"), out("joinpricebaseqty"));
        assertEquals(new BigDecimal("7"), out("remainjoinpriceqty"));
        assertEquals(new BigDecimal("10"), out("unverifyqty"));
    }

    @Test
    void onlyConfirmLinesFromAReceivableNotMadeFromTheBillAreJoined() {
        // 19011 was made from this sale-out line: its 4 are not joined again
        call("processARVerifyResult", dispose("", "[" + asst(19011) + "," + asst(19012) + "]"));
        assertEquals(new BigDecimal("4"), out("joinpriceqty"));
    }

    @Test
    void aWriteOffVerifiesButJoinsNothing() {
        // The write-off flag goes in through extra, so the line is verified but nothing is joined.
        call("processARVerifyResult", dispose("\"iswrittenoffverify\":true,", "[" + asst(19012) + "]"));

        assertEquals(new BigDecimal("4"), out("verifyqty"));
        assertEquals(new BigDecimal("0"), out("joinpriceqty"));
    }

    private static String dispose(String extra, String asst) {
        return "[{" + extra + "\"entity\":\"im_saloutbill\",\"pk\":1801,\"entrypk\":18011,\"orgid\":100,"
                + "\"verifyqty\":4.0,\"verifybaseqty\":4.0,\"verifyamt\":40.0,\"confirmamt\":40.0,\"measureunit\":1,"
                + "\"asstdata\":" + asst + "}]";
    }

    private static String asst(long pk) {
        // One confirm line carrying 4 in unit 1; only its entry id changes between calls.
        return "{\"asstentity\":\"ar_revcfmbill\",\"asstentrypk\":" + pk + ",\"asstmeasureunit\":1,"
                + "\"asstverifyqty\":4.0,\"asstverifybaseqty\":4.0}";
    }

    private static BigDecimal out(String field) {
        return DataStore.find("im_saloutbill", 1801L).getDynamicObjectCollection("billentry").get(0).getBigDecimal(field);
    }

    private static BigDecimal order(String field) {
        return DataStore.find("sm_salorder", 1601L).getDynamicObjectCollection("billentry").get(0).getBigDecimal(field);
    }

    private static Map<String, Object> call(String method, String json) {
        return Launcher.run("call", ARVerifyHelper.class.getName(), method, json);
    }
}
