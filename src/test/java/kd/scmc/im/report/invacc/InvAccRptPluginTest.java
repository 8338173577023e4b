package kd.scmc.im.report.invacc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvAccRptPluginTest {

    private static Map<String, Object> run(String... more) throws Exception {
        DataStore.load(Path.of("src/test/resources/reports/invacc.json"));
        String[] base = {"report", "im_invaccreport", InvAccRptPlugin.class.getName()};
        return Launcher.run(Stream.concat(Stream.of(base), Stream.of(more)).toArray(String[]::new));
    }

    /** By org the query gets the permitted, started orgs; its rows reach the list: a material link opens the material; a qty link hands the row's values on to the detail report. */
    @Test
    @SuppressWarnings("unchecked")
    void linksOnQueriedRows() throws Exception {
        // The query class is also passed so the query runs and fills the rows; "name:entity"
        // columns give each link its target.
        Map<String, Object> printed = run(InvAccRptQuery.class.getName(), "--columns", "material:bd_material,warehouse:bd_warehouse,qty",
            "--set", "radiogroupfield=A", "--filter", "multiorghead=[{\"ref\":\"bos_org\",\"id\":100}]", "--filter", "warehousefrom=[]",
            "--link", "material#1", "--link", "qty#0");
        List<Map<String, Object>> shown = (List<Map<String, Object>>) printed.get("shown");
        // The material link on row 1 opens material 2; the qty link on row 0 opens
        // im_invbillreport.
        assertEquals(2L, ((Map<String, Object>) shown.get(0).get("text")).get("pkId"));
        assertEquals("im_invbillreport", ((Map<String, Object>) shown.get(1).get("text")).get("formId"));
        Map<String, Object> filter = (Map<String, Object>) printed.get("filter");
        // Only org 100 is picked, yet orgIdsString holds 100 and 200, the permitted started orgs;
        // queryzero is false and three rows come back.
        assertEquals(List.of("[100,200]", false, 3), List.of(filter.get("orgIdsString"), filter.get("queryzero"), ((List<?>) printed.get("rows")).size()));
        // Row 0's material 1, warehouse 31 and lot L1 are handed to the detail report as range
        // bounds.
        assertEquals(List.of(1L, 31L, "L1"), List.of(filter.get("materialnumberfrom"), filter.get("warehouseto"), filter.get("lotnumberto")));
    }

    /** By keeper: the warehouse F7 is scoped by the keeper org (200: W02), not by the owner org. */
    @Test
    @SuppressWarnings("unchecked")
    void keeperModeScopesF7ByKeeperOrg() throws Exception {
        Map<String, Object> printed = run("--set", "radiogroupfield=C", "--set", "multiorgheadbyowner=[100]",
            "--set", "multiorgheadbykeeper=[200]", "--f7", "warehousefrom");
        Map<String, Object> f7 = ((List<Map<String, Object>>) printed.get("f7")).get(0);
        // The keeper org 200 limits the F7 to warehouse 32, even though owner org 100 is set.
        assertEquals(List.of("id in [32]"), f7.get("filters"));
    }
}
