/*
 * Tests three hooks of DefaultInvQueryExpand on bill views: the extra query filter, the fields
 * written back after a query, and values set on a row before it is created. Each call passes a
 * view reference, the entry key, row indexes and the query key. A filter comes back through the
 * mutated last argument, a field list through result, and row values through the printed view's
 * bill.
 */
package kd.scmc.im.business.helper.invquery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** The default inventory-query expansion on biz/invquery.json. */
class DefaultInvQueryExpandTest {

    @BeforeEach
    void load() throws Exception {
        DataStore.load(Path.of("src/test/resources/biz/invquery.json"));
    }

    @Test
    void vmiBizTypeQueriesOnlyVmiMaterials() {
        // Bill 1's business type is VMI, so the empty map passed last receives a filter on
        // enablevmi.
        Map<String, Object> printed = call("getExpandFilter", view("im_purinbill", 1), "\"billentry\"", "0", "\"scmcinvquery\"", "{}");
        assertEquals(List.of(Map.of("filter", "material.enablevmi = true")), printed.get("arguments"));
    }

    @Test
    void serialTransformQueriesOnlySerialMaterials() {
        Map<String, Object> printed = call("getExpandFilter", view("im_adjustbill", 2), "\"billentry\"", "0", "\"scmcinvquery\"", "{}");
        // Adjust bill 2 is a serial transform, so the filter lists material 501, the serial
        // material in the data.
        assertEquals(List.of(Map.of("filter", "material in [501]")), printed.get("arguments"));
    }

    @Test
    void directTransferOfTypeATakesTheStockLot() {
        Map<String, Object> printed = call("getExpandUpdateFields", view("im_transdirbill", 3), "\"billentry\"", "0", "\"scmcinvquery\"");
        // Transfer bill 3 has type A, so inlotnumber is written back from the queried lotnum using
        // the acc type.
        assertEquals(List.of(Map.of("key", "billentry.inlotnumber", "type", "acc", "formula", "lotnum")), printed.get("result"));
    }

    @Test
    void purchaseRowTakesTheHeaderSupplierAsOwner() {
        // The printed key view im_purinbill 1 holds the view's bill after the hook: owner 800 is
        // the header supplier and keeper is 100.
        Map<String, Object> printed = call("beforeCreateRow", view("im_purinbill", 1), "\"billentry\"", "0", "0", "\"scmcinvquery\"");
        Map<?, ?> bill = (Map<?, ?>) ((Map<?, ?>) printed.get("view im_purinbill 1")).get("bill");
        Map<?, ?> row = (Map<?, ?>) ((List<?>) bill.get("billentry")).get(0);
        assertEquals(800L, ((Map<?, ?>) row.get("owner")).get("id"));
        assertEquals(100L, ((Map<?, ?>) row.get("keeper")).get("id"));
    }

    @Test
    void inspectionRowTakesTheHeaderOrgOnTheRowCreated() {
        // The second index argument, 1, selects the row that gets the header org 100; row 0 stays
        // without one.
        Map<String, Object> printed = call("beforeCreateRow", view("im_invinspectbill", 4), "\"billentry\"", "0", "1", "\"scmcinvquery\"");
        Map<?, ?> bill = (Map<?, ?>) ((Map<?, ?>) printed.get("view im_invinspectbill 4")).get("bill");
        List<?> rows = (List<?>) bill.get("billentry");
        assertEquals(java.util.Arrays.asList(null, 100L), rows.stream()
                .map(r -> ((Map<?, ?>) r).get("entryreqorg") instanceof Map<?, ?> org ? org.get("id") : null).toList());
    }

    private static String view(String entity, long id) {
        // Builds the view reference that Launcher resolves to an open bill view of the given
        // entity and id.
        return "{\"view\": \"" + entity + "\", \"id\": " + id + "}";
    }

    private static Map<String, Object> call(String method, String... args) {
        String[] all = new String[args.length + 3];
        all[0] = "call";
        all[1] = DefaultInvQueryExpand.class.getName();
        all[2] = method;
        System.arraycopy(args, 0, all, 3, args.length);
        return Launcher.run(all);
    }
}
