/*
 * Tests two static helpers of BalanceInvExecuteHelper: the unit-precision lookup, run through
 * Launcher after balancing.json is loaded into DataStore, and the error message built from an
 * OperationResult.
 */
package kd.scmc.im.business.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BalanceInvExecuteHelperTest {

    /** The unit's precision is read once and cached by unit id; the cache prints with its id as a JSON key. */
    @Test
    void unitPrecisionIsCachedByUnit() throws Exception {
        DataStore.load(Path.of("src/test/resources/balance/balancing.json"));

        // The second argument goes in as an empty map and comes back in the printed arguments
        // holding 601 mapped to 2, which is the cache the call filled; the returned precision is
        // under result.
        Map<String, Object> printed = Launcher.run("call", BalanceInvExecuteHelper.class.getName(), "getUnitPrecision", "601", "{}");

        assertEquals(2, printed.get("result"));
        assertEquals(List.of(Map.of("601", 2)), printed.get("arguments"));
    }

    @Test
    void operationErrorNamesTheBillNumber() {
        OperationResult result = new OperationResult();
        // The bill-number map and the error entry share id 7 and number ADV-7, so the message can
        // name the bill.
        result.getBillNos().put(7L, "ADV-7");
        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(7L, "ADV-7", "no warehouse", ErrorLevel.Error));

        String message = BalanceInvExecuteHelper.getBillOperateErrorMsg(result);

        // The message is passed as the failure text, so a failed check shows the whole message.
        assertTrue(message.contains("单据编码：ADV-7"), message);
    }
}
