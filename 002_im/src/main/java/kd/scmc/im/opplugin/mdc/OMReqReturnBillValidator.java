/*
 * Runs only on audit. The component list lines for all entries are loaded once and keyed by entry
 * id. An entry whose source is not om_mftstock, or whose line is missing, gets a missing-source
 * error and is skipped. Otherwise, when the line forbids negatives, the return quantity is checked
 * against what was actually issued.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

/**
 * <p>
 * 委外退料单审核校验：each entry must come from a component line of an outsourcing component list
 * (om_mftstock); unless the line may go negative, the return plus rejected less fed quantity must
 * not exceed the line's actual issue.
 * </p>
 */
public class OMReqReturnBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!"audit".equals(this.getOperateKey())) {
            return;
        }
        Map<String, Map<String, Object>> stock = MftReqOutBillUtil.getMftStockOfBills(dataEntities, "om_mftstock");
        for (int i = 0; i < dataEntities.length; i++) {
            int seq = 0;
            for (DynamicObject entry : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
                seq++;
                Map<String, Object> line = stock.get(entry.getString("mainbillentryid"));
                if (!"om_mftstock".equals(entry.getString("mainbillentity")) || line == null) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录来源单据为空，请检查数据的正确性。", "OMReqReturnBillValidator_1", "scmc-mm-mdc", new Object[0]), seq));
                    continue;
                }
                BigDecimal actQty = (BigDecimal) line.get("stockentry.actissueqty");
                BigDecimal rejQty = (BigDecimal) line.get("stockentry.rejectedqty");
                BigDecimal feedQty = (BigDecimal) line.get("stockentry.feedingqty");
                BigDecimal baseQty = entry.getBigDecimal("baseqty");
                // Only an explicit false for iscannegative triggers the check. For example, issued
                // 10, rejected 2, fed 3 and returning 12 gives 12+2-3 = 11 > 10, an error, while
                // returning 11 gives 10 and passes.
                if (Boolean.FALSE.equals(line.get("stockentry.iscannegative")) && baseQty.add(rejQty).subtract(feedQty).compareTo(actQty) > 0) {
                    // stripTrailingZeros with toPlainString prints 10.000 as 10, not 1E+1.
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录退料数量[%2$s]+验退数量[%3$s]-组件清单补料数量[%4$s]超过组件清单实发数量[%5$s]，不允许审核。", "OMReqReturnBillValidator_2", "scmc-mm-mdc", new Object[0]),
                            seq, baseQty.stripTrailingZeros().toPlainString(), rejQty.stripTrailingZeros().toPlainString(),
                            feedQty.stripTrailingZeros().toPlainString(), actQty.stripTrailingZeros().toPlainString()));
                }
            }
        }
    }
}
