package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.scmc.im.opplugin.inbill.PurInBillSaveOp;
import kd.scmc.im.validator.inbill.PurInBillPriceTaxValidator;

class OperationsTest {

    @Test
    void rejectedBillGoesNoFurther() {
        DataStore.loadJson("{\"im_purinbill\": ["
                + "{\"id\": 1, \"billno\": \"P1\", \"invscheme\": {\"ref\": \"im_invscheme\", \"id\": 9}, \"billentry\": [{\"taxpayertype\": \"1\", \"curamountandtax\": 10, \"intercostamt\": 9,"
                + " \"price\": 0, \"discounttype\": \"A\", \"discountrate\": 100}]},"
                + "{\"id\": 2, \"billno\": \"P2\", \"billentry\": [{\"taxpayertype\": \"1\", \"curamountandtax\": 10, \"intercostamt\": 10}]}]}");

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "save",
                PurInBillSaveOp.class.getName(), PurInBillPriceTaxValidator.class.getName());

        assertFalse((Boolean) printed.get("success"));
        assertEquals(List.of(2L), printed.get("successPkIds"));
        List<?> messages = (List<?>) printed.get("messages");
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).toString().contains("P1"));
        Map<?, ?> rejected = (Map<?, ?>) ((List<?>) printed.get("bills")).get(0);
        assertFalse(((Map<?, ?>) ((List<?>) rejected.get("billentry")).get(0)).containsKey("ispresent"));
    }
}
