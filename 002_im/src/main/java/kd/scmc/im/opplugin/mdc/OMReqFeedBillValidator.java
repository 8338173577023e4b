package kd.scmc.im.opplugin.mdc;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

/**
 * <p>
 * 委外补料单审核校验：a feed is made against a component line, so each entry must name an existing
 * line of an outsourcing component list (om_mftstock).
 * </p>
 */
public class OMReqFeedBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Only the audit operation is checked; any other operation passes.
        if (!"audit".equals(this.getOperateKey())) {
            return;
        }
        // There is one lookup for all bills. It is keyed by component-line id as a string, so
        // entries match it through getString of mainbillentryid.
        Map<String, Map<String, Object>> stock = MftReqOutBillUtil.getMftStockOfBills(dataEntities, "om_mftstock");
        for (int i = 0; i < dataEntities.length; i++) {
            // seq counts entries from 1 in collection order; it is the row number shown in the
            // message.
            int seq = 0;
            for (DynamicObject entry : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
                seq++;
                // An entry fails if its source entity is not om_mftstock or if its line is missing
                // from the lookup.
                if (!"om_mftstock".equals(entry.getString("mainbillentity")) || !stock.containsKey(entry.getString("mainbillentryid"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录对应的委外组件清单不存在，不允许补料。", "OMReqFeedBillValidator_1", "scmc-mm-mdc", new Object[0]), seq));
                }
            }
        }
    }
}
