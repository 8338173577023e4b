/*
 * Saves the other inbound bill fixture and checks that the gift row loses its price and amount
 * while a normal row keeps its price.
 */
package kd.scmc.im.opplugin.inbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class OtherInBillSaveOpTest {

    @Test
    void giftRowsLoseTheirPriceAndAmount() throws Exception {
        DataStore.load(Path.of("src/test/resources/purin/otherin.json"));

        Map<String, Object> printed = Launcher.run("op", "im_otherinbill", "save", OtherInBillSaveOp.class.getName());

        assertEquals(Boolean.TRUE, printed.get("success"));
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(1L, "im_otherinbill").getDynamicObjectCollection("billentry");
        // Row 0 is the gift row, and both of its fields are null after the save, not zero.
        assertNull(rows.get(0).get("price"));
        assertNull(rows.get(0).get("amount"));
        // Row 1 keeps price 5; compareTo is used so that the scale does not matter.
        assertEquals(0, new BigDecimal(5).compareTo(rows.get(1).getBigDecimal("price")));
    }
}
