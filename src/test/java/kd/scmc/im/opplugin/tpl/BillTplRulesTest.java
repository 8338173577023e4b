/*
 * Tests the rules that the template's save and submit plug-ins enforce. Several tests build or
 * load bills themselves and call OperationServiceHelper.executeOperate through run, which
 * registers just the one plug-in for the entity and operation before running. The other tests go
 * through Launcher like the rest of the suite. The template rows in TEMPLATES are loaded with the
 * bills of the submit tests, because the quantity check looks bills up in them.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;
import kd.bos.standin.Operations;

/** Rules the template's save and submit rest on: serial numbers of new bills, import checks, quick submit, base validators. */
class BillTplRulesTest {

    /** The templates the quantity check looks bills up in, as the host's metadata holds them. */
    private static final String TEMPLATES = "\"bos_entityobject\": [{\"id\": 91, \"number\": \"im_transformbilltpl\", \"dentityid\": \"T1\"},"
            + " {\"id\": 92, \"number\": \"im_applybilltpl\", \"dentityid\": \"T2\"}],";

    /**
     * Operations is cleared before the single plug-in name is registered, so this call runs only
     * that plug-in for the entity and operation.
     */
    private static OperationResult run(String op, String entity, Class<?> plugin, DynamicObject[] bills, OperateOption option) {
        Operations.clear();
        Operations.register(entity, op, List.of(plugin.getName()));
        return OperationServiceHelper.executeOperate(op, entity, bills, option);
    }

    /**
     * Joins every error and validation message with no separator into one string, which is empty
     * when there are none, so callers search it with contains.
     */
    private static String messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(m -> m.getMessage()).reduce("", String::concat);
    }

    @Test
    void newBillTakesTheSerialNumbersOfItsSourceRow() {
        // Material 601 has serial numbers enabled. Relation 801 holds SN-1 and SN-2 for entry 51
        // of receipt 5.
        DataStore.loadJson("{\"bd_materialinventoryinfo\": [{\"id\": 601, \"enableserial\": true}],"
                + "\"sbs_billsnrelation\": [{\"id\": 801, \"billtype\": \"im_purreceivebill\", \"entrykey\": \"billentry\","
                + " \"billid\": 5, \"entryid\": 51, \"entryentity\": [{\"snnumber\": \"SN-1\"}, {\"snnumber\": \"SN-2\"}]}]}");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        bill.set("billno", "PIN-NEW");
        // The new row points at source bill 5, row 51, which is the entry that relation 801
        // describes.
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("material", DataStore.find("bd_materialinventoryinfo", 601L));
        row.set("srcbillentity", "im_purreceivebill");
        row.set("srcbillid", 5L);
        row.set("srcbillentryid", 51L);

        run("save", "im_purinbill", BillTplSaveOp.class, new DynamicObject[] {bill}, OperateOption.create());

        // The relation is found by bill type and by the key of the new row, which is read only
        // after the save.
        DynamicObject relation = BusinessDataServiceHelper.loadSingle("sbs_billsnrelation", null,
                new QFilter("billtype", "=", "im_purinbill").and(new QFilter("entryid", "=", row.getPkValue())).toArray());
        // The two serial numbers of the source row are carried into the relation of the new bill.
        assertEquals(2, relation.getDynamicObjectCollection("entryentity").size());
        assertEquals("im_purreceivebill", relation.getString("srcbilltype"));
    }

    @Test
    void importedBillWithARowWithoutMaterialIsNotSaved() {
        // The bill is marked as created by import, and its single row has a quantity but no
        // material.
        DataStore.loadJson("{\"im_purinbill\": [{\"id\": 1, \"billno\": \"PIN-I1\", \"billcretype\": \"1\", \"biztime\": \"2024-05-10\","
                + " \"billentry\": [{\"id\": 11, \"qty\": 1}]}]}");

        Object messages = Launcher.run("op", "im_purinbill", "save", BillTplSaveOp.class.getName()).get("messages");

        assertTrue(messages.toString().contains("单据[PIN-I1]物料明细第1行：物料不能为空。"));
        // lastupdatetime stays null, which shows the refused bill was never saved.
        assertNull(DataStore.find("im_purinbill", 1L).get("lastupdatetime"));
    }

    @Test
    void quickSubmitTakesQuantitiesAndWarehousesOfTheOption() {
        String data = "{" + TEMPLATES + "\"im_otherinbill\": [{\"id\": 1, \"billno\": \"QIN-1\", \"billstatus\": \"A\","
                + " \"billentry\": [{\"id\": 11, \"qty\": 1}]}]}";
        DataStore.loadJson(data);
        OperateOption option = OperateOption.create();
        // The option values are JSON array text with one entry for each entry row: here one
        // quantity and one warehouse key for the bill's single row.
        option.setVariableValue("qty", "[5]");
        option.setVariableValue("warehouse", "[302]");

        run("submit", "im_otherinbill", BillTplSubmitOp.class, new DynamicObject[] {BusinessDataServiceHelper.loadSingle(1L, "im_otherinbill")}, option);

        DynamicObject row = DataStore.find("im_otherinbill", 1L).getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, new BigDecimal(5).compareTo(row.getBigDecimal("qty")));
        // The warehouse is read with getLong, so it is compared by key.
        assertEquals(302L, row.getLong("warehouse"));

        DataStore.loadJson(data);
        // There are now two quantities for a bill with one row. The counts don't match, so the
        // submit is refused with the inconsistency message and the bill stays in status A.
        option.setVariableValue("qty", "[5, 6]");
        OperationResult result = run("submit", "im_otherinbill", BillTplSubmitOp.class,
                new DynamicObject[] {BusinessDataServiceHelper.loadSingle(1L, "im_otherinbill")}, option);
        assertTrue(messages(result).contains("数据不一致，请刷新单据后再试。"));
        assertEquals("A", DataStore.find("im_otherinbill", 1L).getString("billstatus"));
    }

    @Test
    void openingBillNeedsAWarehouseStillInInitialisation() {
        // Warehouse 301 of org 100 is enabled, with both status fields set to B.
        String setup = "\"im_warehousesetup\": [{\"id\": 1, \"org\": {\"ref\": \"bos_org\", \"id\": 100}, \"warehouse\": {\"ref\": \"bd_warehouse\", \"id\": 301},"
                + " \"enable\": \"1\", \"initstatus\": \"B\", \"startstatus\": \"B\"}],";
        String bill = "[{\"id\": 1, \"billno\": \"B-1\", \"billstatus\": \"A\", \"org\": {\"ref\": \"bos_org\", \"id\": 100},"
                + " \"billentry\": [{\"id\": 11, \"warehouse\": {\"ref\": \"bd_warehouse\", \"id\": 301}}]}]";
        // The same setup and bill text is loaded once as im_initbill and once as im_otherinbill.
        DataStore.loadJson("{" + TEMPLATES + setup + "\"im_initbill\": " + bill + "}");
        assertEquals(List.of(), Launcher.run("op", "im_initbill", "submit", BillTplSubmitOp.class.getName()).get("successPkIds"));

        DataStore.loadJson("{" + TEMPLATES + setup + "\"im_otherinbill\": " + bill + "}");
        // The other bill type passes with the identical warehouse, so the warehouse check applies
        // only to the opening bill.
        assertEquals(List.of(1L), Launcher.run("op", "im_otherinbill", "submit", BillTplSubmitOp.class.getName()).get("successPkIds"));
    }
}
