/*
 * Submits inspection bills and checks three things: the reset left quantities, the default
 * qualified warehouse and location, and the location-management and start-date messages. row reads
 * the first entry row of a bill back after the run. The inline-JSON tests build minimal bills.
 * They show that each bill is checked against its own inventory scheme, and that a qualified
 * warehouse is defaulted only from an outbound warehouse without location management.
 */
package kd.scmc.im.opplugin.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvInspectBillSubmitOpTest {

    /**
     * The bill is reloaded on each call so that assertions see the saved state.
     */
    private static DynamicObject row(long billId) {
        return BusinessDataServiceHelper.loadSingle(billId, "im_invinspectbill").getDynamicObjectCollection("billentry").get(0);
    }

    @Test
    void submitResetsLeftQtyAndDefaultsQualifiedPair() throws Exception {
        DataStore.load(Path.of("src/test/resources/inspect/submit.json"));

        Map<String, Object> printed = Launcher.run("op", "im_invinspectbill", "submit", InvInspectBillSubmitOp.class.getName());

        assertEquals(List.of(1L, 2L), printed.get("successPkIds"));
        // each of the three start-date checks also looks at the outbound warehouse, so INSP-103 hears it three times
        List<String> expected = new ArrayList<>(List.of("INSP-104 分录第[1]行outwarehouse已启用仓位管理，请填写分录outlocation。",
                "INSP-104 分录第[2]行qualifiedwarehouse未启用仓位管理，分录qualifiedlocation不能有值。"));
        // nCopies adds the start-date message three times after the two INSP-104 location
        // messages. The whole list must match exactly and in this order.
        expected.addAll(Collections.nCopies(3, "INSP-103 业务日期[2026-02-20]必须大于等于仓库[Raw materials]的启用日期[2026-03-01]。"));
        assertEquals(expected,
                ((List<?>) printed.get("messages")).stream().map(m -> ((Map<?, ?>) m).get("billno") + " " + ((Map<?, ?>) m).get("message"))
                        .collect(Collectors.toList()));
        // Both left inspection quantities restart at 5 on bill 1's row.
        assertEquals(0, new BigDecimal(5).compareTo(row(1L).getBigDecimal("leftinspqty")));
        assertEquals(0, new BigDecimal(5).compareTo(row(1L).getBigDecimal("leftinspbaseqty")));
        // The qualified location defaults to 401.
        assertEquals(401L, row(1L).getDynamicObject("qualifiedlocation").getPkValue());
        // a sale return takes the qualified pair from the inbound warehouse and location, not the outbound W02
        assertEquals(301L, row(2L).getDynamicObject("qualifiedwarehouse").getPkValue());
    }

    @Test
    void eachBillIsCheckedAgainstItsOwnScheme() {
        // Warehouse 301 manages locations. Scheme 451 has isoutupdate false and scheme 450 has it
        // true.
        DataStore.loadJson("{\"bd_biztype\": [{\"id\": 110, \"number\": \"110\"}],"
                + "\"bd_warehouse\": [{\"id\": 301, \"isopenlocation\": true}],"
                + "\"im_invscheme\": [{\"id\": 451, \"isoutupdate\": false}, {\"id\": 450, \"isoutupdate\": true}],"
                + "\"im_invinspectbill\": ["
                + "{\"id\": 1, \"billno\": \"I1\", \"biztype\": {\"ref\": \"bd_biztype\", \"id\": 110}, \"invscheme\": {\"ref\": \"im_invscheme\", \"id\": 451},"
                + " \"billentry\": [{\"outwarehouse\": {\"ref\": \"bd_warehouse\", \"id\": 301}}]},"
                + "{\"id\": 2, \"billno\": \"I2\", \"biztype\": {\"ref\": \"bd_biztype\", \"id\": 110}, \"invscheme\": {\"ref\": \"im_invscheme\", \"id\": 450},"
                + " \"billentry\": [{\"outwarehouse\": {\"ref\": \"bd_warehouse\", \"id\": 301}}]}]}");

        Map<String, Object> printed = Launcher.run("op", "im_invinspectbill", "submit", InvInspectBillSubmitOp.class.getName());

        // the first bill's scheme does not update the outbound side; the second's does, so only I2 needs a location
        assertEquals(List.of(1L), printed.get("successPkIds"));
    }

    @Test
    void warehouseWithoutLocationsIsDefaultedManagedOneIsNot() {
        // Row 0 uses warehouse 302, which has no location management, and row 1 uses warehouse
        // 301, which has it.
        DataStore.loadJson("{\"bd_biztype\": [{\"id\": 110, \"number\": \"110\"}],"
                + "\"bd_warehouse\": [{\"id\": 301, \"isopenlocation\": true}, {\"id\": 302, \"isopenlocation\": false}],"
                + "\"im_invscheme\": [{\"id\": 451, \"isoutupdate\": false}],"
                + "\"im_invinspectbill\": [{\"id\": 1, \"billno\": \"I1\", \"biztype\": {\"ref\": \"bd_biztype\", \"id\": 110},"
                + " \"invscheme\": {\"ref\": \"im_invscheme\", \"id\": 451},"
                + " \"billentry\": [{\"outwarehouse\": {\"ref\": \"bd_warehouse\", \"id\": 302}},"
                + " {\"outwarehouse\": {\"ref\": \"bd_warehouse\", \"id\": 301}}]}]}");

        Launcher.run("op", "im_invinspectbill", "submit", InvInspectBillSubmitOp.class.getName());

        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(1L, "im_invinspectbill").getDynamicObjectCollection("billentry");
        // Warehouse 302 is copied as the qualified warehouse, while the row with 301 gets none.
        assertEquals(302L, rows.get(0).getDynamicObject("qualifiedwarehouse").getPkValue());
        assertEquals(null, rows.get(1).getDynamicObject("qualifiedwarehouse"));
    }
}
