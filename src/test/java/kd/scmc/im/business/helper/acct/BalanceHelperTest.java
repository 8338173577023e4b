package kd.scmc.im.business.helper.acct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;

/** Which side of a bill's rows the balance moves, by scheme and by row shape. */
class BalanceHelperTest {

    private static final String BASE = "{\"context\": {\"userId\": 1, \"orgId\": 100},"
            + "\"bos_org\": [{\"id\": 100}, {\"id\": 200}],"
            + "\"im_invscheme\": [{\"id\": 31, \"isinupdate\": true, \"isoutupdate\": true}, {\"id\": 32, \"isoutupdate\": true}],"
            + "\"im_inv_realbalance\": [{\"id\": 801, \"org\": {\"ref\": \"bos_org\", \"id\": 100}, \"warehouse\": {\"ref\": \"bd_warehouse\", \"id\": 1},"
            + " \"material\": {\"ref\": \"bd_material\", \"id\": 71}, \"baseqty\": 20}],";

    private static BigDecimal balance(long org, long warehouse, long material) {
        return DataStore.all("im_inv_realbalance").stream().filter(b -> b.getLong("org.id") == org
                && b.getLong("warehouse.id") == warehouse && b.getLong("material.id") == material)
                .map(b -> b.getBigDecimal("baseqty")).findFirst().orElse(BigDecimal.ZERO);
    }

    @Test
    void outSideTakesOutFieldsFirstAndFallsBackToThePlainOnes() {
        DataStore.loadJson(BASE
                + "\"im_transdirbill\": [{\"id\": 1, \"org\": {\"ref\": \"bos_org\", \"id\": 200}, \"outorg\": {\"ref\": \"bos_org\", \"id\": 100},"
                + " \"invscheme\": {\"ref\": \"im_invscheme\", \"id\": 31}, \"billentry\": [{\"id\": 11, \"material\": {\"ref\": \"bd_material\", \"id\": 71},"
                + " \"outwarehouse\": {\"ref\": \"bd_warehouse\", \"id\": 1}, \"warehouse\": {\"ref\": \"bd_warehouse\", \"id\": 2}, \"baseqty\": 6}]}],"
                + "\"im_saloutbill\": [{\"id\": 2, \"org\": {\"ref\": \"bos_org\", \"id\": 100}, \"invscheme\": {\"ref\": \"im_invscheme\", \"id\": 32},"
                + " \"billentry\": [{\"id\": 21, \"material\": {\"ref\": \"bd_material\", \"id\": 71}, \"warehouse\": {\"ref\": \"bd_warehouse\", \"id\": 1}, \"baseqty\": 4}]}]}");

        BalanceHelper.auditBalanceUpdate("im_transdirbill", List.of(1L));
        BalanceHelper.auditBalanceUpdate("im_saloutbill", List.of(2L));

        assertEquals(0, new BigDecimal(10).compareTo(balance(100, 1, 71)));
        assertEquals(0, new BigDecimal(6).compareTo(balance(200, 2, 71)));
    }

    @Test
    void transformRowGoesOutAndItsAfterRowsComeIn() {
        DataStore.loadJson(BASE
                + "\"im_adjustbill\": [{\"id\": 1, \"org\": {\"ref\": \"bos_org\", \"id\": 100}, \"invscheme\": {\"ref\": \"im_invscheme\", \"id\": 31},"
                + " \"billentry\": [{\"id\": 11, \"material\": {\"ref\": \"bd_material\", \"id\": 71}, \"warehouse\": {\"ref\": \"bd_warehouse\", \"id\": 1}, \"baseqty\": 5,"
                + " \"afterentity\": [{\"id\": 111, \"material\": {\"ref\": \"bd_material\", \"id\": 72}, \"warehouse\": {\"ref\": \"bd_warehouse\", \"id\": 1}, \"baseqty\": 5}]}]}]}");

        BalanceHelper.auditBalanceUpdate("im_adjustbill", List.of(1L));

        assertEquals(0, new BigDecimal(15).compareTo(balance(100, 1, 71)));
        assertEquals(0, new BigDecimal(5).compareTo(balance(100, 1, 72)));
    }
}
