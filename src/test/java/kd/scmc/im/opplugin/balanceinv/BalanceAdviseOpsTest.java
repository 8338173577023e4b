/*
 * Runs the balance-inventory advice save and cancel operations through Launcher against JSON
 * fixtures loaded into DataStore, then checks both the printed result map and the stored records.
 * Each test loads its fixture first because Launcher reads the bills it acts on from DataStore.
 * The printed map carries successPkIds, the bills and the changed rows keyed by entity.
 */
package kd.scmc.im.opplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BalanceAdviseOpsTest {

    @Test
    void saveReservesPredictedInboundOfUnreservedPurchaseEntries() throws Exception {
        DataStore.load(Path.of("src/test/resources/balance/advice-save.json"));

        Map<String, Object> printed = Launcher.run("op", "im_balanceinv_advice", "save", BalanceAdviseSaveOp.class.getName());

        assertEquals(List.of(1L, 2L), printed.get("successPkIds"));
        // Reserve 901 is already in the fixture, so it is filtered out; what remains must be the
        // single record the save created.
        List<DynamicObject> reserves = DataStore.all("msmod_reserve_record").stream()
                .filter(r -> r.getLong("id") != 901L).toList();
        assertEquals(1, reserves.size());
        DynamicObject reserve = reserves.get(0);
        assertEquals(11L, reserve.getLong("bal_entryid"));
        assertEquals(8011L, reserve.getLong("bill_entryid"));
        // The new reserve points at advice entry 11 and purchase entry 8011 and has ispredict set.
        assertTrue(reserve.getBoolean("ispredict"));
    }

    @Test
    void cancelReleasesReservesAndStampsTheRepeal() throws Exception {
        DataStore.load(Path.of("src/test/resources/balance/advice.json"));

        Map<String, Object> printed = Launcher.run("op", "im_balanceinv_advice", "cancel", BalanceInvCancelOp.class.getName());

        assertEquals(List.of(1L), printed.get("successPkIds"));
        // Reserve 901 is removed outright, while 902 stays with base quantity 5; compareTo is used
        // so a scale such as 5.00 still matches.
        assertNull(DataStore.find("msmod_reserve_record", 901L));
        assertEquals(0, new BigDecimal(5).compareTo(DataStore.find("msmod_reserve_record", 902L).getBigDecimal("baseqty")));
        DynamicObject cancelled = DataStore.find("im_balanceinv_advice", 1L);
        assertEquals(1L, cancelled.getLong("repealuser"));
        assertNotNull(cancelled.getDate("repealtime"));
        // A count of 2 shows that cancel stamps the repeal fields but keeps the advice rows.
        assertEquals(2, DataStore.all("im_balanceinv_advice").size());
        assertTrue(printed.get("bills").toString().contains("repealuser=1"));
        // changed maps an entity name to the rows written, and the first advice row keeps
        // advicetype A.
        List<?> advices = (List<?>) ((Map<?, ?>) printed.get("changed")).get("im_balanceinv_advice");
        assertEquals("A", ((Map<?, ?>) advices.get(0)).get("advicetype"));
    }
}
