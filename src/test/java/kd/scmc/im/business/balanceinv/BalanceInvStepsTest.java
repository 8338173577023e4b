package kd.scmc.im.business.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.impl.BalanceInvLevelStep;
import kd.scmc.im.business.balanceinv.steps.impl.BalanceInvPrepareStep;

/** Steps of a balancing run of org 100, run one by one on the inventory-level data. */
class BalanceInvStepsTest {

    private static StepResult prepare(String dataFrom, String dataTo) throws Exception {
        DataStore.loadJson(Files.readString(Path.of("src/test/resources/balance/level.json"), StandardCharsets.UTF_8).replace(dataFrom, dataTo));
        BalanceInvContext ctx = BalanceInvContext.create("sm_salorder", 100L, null, "9001");
        StepResult prepared = new BalanceInvPrepareStep().execute();
        ctx.getLock().unlock();
        return prepared;
    }

    /** The level needs 50 of the bolt and stock holds 20; neither source has a filter of its own. */
    @Test
    void levelDemandMatchesStockAndTheRestBecomesOnePurchaseAdvice() throws Exception {
        prepare("", "");

        StepResult level = new BalanceInvLevelStep().execute();

        assertTrue(level.getDetailMsg().startsWith("生成的外购建议数量：1条。\n"), level.getDetailMsg());
        assertEquals(List.of("20", "30"), BalanceInvContext.get().getMatchResultInfo().getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getBigDecimal(e.get("matchbaseqty") == null ? "demandbaseqty" : "matchbaseqty").toString()).toList());
    }

    /** The supply bill's usable quantity must be filled, and the stock's field map leaves it out. */
    @Test
    void mustInputFieldLeftOutOfAFieldMapStopsThePreparation() throws Exception {
        StepResult prepared = prepare("{\"sourcebillcol\": \"baseqty\", \"targetobjcol\": \"entryentity.usablebaseqty\"},", "");

        assertEquals("平衡利库供应单中字段entryentity.usablebaseqty为必录字段，但通用映射（编码：MAP-SUPPLY）中未配置此字段的映射，请检查。\n",
                prepared.getDetailMsg());
    }
}
