package kd.scmc.im.business.helper;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;

class InvCheckRecInBillMatBaseQtyHelperTest {

    private static DynamicObject[] bills(String row, boolean init) {
        DataStore.loadJson("{\"im_purinbill\": [{\"id\": 1, \"billno\": \"B1\", \"isinitbill\": " + init
                + ", \"billentry\": [" + row + "]}]}");
        return BusinessDataServiceHelper.load("im_purinbill", "*", null);
    }

    @Test
    void remainingPastTheBaseQtyIsRejected() {
        KDBizException e = assertThrows(KDBizException.class, () -> InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList(
                bills("{\"baseqty\": 10, \"verifybaseqty\": 3, \"unverifybaseqty\": 10}", false), "submit"));
        assertTrue(e.getMessage().contains("不允许提交") && e.getMessage().contains("B1第1行：verifybaseqty 3"));
    }

    @Test
    void redRowsCountTheOtherWay() {
        assertDoesNotThrow(() -> InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList(
                bills("{\"baseqty\": -10, \"returnbaseqty\": -4, \"remainreturnbaseqty\": -6}", false), "audit"));
        assertThrows(KDBizException.class, () -> InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList(
                bills("{\"baseqty\": -10, \"remainreturnbaseqty\": 10}", false), "audit"));
    }

    @Test
    void initBillsAreNotChecked() {
        assertDoesNotThrow(() -> InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList(
                bills("{\"baseqty\": 10, \"remainreturnbaseqty\": 12}", true), "unaudit"));
    }
}
