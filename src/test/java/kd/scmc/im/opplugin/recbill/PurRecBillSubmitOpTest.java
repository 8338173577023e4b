/*
 * Runs the submit plug-in of purchase receipt bills over recsubmit.json and checks bill 1 as
 * reloaded. It checks the quantities derived for each entry row and two references that the submit
 * fills in. Row 0 ends with 10 qualified and nothing left to inspect. Row 1 ends the other way
 * round. The supplier of row 1 and the bill's invoice business type are compared by primary key.
 */
package kd.scmc.im.opplugin.recbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class PurRecBillSubmitOpTest {

    @Test
    void inspectionDecidesQualifiedAndLeftToInspect() throws Exception {
        DataStore.load(Path.of("src/test/resources/purin/recsubmit.json"));

        Launcher.run("op", "im_purreceivebill", "submit", PurRecBillSubmitOp.class.getName());

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "im_purreceivebill");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        // BigDecimal values are compared with compareTo instead of equals, so a stored 10.00 still
        // matches 10 despite the different scale.
        assertEquals(0, new BigDecimal(10).compareTo(rows.get(0).getBigDecimal("qualifiedqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(0).getBigDecimal("leftinspqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(0).getBigDecimal("verifybaseqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(1).getBigDecimal("qualifiedqty")));
        assertEquals(0, new BigDecimal(10).compareTo(rows.get(1).getBigDecimal("leftinspqty")));
        // getPkValue returns an Object, so the long literal is boxed to Long for assertEquals, and
        // the stored key must be a Long too.
        assertEquals(61L, rows.get(1).getDynamicObject("providersupplier").getPkValue());
        assertEquals(1533341968170710016L, bill.getDynamicObject("invoicebiztype").getPkValue());
    }
}
