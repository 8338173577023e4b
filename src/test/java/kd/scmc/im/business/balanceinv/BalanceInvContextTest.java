package kd.scmc.im.business.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;
import kd.bos.standin.Values;

class BalanceInvContextTest {

    private static final String DATA = "src/test/resources/balance/balancing.json";

    private static Map<String, Object> run() {
        return BalanceInvContext.create("sm_salorder", 100L, null, "9001").runSteps();
    }

    private static List<DynamicObject> advices(String type) {
        List<DynamicObject> found = new ArrayList<>();
        DataStore.all("im_balanceinv_advice").stream()
                .filter(a -> type.equals(a.getString("advicetype")) && "9001".equals(a.getString("calculatenum"))).forEach(found::add);
        return found;
    }

    @Test
    void runStopsAtTheLicenceCheckAndWritesNothing() throws Exception {
        DataStore.load(Path.of(DATA));

        Map<String, Object> printed = Launcher.run("call", BalanceInvContext.class.getName(), "execute", "\"sm_salorder\"", "100", "null");

        assertTrue(String.valueOf(printed.get("error")).contains("No licence for PRO_BAL"), printed.toString());
        assertNull(printed.get("changed"), printed.toString());
    }

    @Test
    void stepsMatchStockToDemandAndWriteAdvice() throws Exception {
        DataStore.load(Path.of(DATA));

        Map<String, Object> printed = run();

        assertTrue(printed.toString().contains("匹配数据量：3条，未匹配数据量：2条。"), printed.toString());
        DynamicObject requisition = advices("B").get(0);
        BigDecimal bolts = requisition.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.getDynamicObject("material").getLong("id") == 501L)
                .map(e -> e.getBigDecimal("baseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        assertEquals(0, new BigDecimal(30).compareTo(bolts));
        DynamicObjectCollection purchase = advices("A").get(0).getDynamicObjectCollection("entryentity");
        assertEquals(0, new BigDecimal(30).compareTo(purchase.get(0).getBigDecimal("baseqty")));
        // Each unmatched line starts its own lead time (5 and 2 days) before the finish date.
        assertEquals("2026-12-15", Values.formatDate(purchase.get(0).getDate("planstartdate")));
        assertEquals("2026-12-18", Values.formatDate(purchase.get(1).getDate("planstartdate")));
        assertEquals(3, DataStore.all("msmod_reserve_record").size());
    }

    @Test
    void disabledSupplyStrategyStopsThePreparation() throws Exception {
        DataStore.load(Path.of(DATA));
        DataStore.find("balanceinv_strategy", 1301L).set("enable", "0");

        Map<String, Object> printed = run();

        String result = printed.toString();
        assertTrue(result.contains("库存供应策略（编码：STRATEGY）已禁用") && result.contains("success=false"), result);
        assertFalse(result.contains("get supply"));
        assertTrue(advices("B").isEmpty() && advices("A").isEmpty());
    }

    @Test
    void oldSavedAdvicesOfTheSchemeAreClearedAndAuditedOnesKept() throws Exception {
        DataStore.load(Path.of(DATA));
        for (long id = 1; id <= 4; id++) {
            DynamicObject old = new DynamicObject(DataStore.type("im_balanceinv_advice"), id);
            old.set("billno", "OLD-" + id);
            old.set("billstatus", id == 4 ? "C" : "A");
            old.set("balanceinvscheme", DataStore.find("balanceinv_scheme", 1501L));
            DataStore.save(old);
        }

        Map<String, Object> printed = run();

        assertTrue(printed.toString().contains("清理历史数据：成功3条，失败0条。"));
        assertNull(DataStore.find("im_balanceinv_advice", 1L));
        assertNotNull(DataStore.find("im_balanceinv_advice", 4L));
    }
}
