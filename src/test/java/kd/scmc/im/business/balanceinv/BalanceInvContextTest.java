/*
 * Drives the balancing-inventory context over fixture data and checks the advice bills, reserve
 * records and step messages it leaves behind. Full runs go through BalanceInvContext.create
 * followed by runSteps, and one test calls execute to reach the licence check. Other tests run
 * single steps (prepare, get supply, match, level) by hand against the context that create sets
 * up, reading results back through the context or BalanceInvContext.get. Each test loads its own
 * data, some after plain text replacements. After preparation the tests release the context's lock
 * so the later steps can run.
 */
package kd.scmc.im.business.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;
import kd.bos.standin.Values;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SupplyQtyInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;
import kd.scmc.im.business.balanceinv.steps.impl.BalanceInvGetSupplyStep;
import kd.scmc.im.business.balanceinv.steps.impl.BalanceInvLevelStep;
import kd.scmc.im.business.balanceinv.steps.impl.BalanceInvMatchStep;
import kd.scmc.im.business.balanceinv.steps.impl.BalanceInvPrepareStep;

class BalanceInvContextTest {

    private static final String DATA = "src/test/resources/balance/balancing.json";

    /**
     * Runs every step for sales order 100 under calculation number 9001, the same number advices()
     * filters on.
     */
    private static Map<String, Object> run() {
        return BalanceInvContext.create("sm_salorder", 100L, null, "9001").runSteps();
    }

    /**
     * Saved advices of one advice type from run 9001; the tests read type B as the requisition
     * advice and type A as the purchase advice.
     */
    private static List<DynamicObject> advices(String type) {
        List<DynamicObject> found = new ArrayList<>();
        DataStore.all("im_balanceinv_advice").stream()
                .filter(a -> type.equals(a.getString("advicetype")) && "9001".equals(a.getString("calculatenum"))).forEach(found::add);
        return found;
    }

    @Test
    void runStopsAtTheLicenceCheckAndWritesNothing() throws Exception {
        DataStore.load(Path.of(DATA));

        // Calls execute rather than runSteps; it fails on the licence check before writing, so no
        // "changed" entry is printed.
        Map<String, Object> printed = Launcher.run("call", BalanceInvContext.class.getName(), "execute", "\"sm_salorder\"", "100", "null");

        assertTrue(String.valueOf(printed.get("error")).contains("No licence for PRO_BAL"), printed.toString());
        assertNull(printed.get("changed"), printed.toString());
    }

    @Test
    void stepsMatchStockToDemandAndWriteAdvice() throws Exception {
        DataStore.load(Path.of(DATA));

        Map<String, Object> printed = run();

        // Three demand lines matched stock and two did not.
        assertTrue(printed.toString().contains("匹配数据量：3条，未匹配数据量：2条。"), printed.toString());
        DynamicObject requisition = advices("B").get(0);
        // Material 501 may be spread over several requisition rows, so its base quantities are
        // summed before being compared with 30.
        BigDecimal bolts = requisition.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.getDynamicObject("material").getLong("id") == 501L)
                .map(e -> e.getBigDecimal("baseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // compareTo is used so that 30 and 30.00 count as equal, which equals() would not.
        assertEquals(0, new BigDecimal(30).compareTo(bolts));
        DynamicObjectCollection purchase = advices("A").get(0).getDynamicObjectCollection("entryentity");
        assertEquals(0, new BigDecimal(30).compareTo(purchase.get(0).getBigDecimal("baseqty")));
        // Each unmatched line starts its own lead time (5 and 2 days) before the finish date.
        assertEquals("2026-12-15", Values.formatDate(purchase.get(0).getDate("planstartdate")));
        assertEquals("2026-12-18", Values.formatDate(purchase.get(1).getDate("planstartdate")));
        // One reserve record per matched line, three in all.
        assertEquals(3, DataStore.all("msmod_reserve_record").size());
    }

    @Test
    void disabledSupplyStrategyStopsThePreparation() throws Exception {
        DataStore.load(Path.of(DATA));
        // With strategy 1301 disabled, preparation fails with its message, the supply step never
        // runs and neither advice type is saved.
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
        // Saves four old advices of scheme 1501; only number 4 has status C, and the run clears
        // the other three and keeps it.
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

    /**
     * Applies the pairs two at a time, each as a text replacement, so an even count is needed. It
     * then loads the data, creates the context and runs only the preparation step, and releases
     * the lock so a later step can follow.
     */
    private static StepResult prepare(String... fromTo) throws Exception {
        String json = Files.readString(Path.of("src/test/resources/balance/level.json"), StandardCharsets.UTF_8);
        for (int i = 0; i < fromTo.length; i += 2) {
            json = json.replace(fromTo[i], fromTo[i + 1]);
        }
        DataStore.loadJson(json);
        BalanceInvContext ctx = BalanceInvContext.create("sm_salorder", 100L, null, "9001");
        StepResult prepared = new BalanceInvPrepareStep().execute();
        ctx.getLock().unlock();
        return prepared;
    }

    /** On the inventory-level data the level needs 50 of the bolt and stock holds 20; neither source has a filter of its own. */
    @Test
    void levelDemandMatchesStockAndTheRestBecomesOnePurchaseAdvice() throws Exception {
        prepare("", "");

        // The level step alone matches 20 from stock against the 50 demanded; the other 30 becomes
        // the single purchase advice.
        StepResult level = new BalanceInvLevelStep().execute();

        assertTrue(level.getDetailMsg().startsWith("生成的外购建议数量：1条。\n"), level.getDetailMsg());
        // Matched rows print their matched quantity and unmatched rows their demand: 20 matched,
        // 30 left over.
        assertEquals(List.of("20", "30"), BalanceInvContext.get().getMatchResultInfo().getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getBigDecimal(e.get("matchbaseqty") == null ? "demandbaseqty" : "matchbaseqty").toString()).toList());
    }

    /** The supply bill's usable quantity must be filled, and the stock's field map leaves it out. */
    @Test
    void mustInputFieldLeftOutOfAFieldMapStopsThePreparation() throws Exception {
        // Removing the usable-quantity mapping makes preparation stop with the must-input message
        // naming map MAP-SUPPLY.
        StepResult prepared = prepare("{\"sourcebillcol\": \"baseqty\", \"targetobjcol\": \"entryentity.usablebaseqty\"},", "");

        assertEquals("平衡利库供应单中字段entryentity.usablebaseqty为必录字段，但通用映射（编码：MAP-SUPPLY）中未配置此字段的映射，请检查。\n",
                prepared.getDetailMsg());
    }

    /** Stock 951 holds 20 with 5 safe stock its org may not supply: 15 match (qty too) and 5 stay. */
    @Test
    void safeStockIsKeptOutOfTheMatchAndStaysOnTheSupply() throws Exception {
        DataStore.load(Path.of(DATA));
        BalanceInvContext ctx = BalanceInvContext.create("sm_salorder", 100L, null, "9001");
        new BalanceInvPrepareStep().execute();
        ctx.getLock().unlock();
        new BalanceInvGetSupplyStep().execute();
        // A supply relation for org 100 whose only entry does not provide safe stock, so the match
        // must hold the safe quantity back.
        ctx.getScheme().getSupplyRelationMap().put(100L, new SupplyRelation(DataStore.readObjects(DataStore.type("msplan_supplyrelation"),
                JSONArray.parseArray("[{\"entryentity\": [{\"supplyorgunit\": {\"ref\": \"bos_org\", \"id\": 100}, \"issafeinvprovide\": false}]}]")).get(0)));
        SupplyQtyInfo stock = ctx.getEntryId2SupplyQtyMap().get(951L);
        // With 20 held and 5 safe, 15 is free: both the base and unit quantities match 15, and 5
        // stays on the supply.
        stock.setSafeInv(new BigDecimal(5));

        new BalanceInvMatchStep().execute();

        DynamicObject first = ctx.getMatchResultInfo().getDynamicObjectCollection("entryentity").get(0);
        assertEquals("15/15", first.getBigDecimal("matchbaseqty").intValue() + "/" + first.getBigDecimal("matchqty").intValue());
        assertEquals(0, new BigDecimal(5).compareTo(stock.getBaseQty()));
    }

    /** Stock 951 holds 10 in the assist unit, stock 952 none: 952's match has no assist quantity, not 951's. */
    @Test
    void levelMatchOnASupplyWithoutAssistQuantityCarriesNone() throws Exception {
        // The first pair puts assist quantity and unit mappings after the usable mapping. The
        // second gives stock 951 10 in the assist unit and adds stock 952 of material 501 with 20
        // base and none in the assist unit.
        String usable = "{\"sourcebillcol\": \"baseqty\", \"targetobjcol\": \"entryentity.usablebaseqty\"},";
        prepare(usable, usable + "{\"sourcebillcol\": \"qty2nd\", \"targetobjcol\": \"entryentity.assitqty\"},"
                + "{\"sourcebillcol\": \"unit2nd\", \"targetobjcol\": \"entryentity.assistunit\"},",
                "\"baseqty\": 20}]", "\"baseqty\": 20, \"qty2nd\": 10, \"unit2nd\": {\"ref\": \"bd_measureunits\", \"id\": 601}},"
                + " {\"id\": 952, \"org\": {\"ref\": \"bos_org\", \"id\": 100}, \"material\": {\"ref\": \"bd_material\", \"id\": 501}, \"baseqty\": 20, \"qty2nd\": 0}]");

        new BalanceInvLevelStep().execute();

        // Only matched rows are read: 951's row carries 10 and 952's carries 0, so one supply's
        // assist quantity is not carried over to the next.
        assertEquals(List.of("10", "0"), BalanceInvContext.get().getMatchResultInfo().getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.get("matchbaseqty") != null).map(e -> e.getBigDecimal("matchqty2nd").stripTrailingZeros().toPlainString()).toList());
    }
}
