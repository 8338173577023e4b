/*
 * Loads a fixture of purchase-in bills, submits them with only the amount-precision validator, and
 * expects bill 2 to pass and exactly one message for the others.
 */
package kd.scmc.im.validator.inbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class PurInBillAmountPrecisionValidatorTest {

    @Test
    void amountFinerThanTheCurrencyIsRejected() throws Exception {
        DataStore.load(Path.of("src/test/resources/purin/precision.json"));

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "submit", PurInBillAmountPrecisionValidator.class.getName());

        assertEquals(List.of(2L), printed.get("successPkIds"));
        List<?> messages = (List<?>) printed.get("messages");
        assertEquals(1, messages.size());
        // The message names bill PIN-P1, entry row 1 and its deductible tax amount, whose
        // precision differs from the base currency's precision.
        assertEquals("单据PIN-P1，分录第1行，“可抵扣税额”精度和本位币精度不一致，请检查数据。", ((Map<?, ?>) messages.get(0)).get("message"));
    }
}
