/*
 * Submits the count bills in count.json with InvCountCheckerValidator and expects bill 1 to pass
 * and the empty-checker tip to appear. Only the first message is compared, so further messages
 * would not fail the test.
 */
package kd.scmc.im.validator.count;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvCountCheckerValidatorTest {

    @Test
    void aCountBillWithoutCheckerIsRejected() throws Exception {
        DataStore.load(Path.of("src/test/resources/checks/count.json"));

        Map<String, Object> printed = Launcher.run("op", "im_invcountbill", "submit", InvCountCheckerValidator.class.getName());

        assertEquals(List.of(1L), printed.get("successPkIds"));
        assertEquals("盘点人不能为空。", ((Map<?, ?>) ((List<?>) printed.get("messages")).get(0)).get("message"));
    }
}
