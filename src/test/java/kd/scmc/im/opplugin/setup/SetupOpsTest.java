/*
 * Covers four plug-ins on stored records: the save of default warehouses, the save and delete of
 * warehouse setups, and the save of inventory schemes. Each test loads records into DataStore and
 * runs one plug-in through Launcher. It then compares the flattened messages, the succeeded keys,
 * or the records left in DataStore. The messages helper turns every printed message into "billno
 * message", so the expected lists depend on message order.
 */
package kd.scmc.im.opplugin.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class SetupOpsTest {

    /**
     * This is a relative folder, so the tests read their JSON only when run from the project root.
     */
    private static final String SETUP = "src/test/resources/setup/";

    @Test
    void defaultWarehouseIsAppendedToItsWarehouseSetup() throws Exception {
        DataStore.load(Path.of(SETUP + "defaultwh.json"));

        Map<String, Object> printed = Launcher.run("op", "im_materdefaultwh", "save", DefaultWarehouseSaveOp.class.getName());

        // DW-2 names both a material and a group; DW-1's material M2 joins W1's setup beside M1
        assertEquals(List.of("DW-2 物料、物料分类不可同时存在。"), messages(printed));
        // Only 601 is reported as saved, and the rejected DW-2 adds nothing to setup 501.
        assertEquals(List.of(601L), printed.get("successPkIds"));
        // The material keys are compared in row order, so the material of the saved default
        // warehouse must be appended after the row already there.
        assertEquals(List.of(401L, 402L), DataStore.find("im_warehousesetup", 501L).getDynamicObjectCollection("materialentity")
                .stream().map(row -> row.getDynamicObject("materialnumber").getPkValue()).collect(Collectors.toList()));
    }

    @Test
    void savedSetupDropsTheDefaultWarehouseOfADeletedRow() throws Exception {
        DataStore.load(Path.of(SETUP + "setup.json"));

        // The extra arguments mark entry row 2 of materialentity as deleted during the save.
        Launcher.run("op", "im_warehousesetup", "save", WarehouseSetupSaveOp.class.getName(), "--delrow", "materialentity#2");

        // row 2 held group G1: its default warehouse DW-2 goes, the material's DW-1 stays
        assertNull(DataStore.find("im_materdefaultwh", 602L));
        assertNotNull(DataStore.find("im_materdefaultwh", 601L));
        // Only one of the two material rows of setup 501 is left after the save.
        assertEquals(1, DataStore.find("im_warehousesetup", 501L).getDynamicObjectCollection("materialentity").size());
    }

    /** A setup row holding only a material group (the material field empty) drops the group's default warehouse when deleted. */
    @Test
    void groupOnlyRowDropsItsDefaultWarehouse() {
        // The setup's only row carries group 451 and no material. Default warehouse 601 matches it
        // on org 100, warehouse 201 and group 451.
        DataStore.loadJson("{\"im_warehousesetup\": [{\"id\": 501, \"number\": \"WS-1\", \"org\": {\"ref\": \"bos_org\", \"id\": 100},"
                + " \"warehouse\": {\"ref\": \"bd_warehouse\", \"id\": 201}, \"initstatus\": \"A\","
                + " \"materialentity\": [{\"id\": 5011, \"materialgrpnumber\": {\"ref\": \"bd_materialgroup\", \"id\": 451}}]}],"
                + " \"im_materdefaultwh\": [{\"id\": 601, \"org\": {\"ref\": \"bos_org\", \"id\": 100},"
                + " \"defaultwarehouse\": {\"ref\": \"bd_warehouse\", \"id\": 201}, \"materialgrpnumber\": {\"ref\": \"bd_materialgroup\", \"id\": 451}}]}");

        // The rows here are counted from 1, so #1 is row 5011, the sole row.
        Launcher.run("op", "im_warehousesetup", "save", WarehouseSetupSaveOp.class.getName(), "--delrow", "materialentity#1");

        assertNull(DataStore.find("im_materdefaultwh", 601L));
    }

    @Test
    void deletedSetupTakesItsDefaultWarehousesAlong() throws Exception {
        DataStore.load(Path.of(SETUP + "setup.json"));

        Map<String, Object> printed = Launcher.run("op", "im_warehousesetup", "delete", WarehouseSetupDeleteOp.class.getName());

        // WS-3 has finished initialisation and stays, with its DW-3
        assertEquals(List.of("WS-3 库存组织[Org One]的仓库[Bulk]已结束初始化，不能删除仓库设置。"), messages(printed));
        // Only 603 remains among the default warehouses. 601 and 602, which belonged to setup 501,
        // are deleted together with it.
        assertEquals(List.of(603L), DataStore.all("im_materdefaultwh").stream().map(o -> o.getPkValue()).collect(Collectors.toList()));
        assertNull(DataStore.find("im_warehousesetup", 501L));
        // Setup 503 is the one reported above as having finished initialisation, and it must still
        // exist.
        assertNotNull(DataStore.find("im_warehousesetup", 503L));
    }

    @Test
    void schemeWithInUpdateNeedsStatusRows() throws Exception {
        DataStore.load(Path.of(SETUP + "invscheme.json"));

        Map<String, Object> printed = Launcher.run("op", "im_invscheme", "save", InvSchemeSaveOp.class.getName());

        // The scheme with in-update on but no in-status rows is refused.
        assertEquals(List.of("IS-01 入库库存类型、入库货主类型、入库保管者类型、入库库存状态必须要同时有值。"), messages(printed));
        // No key succeeds, because the only scheme in the file fails.
        assertEquals(List.of(), printed.get("successPkIds"));
    }

    @Test
    void schemeRulesStopTheWholeBatch() {
        // This scheme has out-update on, one out row that fills the type, owner type and keeper
        // type, and one out status row, so it breaks no rule by itself.
        String complete = "{\"id\": 701, \"number\": \"OK\", \"isoutupdate\": true,"
                + " \"outinvtypeentry\": [{\"outinvtype\": {\"ref\": \"bd_invtype\", \"id\": 801}, \"outownertype1\": \"bos_org\", \"outkeepertype1\": \"bos_org\"}],"
                + " \"outinvstatusentry\": [{\"outinvstatus\": {\"ref\": \"bd_invstatus\", \"id\": 811}}]}";
        // Both rows name business type 9201, which makes the duplicate that the rule looks for.
        String biztypes = "\"bitypeentry\": [{\"biztype\": {\"ref\": \"bd_biztype\", \"id\": 9201}}, {\"biztype\": {\"ref\": \"bd_biztype\", \"id\": 9201}}]";
        DataStore.loadJson("{\"im_invscheme\": [" + complete + ", {\"id\": 702, \"number\": \"DUP\", " + biztypes + "}]}");
        Map<String, Object> printed = Launcher.run("op", "im_invscheme", "save", InvSchemeSaveOp.class.getName());
        // Scheme OK has no duplicate rows, yet it gets the same message as DUP. So one scheme
        // breaking the duplicate rule stops every scheme in the batch.
        assertEquals(List.of("OK 关联业务类型维护重复，请检查。", "DUP 关联业务类型维护重复，请检查。"), messages(printed));

        // an out type row without its keeper type fails; the complete scheme alone saves
        DataStore.loadJson("{\"im_invscheme\": [" + complete.replace("\"outkeepertype1\": \"bos_org\"", "\"outkeepertype1\": \"\"") + "]}");
        assertEquals(List.of("OK 出库库存类型、出库货主类型、出库保管者类型、出库库存状态必须要同时有值。"),
                messages(Launcher.run("op", "im_invscheme", "save", InvSchemeSaveOp.class.getName())));
        DataStore.loadJson("{\"im_invscheme\": [" + complete + "]}");
        // Once it is loaded alone and unchanged, the complete scheme saves under key 701.
        assertEquals(List.of(701L), Launcher.run("op", "im_invscheme", "save", InvSchemeSaveOp.class.getName()).get("successPkIds"));
    }

    /**
     * String concatenation prints a missing billno as "null", so the message would still be
     * compared as one string.
     */
    static List<String> messages(Map<String, Object> printed) {
        return ((List<?>) printed.get("messages")).stream()
                .map(m -> ((Map<?, ?>) m).get("billno") + " " + ((Map<?, ?>) m).get("message")).collect(Collectors.toList());
    }
}
