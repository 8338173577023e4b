/*
 * These tests run the import operations of the other-in, other-out, transfer-out and sales-out
 * bills against the data in bills.json, and check what each saves or logs. Some cases read their
 * rows from a file under DIR; others build the import JSON inline and pass it to importRows. The
 * printed map gives the saved bills with their ids, a log of refused rows with row number and
 * message, and a success flag. Saved bills are then reloaded through BusinessDataServiceHelper, so
 * the checks read the stored fields the import filled in.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BillTplImportOpTest {

    private static final String DIR = "src/test/resources/import/";

    /**
     * Each imported field is mapped to the base data entity its number is looked up in. The string
     * ends inside an open bills array, so a caller appends the bill objects and closes it with
     * "]}".
     */
    private static final String TEMPLATE = "{\"template\": {\"org\": \"bos_org\", \"operator\": \"bd_operator\", \"operatorgroup\": \"bd_operatorgroup\","
            + " \"billentry.material\": \"bd_material\"}, \"bills\": [";

    @BeforeEach
    void load() throws Exception {
        DataStore.load(Path.of(DIR + "bills.json"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> bills(Map<String, Object> printed) {
        return (List<Map<String, Object>>) printed.get("bills");
    }

    private static DynamicObjectCollection savedRows(String entity, Map<String, Object> bill) {
        // The bill is reloaded by the id the import printed, so the checks read stored values, not
        // printed ones.
        return BusinessDataServiceHelper.loadSingle(bill.get("id"), entity).getDynamicObjectCollection("billentry");
    }

    @Test
    void otherInChecksStorekeeperAgainstGroup() {
        Map<String, Object> printed = Launcher.run("import", "im_otherinbill", OtherInBillImportOp.class.getName(), DIR + "operator-rows.json");

        // Row 2 fails the storekeeper-against-group check, so only IN-1 and IN-3 are saved, and
        // the log holds that one row.
        assertEquals(List.of("IN-1", "IN-3"), bills(printed).stream().map(bill -> bill.get("billno")).toList());
        assertEquals("[{row=2, message=库管员【OP1】不属于库管组【KG2】，或已失效。, failed=true}]", printed.get("log").toString());
        // IN-3 is the second saved bill because the bill of row 2 was refused.
        DynamicObject in3 = BusinessDataServiceHelper.loadSingle(bills(printed).get(1).get("id"), "im_otherinbill");
        assertEquals(502L, in3.getDynamicObject("operatorgroup").getPkValue());
        assertEquals("1", in3.getString("billcretype"));
    }

    @Test
    void otherOutRejectsStorekeeperOfNoGroup() {
        String rows = TEMPLATE + "{\"billno\": \"OUT-1\", \"org\": {\"number\": \"O1\"}, \"operator\": {\"number\": \"OP9\"}}]}";

        Map<String, Object> printed = Launcher.importRows("im_otheroutbill", OtherOutBillImportOp.class.getName(), rows, List.of());

        // The single bill is refused because OP9 belongs to no storekeeper group of its org, so
        // success is false.
        assertEquals(false, printed.get("success"));
        assertEquals("[{row=1, message=库管员【OP9】不属于该组织的任何库管组，或已失效。, failed=true}]", printed.get("log").toString());
    }

    @Test
    void transOutStartsWithWholeQtyRemaining() {
        Map<String, Object> printed = Launcher.run("import", "im_transoutbill", TranSoutBillImportOp.class.getName(), DIR + "transout-rows.json");

        DynamicObjectCollection rows = savedRows("im_transoutbill", bills(printed).get(0));
        // Remaining quantities start equal to the imported quantities, while transoutqty starts at
        // 0. For example, the second row keeps all 3 base units remaining.
        assertEquals(8, rows.get(0).getInt("remaintransoutqty"));
        assertEquals(3, rows.get(1).getInt("remaintransoutbaseqty"));
        assertEquals(0, rows.get(1).getInt("transoutqty"));
    }

    @Test
    void salOutTakesProductLineAndContactFromBaseData() {
        Map<String, Object> printed = Launcher.run("import", "im_saloutbill", SalOutBillImportOp.class.getName(), DIR + "salout-rows.json");

        DynamicObjectCollection rows = savedRows("im_saloutbill", bills(printed).get(0));
        assertEquals(61L, rows.get(0).getDynamicObject("productline").getPkValue());
        assertEquals(81L, rows.get(0).getDynamicObject("reclinkman").getPkValue());
        // The second row gets neither a product line nor a contact, while the first row takes 61
        // and 81 from base data.
        assertEquals(null, rows.get(1).getDynamicObject("productline"));
        assertEquals(null, rows.get(1).get("reclinkman"));
        assertEquals(11L, rows.get(0).getDynamicObject("material").getPkValue());
    }

    @Test
    void salOutOfTwoOrgsFindsEachOrgsSalesman() {
        String rows = "{\"template\": {\"org\": \"bos_org\", \"bizoperator\": \"bd_operator\", \"bizoperatorgroup\": \"bd_operatorgroup\"}, \"bills\": ["
                + "{\"billno\": \"SO-1\", \"org\": {\"number\": \"O1\"}, \"bizoperator\": {\"number\": \"OP2\"}, \"billentry\": []},"
                + "{\"billno\": \"SO-2\", \"org\": {\"number\": \"O2\"}, \"bizoperator\": {\"number\": \"OP3\"}, \"billentry\": []}]}";

        Map<String, Object> printed = Launcher.importRows("im_saloutbill", SalOutBillImportOp.class.getName(), rows, List.of());

        assertEquals("[]", printed.get("log").toString());
        DynamicObject so2 = BusinessDataServiceHelper.loadSingle(bills(printed).get(1).get("id"), "im_saloutbill");
        // Each bill's salesman is looked up within its own org. OP3 under O2 resolves to 603, and
        // the log stays empty.
        assertEquals(603L, so2.getDynamicObject("bizoperator").getPkValue());
    }
}
