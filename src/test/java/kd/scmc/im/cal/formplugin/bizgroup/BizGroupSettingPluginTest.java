package kd.scmc.im.cal.formplugin.bizgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BizGroupSettingPluginTest {

    /** The validate rows after the actions and the validate operation on setting 76 of bizgroupvalidate.json. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> validated(String... actions) throws IOException {
        DataStore.load(Path.of("src/test/resources/services/bizgroupvalidate.json"));
        List<String> args = new ArrayList<>(List.of("form", "im_bizgroupsetting", BizGroupSettingPlugin.class.getName(), "--pk", "76"));
        args.addAll(List.of(actions));
        args.addAll(List.of("--do", "validate"));
        Map<String, Object> printed = Launcher.run(args.toArray(new String[0]));
        return (List<Map<String, Object>>) ((Map<String, Object>) printed.get("bill")).get("validatebill");
    }

    /** Validate names each sample bill, reports the bill its filter refuses and shows the relation fields' values. */
    @Test
    void validateChecksFiltersAndShowsRelationValues() throws IOException {
        List<Map<String, Object>> rows = validated();
        assertEquals("调出", String.valueOf(rows.get(0).get("billname")));
        assertEquals("", rows.get(0).get("filterinfo"));
        assertEquals("id:3100;\r\n", rows.get(0).get("relinfo"));
        assertTrue(((String) rows.get(1).get("filterinfo")).startsWith("TI-001 "));
        assertEquals("srcbillid:3100;\r\n", rows.get(1).get("relinfo"));
    }

    /** A text relation field shows its text; a bill number that is not found leaves its row without a sample. */
    @Test
    void validateShowsTextValuesAndSkipsMissingBill() throws IOException {
        List<Map<String, Object>> rows = validated("--set", "fieldkey0#0=billno", "--set", "billno#1=TI-404");
        assertEquals("billno:TO-001;\r\n", rows.get(0).get("relinfo"));
        assertEquals("", rows.get(1).get("relinfo"));
    }

    /** A relation row whose key is filled for one bill only adds its field to that bill's sample alone. */
    @Test
    void validateSkipsARelationKeyNotYetFilled() throws IOException {
        List<Map<String, Object>> rows = validated("--addrow", "relationentry", "--set", "fieldkey1#1=billno");
        assertEquals("id:3100;\r\n", rows.get(0).get("relinfo"));
        assertEquals("srcbillid:3100;billno:TI-001;\r\n", rows.get(1).get("relinfo"));
    }

    /** A preset row may not be deleted: the error shows and the run goes on; deleting another row shifts the relation columns left. */
    @Test
    @SuppressWarnings("unchecked")
    void presetRowIsRefusedAndDeletedRowShiftsRelationColumns() throws IOException {
        DataStore.load(Path.of("src/test/resources/services/bizgroupvalidate.json"));

        Map<String, Object> printed = Launcher.run("form", "im_bizgroupsetting", BizGroupSettingPlugin.class.getName(), "--pk", "76",
                "--selrows", "groupbillentry#1", "--do", "deleteentry", "--selrows", "groupbillentry#0", "--do", "deleteentry");

        assertEquals(Map.of("kind", "error", "text", "预设数据不允许删除。"), ((List<?>) printed.get("shown")).get(0));
        Map<String, Object> bill = (Map<String, Object>) printed.get("bill");
        assertEquals(762L, ((Number) ((List<Map<String, Object>>) bill.get("groupbillentry")).get(0).get("id")).longValue());
        Map<String, Object> relation = ((List<Map<String, Object>>) bill.get("relationentry")).get(0);
        assertEquals("srcbillid", relation.get("fieldkey0"));
        assertEquals(null, relation.get("fieldkey1"));
    }

    /** The relation combo offers the relations of the group type: source and minimal bill for a charge-off, the three single-bill ones for type C. */
    @Test
    void relationItemsFollowTheGroupType() throws IOException {
        DataStore.load(Path.of("src/test/resources/services/bizgrouptype.json"));

        for (Object[] typeItems : new Object[][] {{"77", List.of("D", "E")}, {"78", List.of("A", "B", "C")}}) {
            Map<String, Object> printed = Launcher.run("form", "im_bizgroupsetting", BizGroupSettingPlugin.class.getName(), "--pk", (String) typeItems[0]);
            assertEquals(typeItems[1], ((Map<?, ?>) printed.get("controls")).get("reltype"));
        }
    }
}
