/*
 * Checks the template audit plug-in on two bill types that share one data file. For
 * im_ospurinbill, the audit raises the real-time balances, moves serial relation 701 to status C
 * and logs an im_ospurinbill.audit call. For im_purinbill, produced by renaming the entity in the
 * JSON text, the audit succeeds but the balances and the relation keep their loaded values. The
 * balance helper is the only reader of stock quantities in both tests.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BillTplAuditOpTest {

    /**
     * Returns the baseqty of the first balance row for the material, or null when none exists. A
     * material with several balance rows would show only the first.
     */
    static BigDecimal balance(long material) {
        return DataStore.all("im_inv_realbalance").stream().filter(b -> b.getLong("material.id") == material)
                .map(b -> b.getBigDecimal("baseqty")).findFirst().orElse(null);
    }

    @Test
    void auditRaisesBalanceAndRegistersSerialSession() throws Exception {
        DataStore.load(Path.of("src/test/resources/tplaudit/audit.json"));

        Map<String, Object> printed = Launcher.run("op", "im_ospurinbill", "audit", BillTplAuditOp.class.getName());

        assertEquals(List.of(1L), printed.get("successPkIds"));
        // Material 71 starts at 5, as the second test shows, so the audit raises it by 10 to 15.
        // Material 72 has no row before the audit and ends with 2.
        assertEquals(0, new BigDecimal(15).compareTo(balance(71L)));
        assertEquals(0, new BigDecimal(2).compareTo(balance(72L)));
        DynamicObject relation = DataStore.find("sbs_billsnrelation", 701L);
        assertEquals("C", relation.getString("billstatus"));
        // Only the printed text of the call log is searched for the operation name.
        assertTrue(printed.get("calls").toString().contains("im_ospurinbill.audit"));
    }

    @Test
    void asyncBillTypeLeavesBalanceAndSerialsAlone() throws Exception {
        String text = Files.readString(Path.of("src/test/resources/tplaudit/audit.json"), StandardCharsets.UTF_8);
        // The replace renames every occurrence of the entity name in the text, so the bill records
        // and every reference to them move to im_purinbill together.
        DataStore.loadJson(text.replace("im_ospurinbill", "im_purinbill"));

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "audit", BillTplAuditOp.class.getName());

        assertEquals(List.of(1L), printed.get("successPkIds"));
        assertEquals(0, new BigDecimal(5).compareTo(balance(71L)));
        assertEquals(null, balance(72L));
        // Relation 701 stays at the status B it was loaded with.
        assertEquals("B", DataStore.find("sbs_billsnrelation", 701L).getString("billstatus"));
    }
}
