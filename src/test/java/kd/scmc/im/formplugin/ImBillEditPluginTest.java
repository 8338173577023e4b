/*
 * Runs ImBillEditPlugin in Launcher's form mode to check three things: header defaults on a new
 * purchase-in bill, a row filled from its material, and the scheme defaults on a new other-out
 * row. Unit conversion is checked twice, once with the general rate and once with a material's own
 * rate. id() reads "id" from a printed reference map.
 */
package kd.scmc.im.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class ImBillEditPluginTest {

    @Test
    void newPurchaseInBillTakesDefaultsAndMaterialFillsRow() throws IOException {
        DataStore.load(Path.of("src/test/resources/screencore/purin-new.json"));

        // The prompt answer is given first, then a row is added, its material set to 511 and its
        // qty to 3.
        Map<String, Object> printed = Launcher.run("form", "im_purinbill", ImBillEditPlugin.class.getName(),
                "--answer", "Yes", "--addrow", "billentry", "--set", "material#0=511", "--set", "qty#0=3");

        Map<?, ?> bill = (Map<?, ?>) printed.get("bill");
        assertEquals(300L, id(bill.get("dept")));
        assertEquals(51L, id(bill.get("operator")));
        assertEquals(41L, id(bill.get("operatorgroup")));
        assertEquals(100000000081L, id(bill.get("biztype")));
        assertEquals(95L, id(bill.get("invscheme")));
        Map<?, ?> row = (Map<?, ?>) ((List<?>) bill.get("billentry")).get(0);
        assertEquals(61L, id(row.get("linetype")));
        assertEquals("Bolt", row.get("materialname"));
        assertEquals(12L, id(row.get("unit")));
        assertEquals(11L, id(row.get("baseunit")));
        // The base quantity is 3 boxes at the general rate of 10 pieces, giving 30. It is compared
        // as BigDecimal, so its printed scale does not matter.
        assertEquals(0, new java.math.BigDecimal("30").compareTo(new java.math.BigDecimal(row.get("baseqty").toString())));
    }

    @Test
    void newRowTakesTheSchemesDefaultOutTypeOwnerAndKeeper() throws IOException {
        DataStore.load(Path.of("src/test/resources/biz/scheme.json"));

        Map<String, Object> printed = Launcher.run("form", "im_otheroutbill", ImBillEditPlugin.class.getName(), "--pk", "1", "--addrow", "billentry");

        // Index 1 is the row just added, after bill 1's existing row.
        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(1);
        assertEquals(61L, id(row.get("outinvtype")));
        assertEquals("bos_org", row.get("outownertype"));
        assertEquals(300L, id(row.get("outowner")));
        assertEquals(100L, id(row.get("outkeeper")));
        // an org keeper is locked, an org owner open
        Map<?, ?> locked = (Map<?, ?>) printed.get("locked");
        // Keys in the locked map are the field key and row index joined by "#".
        assertEquals(List.of(true, false), List.of(locked.containsKey("outkeeper#1"), locked.containsKey("outowner#1")));
    }

    /** Bolt's own box holds 12 pieces while the general box holds 10: the bolt's own rate is used. */
    @Test
    void materialsOwnUnitConversionGoesBeforeTheGeneralOne() throws IOException {
        DataStore.load(Path.of("src/test/resources/screencore/purin-new.json"));
        // Copies conversion 1 as id 2 with numerator 12 and ties it to material 501, so a
        // material-specific rate now exists beside the general one.
        DynamicObject own = DataStore.copy(DataStore.find("bd_measureunitconv", 1L));
        own.set("id", 2L);
        own.set("material", DataStore.find("bd_material", 501L));
        own.set("numerator", new java.math.BigDecimal(12));
        DataStore.save(own);

        Map<String, Object> printed = Launcher.run("form", "im_purinbill", ImBillEditPlugin.class.getName(),
                "--answer", "Yes", "--addrow", "billentry", "--set", "material#0=511", "--set", "qty#0=3");

        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("billentry")).get(0);
        // 3 × 12 = 36 confirms that the material's own conversion was chosen.
        assertEquals(0, new java.math.BigDecimal("36").compareTo(new java.math.BigDecimal(row.get("baseqty").toString())));
    }

    static Object id(Object ref) {
        return ((Map<?, ?>) ref).get("id");
    }
}
