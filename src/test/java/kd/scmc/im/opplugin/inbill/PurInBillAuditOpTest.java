/*
 * Audits two purchase inbound bills and reloads them to check the row quantities the audit resets,
 * including the VMI settle quantity and the outbound warehouse on bill 2.
 */
package kd.scmc.im.opplugin.inbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class PurInBillAuditOpTest {

    @Test
    void auditRestartsReturnPriceAndVerifyQuantities() throws Exception {
        DataStore.load(Path.of("src/test/resources/purin/audit.json"));

        Map<String, Object> printed = Launcher.run("op", "im_purinbill", "audit", PurInBillAuditOp.class.getName());

        assertEquals(List.of(1L, 2L), printed.get("successPkIds"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(1L, "im_purinbill").getDynamicObjectCollection("billentry").get(0);
        // After the audit, the returned quantity restarts at zero, the remaining returnable base
        // quantity is 20 and the unverified quantity is 10.
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("returnqty")));
        assertEquals(0, new BigDecimal(20).compareTo(row.getBigDecimal("remainreturnbaseqty")));
        assertEquals(0, new BigDecimal(10).compareTo(row.getBigDecimal("unverifyqty")));
        DynamicObject vmiRow = BusinessDataServiceHelper.loadSingle(2L, "im_purinbill").getDynamicObjectCollection("billentry").get(0);
        // Bill 2's row gets a VMI remaining settle base quantity of 4 and outbound warehouse 51.
        assertEquals(0, new BigDecimal(4).compareTo(vmiRow.getBigDecimal("vmiremainsettlebaseqty")));
        assertEquals(51L, vmiRow.getDynamicObject("outwarehouse").getPkValue());
    }
}
