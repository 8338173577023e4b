package kd.scmc.im.mservice.count;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvCountSchemeAuditServiceImplTest {

    /**
     * ids is a JSON string that holds an array, not an array itself, and the second argument is
     * null.
     */
    private static Map<String, Object> audit(long scheme) {
        return Launcher.run("call", InvCountSchemeAuditServiceImpl.class.getName(), "execute", "{\"ids\": \"[" + scheme + "]\"}", "null");
    }

    /**
     * Only bills with a non-zero schemeid count, so count bills in the data that belong to no
     * scheme are ignored.
     */
    private static List<DynamicObject> countBills() {
        return DataStore.all("im_invcountbill").stream().filter(b -> b.getLong("schemeid") != 0L).toList();
    }

    private static void load() throws Exception {
        DataStore.load(Path.of("src/test/resources/services/countscheme.json"));
    }

    /** Ledger backup: one count bill per warehouse; the zero row and the warehouse started after the end date stay out. */
    @Test
    void ledgerBackupMakesOneCountBillPerWarehouse() throws Exception {
        load();

        audit(9001L);

        // Each bill is keyed by its first row as warehouse:qty. Sorting makes the check
        // independent of the order the bills were created in.
        assertEquals(List.of("1:10", "3:7"), countBills().stream().map(b -> {
            DynamicObject row = b.getDynamicObjectCollection("billentry").get(0);
            return row.getString("warehouse") + ":" + row.getBigDecimal("qty").intValue();
        }).sorted().toList());
        assertEquals(9901L, countBills().get(0).getDynamicObjectCollection("billentry").get(0).getLong("material"));
        DynamicObject scheme = DataStore.find("im_invcountscheme", 9001L);
        // Status B marks the scheme as generated. The last test shows that this is what makes a
        // later audit skip the scheme.
        assertEquals("B", scheme.getString("gencountstatus"));
        assertEquals("C", scheme.getString("billstatus"));
    }

    /** End-date backup: a purchase-in after the end date is taken back; zero default leaves it all as a loss. */
    @Test
    void endDateBackupTakesLaterBillsBack() throws Exception {
        load();

        audit(9002L);

        DynamicObject row = countBills().get(0).getDynamicObjectCollection("billentry").get(0);
        // Three are on the books at the end date and none are counted, so with a zero default the
        // whole 3 becomes loss and the count qty stays 0.
        assertEquals(3, row.getBigDecimal("qtyacc").intValue());
        assertEquals(3, row.getBigDecimal("lossqty").intValue());
        assertEquals(0, row.getBigDecimal("qty").intValue());
    }

    /** End-date backup: ledger rows differing only by owner keep apart; the later purchase-in (owner 200) is taken off its own row. */
    @Test
    void endDateBackupKeepsRowsOfDifferentOwnersApart() throws Exception {
        // The data file's text is patched here. Row 805 (owner 200) is inserted before ledger row
        // 804, row 804 gets owner 100, and purchase-in 20011 gets owner 200. Each replace hits
        // every occurrence of its text, so these prefixes must each appear only once in the file.
        String row804 = "{\"id\": 804, ";
        String owner100 = "\"owner\": {\"ref\": \"bos_org\", \"id\": 100}, ";
        String row805 = "{\"id\": 805, \"owner\": {\"ref\": \"bos_org\", \"id\": 200}, \"org\": {\"ref\": \"bos_org\", \"id\": 100},"
                + " \"warehouse\": {\"ref\": \"bd_warehouse\", \"id\": 3}, \"material\": {\"ref\": \"bd_material\", \"id\": 901},"
                + " \"unit\": {\"ref\": \"bd_measureunits\", \"id\": 11}, \"qty\": 5, \"baseunit\": {\"ref\": \"bd_measureunits\", \"id\": 11}, \"baseqty\": 5, \"qty2nd\": 0}, ";
        DataStore.loadJson(java.nio.file.Files.readString(Path.of("src/test/resources/services/countscheme.json"))
                .replace(row804, row805 + row804 + owner100).replace("{\"id\": 20011, ", "{\"id\": 20011, " + owner100.replace("100", "200")));

        audit(9002L);

        // Two separate quantities must come out. Merging the rows by warehouse and material alone
        // would give a single combined figure instead.
        assertEquals(List.of(1, 7), countBills().stream().flatMap(b -> b.getDynamicObjectCollection("billentry").stream())
                .map(row -> row.getBigDecimal("qtyacc").intValue()).sorted().toList());
    }

    /** Without a default bill type the audit fails and nothing is kept; a scheme already generated is left alone. */
    @Test
    void noBillTypeFailsTheAuditAndAGeneratedSchemeIsSkipped() throws Exception {
        load();
        DataStore.delete("bos_billtype", 77L);

        // The error text is matched as the service returns it.
        assertTrue(String.valueOf(audit(9001L).get("error")).contains("盘点表未设置单据类型"));
        // The status is still A and no bills exist, so a failed audit leaves no partial result
        // behind.
        assertEquals("A", DataStore.find("im_invcountscheme", 9001L).getString("gencountstatus"));
        assertEquals(0, countBills().size());

        // The data is reloaded to bring back the bill type deleted above before the skip case
        // runs.
        load();
        // A scheme already marked as generated must make the audit create nothing.
        DataStore.find("im_invcountscheme", 9001L).set("gencountstatus", "B");
        audit(9001L);
        assertEquals(0, countBills().size());
    }
}
