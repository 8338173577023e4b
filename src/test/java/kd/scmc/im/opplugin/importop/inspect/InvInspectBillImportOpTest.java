/*
 * Feeds rows to the inspection bill import operation and checks which bills are built and what the
 * row log records. Rows come either from a JSON file through Launcher.run or from an inline string
 * through Launcher.importRows. The template in that string maps each field to the base data entity
 * its number is looked up in. billNos reduces the printed bills to their billno values so that
 * each test can compare the surviving set directly.
 */
package kd.scmc.im.opplugin.importop.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvInspectBillImportOpTest {

    private static final String DIR = "src/test/resources/import/";

    @SuppressWarnings("unchecked")
    private static List<Object> billNos(Map<String, Object> printed) {
        // The cast is unchecked because the printed bills are a list of maps, each keyed by field
        // name.
        return ((List<Map<String, Object>>) printed.get("bills")).stream().map(bill -> bill.get("billno")).toList();
    }

    @Test
    void dropsBillsWithWrongBizTypeOrUninspectableMaterial() throws Exception {
        DataStore.load(Path.of(DIR + "bills.json"));

        Map<String, Object> printed = Launcher.run("import", "im_invinspectbill", InvInspectBillImportOp.class.getName(), DIR + "inspect-rows.json");

        // Only QC-1 is built. Row 2 is logged for a material that cannot be inspected, and row 4
        // for a business type that is not inventory inspection.
        assertEquals(List.of("QC-1"), billNos(printed));
        assertEquals("[{row=2, message=该行M2的物料不可质检。, failed=true}, {row=4, message=新增时，业务类型不是库存检验不能引入。, failed=true}]",
                printed.get("log").toString());
    }

    @Test
    void withInspectionApiOnlyConfiguredMaterialsPass() throws Exception {
        // Every enable flag in the fixture is flipped from false to true before loading.
        String data = Files.readString(Path.of(DIR + "bills.json")).replace("\"enable\": false", "\"enable\": true");
        // The fixture is cut at its last closing brace so that a qc_inspectcfg table can be
        // appended. The table has one entry, for material 2 and inspection org 100, and the object
        // is then closed again.
        DataStore.loadJson(data.substring(0, data.lastIndexOf('}'))
                + ", \"qc_inspectcfg\": [{\"id\": 91, \"material\": {\"ref\": \"bd_material\", \"id\": 2}, \"inspectorg\": {\"ref\": \"bos_org\", \"id\": 100}}]}");
        String rows = "{\"template\": {\"org\": \"bos_org\", \"biztype\": \"bd_biztype\", \"invscheme\": \"im_invscheme\","
                + " \"billentry.material\": \"bd_materialinventoryinfo\", \"billentry.insporg\": \"bos_org\"},"
                + " \"bills\": [{\"billno\": \"A\", \"org\": {\"number\": \"O1\"}, \"biztype\": {\"number\": \"430\"}, \"invscheme\": {\"number\": \"450\"},"
                + "  \"billentry\": [{\"material\": {\"number\": \"M2\"}, \"insporg\": {\"number\": \"O1\"}}]},"
                + " {\"billno\": \"B\", \"org\": {\"number\": \"O1\"}, \"biztype\": {\"number\": \"430\"}, \"invscheme\": {\"number\": \"450\"},"
                + "  \"billentry\": [{\"material\": {\"number\": \"M1\"}, \"insporg\": {\"number\": \"O1\"}}]}]}";

        Map<String, Object> printed = Launcher.importRows("im_invinspectbill", InvInspectBillImportOp.class.getName(), rows, List.of());

        assertEquals(List.of("A"), billNos(printed));
        // Bill B uses M1, which has no configuration entry, so its row 2 is logged and only A is
        // built.
        assertEquals("[{row=2, message=该行M1的物料不可质检，请检查物料质检信息。, failed=true}]", printed.get("log").toString());
    }

    @Test
    void rowWithoutBizTypeIsLoggedNotCrashed() throws Exception {
        DataStore.load(Path.of(DIR + "bills.json"));
        // Bill A has no biztype at all, and the import must log row 1 rather than throw on the
        // missing value.
        String rows = "{\"template\": {\"org\": \"bos_org\", \"biztype\": \"bd_biztype\", \"invscheme\": \"im_invscheme\","
                + " \"billentry.material\": \"bd_materialinventoryinfo\"},"
                + " \"bills\": [{\"billno\": \"A\", \"org\": {\"number\": \"O1\"}, \"billentry\": [{\"material\": {\"number\": \"M1\"}}]}]}";

        Map<String, Object> printed = Launcher.importRows("im_invinspectbill", InvInspectBillImportOp.class.getName(), rows, List.of());

        assertEquals(List.of(), billNos(printed));
        assertEquals("[{row=1, message=新增时，业务类型不是库存检验不能引入。, failed=true}]", printed.get("log").toString());
    }
}
