/*
 * Tests three row-mapping functions used in balancing. Each test builds a DataSet in memory, maps
 * it through one function given the set's own row meta, and reads the mapped rows back through the
 * rows helper. The cases are a formula field computed from variable columns, a match key built
 * from dimension fields, and priorities taken from a SupplyPolicy built from a strategy loaded as
 * JSON.
 */
package kd.scmc.im.business.balanceinv.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.standin.DataStore;
import kd.scmc.im.business.balanceinv.pojo.SupplyPolicy;

class BalanceInvFuncsTest {

    /**
     * Drains the DataSet into a list so that the assertions can reach rows by index.
     */
    private static List<Row> rows(DataSet dataSet) {
        List<Row> rows = new ArrayList<>();
        dataSet.forEach(rows::add);
        return rows;
    }

    @Test
    void formulaFieldIsComputedFromTheSelectedVariables() {
        // The target column starts null; the formula's variables baseqty and lockqty take their
        // values from the columns baseqty_XX and lockqty_XX, so 100 - 30 is expected to give 70.
        DataSet dataSet = new DataSet(Arrays.asList("entryentity.usablebaseqty", "baseqty_XX", "lockqty_XX"),
                List.<Object[]>of(new Object[] {null, new BigDecimal(100), new BigDecimal(30)}));

        DataSet mapped = dataSet.map(new BillFormulaValueTransFunc(dataSet.getRowMeta(),
                Map.of("entryentity.usablebaseqty", "baseqty - lockqty")));

        // compareTo is used instead of equals so that 70 matches whatever scale the formula result
        // carries.
        assertEquals(0, new BigDecimal(70).compareTo(rows(mapped).get(0).getBigDecimal("entryentity.usablebaseqty")));
    }

    @Test
    void matchKeyIsEqualOnlyForEqualMatchValues() {
        // Rows 0 and 1 agree on material 501 and lot L1, while row 2 has a null lot; the key
        // column starts empty and is filled by the function.
        DataSet dataSet = new DataSet(Arrays.asList("entryentity.material", "entryentity.lot", "allmatchfieldkey"), List.of(
                new Object[] {501L, "L1", ""}, new Object[] {501L, "L1", ""}, new Object[] {501L, null, ""}));

        List<Row> rows = rows(dataSet.map(new MatchDimensionTransFunc(dataSet.getRowMeta(),
                List.of("entryentity.material", "entryentity.lot"), "allmatchfieldkey")));

        assertEquals(rows.get(0).getString("allmatchfieldkey"), rows.get(1).getString("allmatchfieldkey"));
        assertNotEquals(rows.get(0).getString("allmatchfieldkey"), rows.get(2).getString("allmatchfieldkey"));
    }

    @Test
    void supplyOrderTakesOrgStatusAndOwnerPriorities() {
        // The strategy gives org 100 priority 2 and gives stock status 7 priority 3 with status
        // calculation switched on; ref objects point to rows of other entities.
        DataStore.loadJson("{\"balanceinv_strategy\": [{\"id\": 1, \"warehousesetup\": 1,"
                + " \"orgentity\": [{\"invorg\": {\"ref\": \"bos_org\", \"id\": 100}, \"priority\": 2}],"
                + " \"invstatusentry\": [{\"invstatus\": {\"ref\": \"bd_invstatus\", \"id\": 7}, \"isstatuscal\": true, \"invstatuspriority\": 3}]}]}");
        SupplyPolicy policy = new SupplyPolicy(DataStore.find("balanceinv_strategy", 1L));
        // Every priority and order column starts at -1, so any value other than -1 was written by
        // the function.
        DataSet dataSet = new DataSet(Arrays.asList("entryentity.stockorg", "entryentity.stockstatus", "entryentity.owertype",
                "supplyorder", "priority", "supplypriority", "invstatuspriority", "invtypepriority"), List.<Object[]>of(
                new Object[] {100L, 7L, "bd_supplier", -1, -1, -1, -1, -1}));

        Row row = rows(dataSet.map(new MatchOrderCalFunc(policy, dataSet.getRowMeta(), null))).get(0);

        assertEquals(2, row.getInteger("priority"));
        assertEquals(3, row.getInteger("invstatuspriority"));
        // The owner type bd_supplier yields 2 in invtypepriority, while supplyorder keeps its
        // input of -1.
        assertEquals(2, row.getInteger("invtypepriority"));
        assertEquals(-1, row.getInteger("supplyorder"));
    }
}
