/*
 * Exercises delete, stop and row split on balance-inventory advice and log bills by running each
 * operation class through Launcher over DataStore fixtures. Each failure case changes one loaded
 * record before the run. It then checks that success is false, that the expected message appears
 * and that nothing was removed. The stop tests share state with the distributed cache named
 * balanceInventory, which is keyed by a log's calcnum.
 */
package kd.scmc.im.opplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BalanceInvOpsTest {

    /**
     * This shared fixture holds advice 1 and reserves 901 and 902. Each test reloads it so that
     * edits made in one test do not leak into another.
     */
    private static final String ADVICE = "src/test/resources/balance/advice.json";

    @Test
    void deleteReleasesTheAdvicesOwnReserve() throws Exception {
        DataStore.load(Path.of(ADVICE));

        Map<String, Object> printed = Launcher.run("op", "im_balanceinv_advice", "delete", BalanceInvDeleteOp.class.getName());

        assertEquals(List.of(1L), printed.get("successPkIds"));
        assertNull(DataStore.find("msmod_reserve_record", 901L));
        // Only reserve 901 belongs to the deleted advice, so 902 must survive.
        assertNotNull(DataStore.find("msmod_reserve_record", 902L));
    }

    @Test
    void deleteWithoutSupplyOrgOrSupplierFailsAndKeepsTheBill() throws Exception {
        DataStore.load(Path.of(ADVICE));
        // Clearing supplyorg on advice 1 leaves both the supply org and the supplier empty, which
        // the delete rejects.
        DataStore.find("im_balanceinv_advice", 1L).set("supplyorg", null);

        Map<String, Object> printed = Launcher.run("op", "im_balanceinv_advice", "delete", BalanceInvDeleteOp.class.getName());

        assertEquals(false, printed.get("success"));
        assertTrue(printed.toString().contains("供应组织和供应商同时为空"));
        assertNotNull(DataStore.find("im_balanceinv_advice", 1L));
        // A failed validation must leave both the bill and its reserve 901 in place.
        assertNotNull(DataStore.find("msmod_reserve_record", 901L));
    }

    @Test
    void stopMarksARunningLogAndItsCachedRun() throws Exception {
        DataStore.load(Path.of("src/test/resources/balance/log.json"));
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("balanceInventory");
        // The cache is seeded under the log's calcnum 9001 with A, so the test can see stop
        // overwrite it with D.
        cache.put("9001", "A");

        Map<String, Object> printed = Launcher.run("op", "im_balanceinv_log", "stop", BalanceInvStopOp.class.getName());

        assertEquals(List.of(1L), printed.get("successPkIds"));
        assertTrue(printed.get("bills").toString().contains("status=D"));
        assertEquals("D", cache.get("9001"));
    }

    @Test
    void stopOfAFinishedLogFails() {
        // Status B is not the running state, so stop must refuse this log; no cache entry is
        // seeded here.
        DataStore.loadJson("{\"im_balanceinv_log\": [{\"id\": 2, \"number\": \"LOG-2\", \"calcnum\": \"9002\", \"status\": \"B\"}]}");

        Map<String, Object> printed = Launcher.run("op", "im_balanceinv_log", "stop", BalanceInvStopOp.class.getName());

        assertEquals(false, printed.get("success"));
        assertTrue(printed.toString().contains("状态不为运行中"));
    }

    @Test
    void splitSharesBaseQtyDownToTheUnitPrecision() throws Exception {
        DataStore.load(Path.of(ADVICE));

        // The --pk and --split arguments select bill 1 and row 0 of entryentity for the split.
        Map<String, Object> printed = Launcher.run("entryrowop", "im_balanceinv_advice", BalanceInvSplitRowOp.class.getName(),
                "--pk", "1", "--split", "entryentity#0#2");

        String rows = printed.get("entryentity").toString();
        // The base quantity is shared as 3.33, 3.33 and 3.34, which sums to 10.00. Two rows must
        // therefore print 3.33, shown by the first and last index differing.
        assertTrue(rows.indexOf("baseqty=3.33") < rows.lastIndexOf("baseqty=3.33"), rows);
        // The rounding remainder lands on the row with 3.34, which also carries remaininbaseqty
        // 3.34.
        assertTrue(rows.contains("baseqty=3.34") && rows.contains("remaininbaseqty=3.34"), rows);
    }

    @Test
    void splitOfARowWithoutQtyFails() throws Exception {
        DataStore.load(Path.of(ADVICE));
        // A null baseqty on the selected row must make the split fail with the message checked
        // below.
        DataStore.find("im_balanceinv_advice", 1L).getDynamicObjectCollection("entryentity").get(0).set("baseqty", null);

        Map<String, Object> printed = Launcher.run("entryrowop", "im_balanceinv_advice", BalanceInvSplitRowOp.class.getName(),
                "--pk", "1", "--split", "entryentity#0#2");

        assertFalse((Boolean) printed.get("success"));
        assertTrue(String.valueOf(printed.get("message")).contains("选中的行未填写数量"));
    }
}
