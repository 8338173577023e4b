/*
 * Stand-in for the outsourcing application's order-close service: each pair (orderid,
 * orderentryid) names a row of an om_mftorder's treeentryentity, which is closed (bizstatus "C",
 * the value the requisition checks read as closed) and saved. A pair naming no stored order row,
 * or a row closed already, fails the call.
 */
package kd.bos.standin.service.mmc.om;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class IOmPmOrderCloseService {

    public void closeOrder(List<Map<String, Long>> orderEntries) {
        for (Map<String, Long> pair : orderEntries) {
            DynamicObject stored = DataStore.find("om_mftorder", pair.get("orderid"));
            DynamicObject order = stored == null ? null : DataStore.copy(stored);
            DynamicObject row = order == null ? null : order.getDynamicObjectCollection("treeentryentity").stream()
                    .filter(entry -> Values.compare(entry.getPkValue(), pair.get("orderentryid")) == 0).findFirst().orElse(null);
            if (row == null) {
                throw new KDBizException("委外订单分录不存在：" + pair);
            }
            if ("C".equals(row.getString("bizstatus"))) {
                throw new KDBizException("委外订单" + order.getString("billno") + "第" + row.getInt("seq") + "行已关闭。");
            }
            row.set("bizstatus", "C");
            DataStore.save(order);
        }
    }
}
