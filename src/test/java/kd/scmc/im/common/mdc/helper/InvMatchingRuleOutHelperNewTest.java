/*
 * Calls invAccQueryForMatchingRule directly and reads success, message and result from its map.
 * The input is production order 60 from matchrule.json with its first row's qty and baseqty
 * overwritten. With 10 the row splits into entries of 6 and 4, numbered by seq. With 12 the call
 * fails with a message naming Bolt, unless the second argument is "true". Two rows of 6 fail as
 * well.
 */
package kd.scmc.im.common.mdc.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.DataStore;

class InvMatchingRuleOutHelperNewTest {

    private static DynamicObject bill(int qty) throws Exception {
        // Each call reloads the file, so earlier edits to the store do not carry over.
        DataStore.load(Path.of("src/test/resources/mfg/matchrule.json"));
        DynamicObject bill = DataStore.copy(DataStore.find("im_mdc_mftproorder", 60L));
        // qty and baseqty are set to the same number, so the requested base quantity equals the
        // qty passed in.
        bill.getDynamicObjectCollection("billentry").get(0).set("qty", new BigDecimal(qty));
        bill.getDynamicObjectCollection("billentry").get(0).set("baseqty", new BigDecimal(qty));
        return bill;
    }

    @Test
    void anEntryIsSplitIntoOneEntryPerMatchedLot() throws Exception {
        // The last three arguments are "false" for the immediate-deduction switch, then two nulls.
        Map<String, Object> result = InvMatchingRuleOutHelperNew.invAccQueryForMatchingRule(bill(10), "false", null, null);

        assertEquals(true, result.get("success"));
        DynamicObjectCollection entries = (DynamicObjectCollection) result.get("result");
        assertEquals(2, entries.size());
        assertEquals(1, entries.get(0).getInt("seq"));
        assertEquals(2, entries.get(1).getInt("seq"));
        // Amounts are compared with compareTo, so 6 and 6.00 match. The two entries add up to the
        // requested 10.
        assertEquals(0, new BigDecimal(6).compareTo(entries.get(0).getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal(4).compareTo(entries.get(1).getBigDecimal("baseqty")));
        assertEquals("WH-1", entries.get(1).getDynamicObject("warehouse").getString("number"));
    }

    @Test
    void aShortageFailsUnlessImmediateDeductionIsAllowed() throws Exception {
        Map<String, Object> failed = InvMatchingRuleOutHelperNew.invAccQueryForMatchingRule(bill(12), "false", null, null);
        assertEquals(false, failed.get("success"));
        assertTrue(failed.get("message").toString().contains("Bolt"));

        // The same 12 succeeds once the second argument is "true".
        assertEquals(true, InvMatchingRuleOutHelperNew.invAccQueryForMatchingRule(bill(12), "true", null, null).get("success"));
    }

    @Test
    void twoRowsOfOneMaterialDoNotShareTheSameStock() throws Exception {
        DynamicObject bill = bill(6);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        // The second row copies the first under the new id 602, so both ask for 6 of the same
        // material. The total of 12 exceeds the 10 that the first test matched, so the call fails.
        DynamicObject second = DataStore.copy(rows.get(0));
        second.set("id", 602L);
        rows.add(second);

        Map<String, Object> result = InvMatchingRuleOutHelperNew.invAccQueryForMatchingRule(bill, "false", null, null);

        assertEquals(false, result.get("success"));
        assertTrue(result.get("message").toString().contains("Bolt"));
    }
}
