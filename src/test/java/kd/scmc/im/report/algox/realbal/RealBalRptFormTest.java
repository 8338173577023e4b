package kd.scmc.im.report.algox.realbal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/**
 * The printed results are untyped maps, so every read below is an unchecked cast.
 */
@SuppressWarnings("unchecked")
class RealBalRptFormTest {

    private static Map<String, Object> run(String... more) throws Exception {
        DataStore.load(Path.of("src/test/resources/reports/realbal.json"));
        // Every run fixes groupstandard and takes its rows from im_inv_realbalance; the caller's
        // arguments follow the base ones.
        String[] base = {"report", "im_real_bal_repo", RealBalRptForm.class.getName(), "--set", "groupstandard=730148448254487552", "--rows", "im_inv_realbalance"};
        return Launcher.run(Stream.concat(Stream.of(base), Stream.of(more)).toArray(String[]::new));
    }

    /**
     * Shown items are counted in the order the form showed them.
     */
    private static Map<String, Object> shown(Map<String, Object> printed, int index) {
        return ((List<Map<String, Object>>) printed.get("shown")).get(index);
    }

    /** Out of tail mode the query keeps the adjust buttons hidden. */
    @Test
    void queryOutOfTailModeHidesAdjustButtons() throws Exception {
        Map<String, Object> printed = run("--set", "showkeycols=org,material,warehouse");
        assertEquals(Map.of("bar_adjustin", false, "bar_adjustout", false), printed.get("visible"));
    }

    /**
     * Tail mode fills and locks the summary and qty columns from the report's A/B columns; adjust-in turns the
     * default-selected row into an other-in bill row (the tail as a positive qty); adjust-out's mapping is disabled.
     */
    @Test
    void tailModeAdjustments() throws Exception {
        // Both actions run in one pass: shown item 0 is the adjust-in bill and item 2 is the
        // adjust-out message.
        Map<String, Object> printed = run("--set", "querytaildiff=true", "--do", "adjustin", "--do", "adjustout");
        Map<String, Object> filter = (Map<String, Object>) printed.get("filter");
        assertEquals("org,material,warehouse,baseunit", filter.get("showkeycols"));
        assertEquals("qty,baseqty", filter.get("showqtycols"));
        assertEquals(false, ((Map<String, Object>) printed.get("locked")).get("showkeycols"));
        Map<String, Object> bill = (Map<String, Object>) shown(printed, 0).get("text");
        assertEquals("im_otherinbill", bill.get("formId"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) bill.get("customParams")).get("rows");
        // BigDecimal.equals compares scale, so the tail must come back as exactly 0.004, not
        // 0.0040.
        assertEquals(List.of(Map.of("material", 1L, "warehouse", 31L, "baseunit", 601L, "baseqty", new BigDecimal("0.004"))), rows);
        assertEquals("adjustout: 尾差调整设置的通用映射配置已禁用。", shown(printed, 2).get("text"));
    }

    /** Under strong total reservation a summary column the reservation does not total by (lot) refuses the query; the lock link lists the row's reservations. */
    @Test
    void totalReservationRules() throws Exception {
        // lotnumber is not a total-reservation dimension, so this query fails; only part of the
        // error text is matched.
        assertTrue(String.valueOf(run("--set", "showkeycols=org,material,lotnumber").get("error")).contains("非总量预留维度"));
        Map<String, Object> list = (Map<String, Object>) shown(run("--set", "showkeycols=org,material,warehouse", "--link", "baseqty_lock#0"), 0).get("text");
        assertEquals("msmod_reserve_record", list.get("billFormId"));
        // "#0" links from row 0; the filter is compared as a whole string, so the order and
        // spacing of its conditions matter.
        assertEquals("bal_obj = im_inv_realbalance and (s_org in [100]) and (s_org = 100) and (s_material = 1) and (s_warehouse = 31) and (s_warehouse in [31, 0])",
            list.get("filter"));
    }
}
