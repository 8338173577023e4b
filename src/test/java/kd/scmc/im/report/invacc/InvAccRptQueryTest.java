package kd.scmc.im.report.invacc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvAccRptQueryTest {

    private static List<Map<String, Object>> rows(String... more) throws Exception {
        DataStore.load(Path.of("src/test/resources/reports/invacc.json"));
        String[] base = {"report", "im_invaccreport", InvAccRptQuery.class.getName(), "--filter", "radiogroupfield=\"A\"",
            "--filter", "multiorghead=[{\"ref\":\"bos_org\",\"id\":100}]", "--filter", "queryzero=false"};
        String[] args = java.util.stream.Stream.concat(java.util.Arrays.stream(base), java.util.Arrays.stream(more)).toArray(String[]::new);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) Launcher.run(args).get("rows");
        return rows;
    }

    /** Org 100's non-zero balances; a reserve-balance record of 6 adds to reserveqty 4; then the total row. */
    @Test
    void summaryWithReserveAndTotal() throws Exception {
        List<Map<String, Object>> rows = rows();
        assertEquals(3, rows.size());
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) rows.get(0).get("reserveqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) rows.get(0).get("avbbqty")));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) rows.get(1).get("avbbqty")));
        assertEquals("3", rows.get(2).get("summarytype"));
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) rows.get(2).get("qty")));
    }

    /** Column-header filters on a quantity and on an empty group still apply after the DB query. */
    @Test
    void headFiltersOnQtyAndGroupApply() throws Exception {
        assertEquals(List.of("Bolt", "合计"), rows("--head", "qty > 6").stream().map(r -> r.get("materialnames")).collect(Collectors.toList()));
        assertEquals(List.of(), rows("--head", "group is null"));
    }

    /** The total row sums the rows the quantity condition keeps, and is not itself filtered away. */
    @Test
    void totalFollowsTheQtyCondition() throws Exception {
        List<Map<String, Object>> rows = rows("--head", "qty < 6");
        assertEquals(2, rows.size());
        assertEquals("3", rows.get(1).get("summarytype"));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) rows.get(1).get("qty")));
    }
}
