/*
 * Submits adjustment bills through AdjustBillSubmitValidator and compares the ids that pass with
 * the "billno message" lines it reports. The first case reads submit.json. The second builds two
 * bills inline: A1's row moves the owner from org 100 to 200 but keeps status 601, and A2 has no
 * business type. The messages helper is package-visible and is reused by the other adjust-bill
 * validator tests.
 */
package kd.scmc.im.validator.adjustbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class AdjustBillSubmitValidatorTest {

    @Test
    void lotSumAndSharedSerialsAreRefused() throws Exception {
        DataStore.load(Path.of("src/test/resources/adjust/submit.json"));

        Map<String, Object> printed = Launcher.run("op", "im_adjustbill", "submit", AdjustBillSubmitValidator.class.getName());

        // ADJ-002 changes the status and passes; ADJ-003's second row shares SN-2 with its after row
        assertEquals(List.of(2L), printed.get("successPkIds"));
        assertEquals(List.of("ADJ-001 转换前行号为1的分录与转换后分录中的物料基本计量单位数量不一致，请修改",
                "ADJ-003 转换前物料明细第2行与对应转换后物料明细的序列号不能相同。"), messages(printed));
    }

    @Test
    void ownerChangeAndUnchangedStatusAreRefused() {
        // A1's single before row and after row differ only in owner (100 against 200), so the
        // owner-change rule and the unchanged-status rule both fire on row 1. A2 lacks biztype.
        // This case does not assert the passing ids.
        DataStore.loadJson("{\"im_adjustbill\": [{\"id\": 1, \"billno\": \"A1\", \"biztype\": {\"ref\": \"bd_biztype\", \"id\": 9403},"
                + " \"billentry\": [{\"id\": 11, \"owner\": {\"ref\": \"bos_org\", \"id\": 100}, \"invstatus\": {\"ref\": \"bd_invstatus\", \"id\": 601},"
                + " \"afterentity\": [{\"id\": 111, \"owner1\": {\"ref\": \"bos_org\", \"id\": 200}, \"invstatus1\": {\"ref\": \"bd_invstatus\", \"id\": 601}}]}]},"
                + " {\"id\": 2, \"billno\": \"A2\", \"billentry\": [{\"id\": 21}]}]}");

        Map<String, Object> printed = Launcher.run("op", "im_adjustbill", "submit", AdjustBillSubmitValidator.class.getName());

        assertEquals(List.of("A1 转换前行号为1的分录与转换后分录中的出库库存类型、出库库存状态、出库货主类型\t出库货主、出库保管者类型、出库保管者存在不一致",
                "A1 转换前行号为1的分录与转换后分录中的库存状态和库存类型存在一致，请修改为不一致", "A2 业务类型为空"), messages(printed));
    }

    /**
     * Joins billno and message with one space. assertEquals on a List is order-sensitive, so the
     * expected lines must follow the order the messages are printed.
     */
    static List<String> messages(Map<String, Object> printed) {
        return ((List<?>) printed.get("messages")).stream()
                .map(m -> ((Map<?, ?>) m).get("billno") + " " + ((Map<?, ?>) m).get("message")).collect(Collectors.toList());
    }
}
