/*
 * Runs the import validators for purchase-in and direct-transfer bills over validate.json. Each
 * case checks the passing ids, the "billno: message" lines and dates written into a bill's first
 * entry row. The third case edits the JSON text before loading: calculation direction "1" becomes
 * "2" and every producedate becomes expirydate, so the validator must derive the produce date from
 * the expiry date.
 */
package kd.scmc.im.validator.improt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;
import kd.bos.standin.Values;

class ImptValidatorsTest {

    private static final String DATA = "src/test/resources/import/validate.json";

    @SuppressWarnings("unchecked")
    private static List<String> messages(Map<String, Object> printed) {
        // Joins billno and message with a colon and space, unlike the single space the other
        // validator tests use.
        return ((List<Map<String, Object>>) printed.get("messages")).stream().map(m -> m.get("billno") + ": " + m.get("message")).toList();
    }

    /**
     * Reloads the bill after the run and returns its first billentry row. A bill without rows
     * makes get(0) throw.
     */
    private static DynamicObject firstRow(Object billId, String entity) {
        return BusinessDataServiceHelper.loadSingle(billId, entity).getDynamicObjectCollection("billentry").get(0);
    }

    @Test
    void detailsValidatorChecksImportedBillsOnly() throws Exception {
        DataStore.load(Path.of(DATA));

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "save", InvBillImptDetailsValidator.class.getName());

        assertEquals(List.of(1L, 4L), printed.get("successPkIds"));
        assertEquals(List.of("PIN-2: 批号不能超过50个字符。", "PIN-3: 编码为W2的仓库不是库存组织O1下已初始化的仓库。"), messages(printed));
        // The run leaves an expiry date on bill 1's first row. The last test reverses this by
        // supplying the expiry date and reading back the produce date.
        assertEquals("2024-01-31", Values.formatDate(firstRow(1L, "im_purinbill").getDate("expirydate")));
    }

    @Test
    void transDirValidatorChecksOrgsAndOutWarehouse() throws Exception {
        DataStore.load(Path.of(DATA));

        Map<String, Object> printed = Launcher.run("op", "im_transdirbill", "save", TransDirImptValidator.class.getName());

        assertEquals(List.of(6L), printed.get("successPkIds"));
        assertEquals(List.of("TD-1: 组织内调拨的出库组织【O1】必须与入库组织【O2】保持一致。", "TD-3: 出库组织【O3】输入有误，请输入有权限的库存组织。",
                "TD-4: 编码为W2的仓库不是库存组织O1下已初始化的仓库。"), messages(printed));
    }

    @Test
    void backwardShelfLifeComputesProduceDateFromExpiry() throws Exception {
        // String.replace changes every occurrence in the file text, so all producedate keys become
        // expirydate, and every "caldirection": "1" becomes "2".
        DataStore.loadJson(Files.readString(Path.of(DATA)).replace("\"caldirection\": \"1\"", "\"caldirection\": \"2\"")
                .replace("producedate", "expirydate"));

        Launcher.run("op", "im_purinbill", "save", InvBillImptDetailsValidator.class.getName());

        // The result is read back from storage after the save, as in the forward case.
        assertEquals("2023-12-02", Values.formatDate(firstRow(1L, "im_purinbill").getDate("producedate")));
    }
}
