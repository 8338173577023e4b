/*
 * Runs only for unaudit and charge-against. It loads the outsourcing component list lines named by
 * all the bills' entries in one call, then checks each bill. A manual unaudit of a backflush bill
 * is an error. For each entry whose line has a return-controlled transaction type, it computes the
 * work in process left after undoing this entry; when that is negative, it adds a warning or an
 * error according to the type's return control.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

/**
 * <p>
 * 委外领料、补料单反审核/冲销校验：a manual unaudit of a backflush bill is refused; when undoing the
 * issue would leave the outsourcing component line's work in process negative, a return-controlled
 * transaction type warns (control A) or refuses (control B).
 * </p>
 */
public class OMReqProBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        if (!"unaudit".equals(operate) && !"chargeagainst".equals(operate)) {
            return;
        }
        Map<String, Map<String, Object>> stock = MftReqOutBillUtil.getMftStockOfBills(dataEntities, "om_mftstock");
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject bill = dataEntities[i].getDataEntity();
            // A manual call is recognised by the ismanual option variable being present, whatever
            // its value; this error does not stop the entry checks below.
            if ("unaudit".equals(operate) && this.getOption().containsVariable("ismanual") && bill.getBoolean("isbackflush")) {
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("倒冲领料单，不允许手工反审核。", "OMReqProBillValidator_1", "scmc-mm-mdc", new Object[0]));
            }
            int seq = 0;
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                seq++;
                Map<String, Object> line = stock.get(entry.getString("mainbillentryid"));
                // Entries with no matching line, or whose line's type has isreturn false or
                // missing, are not checked.
                if (line == null || !Boolean.TRUE.equals(line.get("transactiontypeid.isreturn"))) {
                    continue;
                }
                // 实发数量-验退数量-在制数量+补料数量-本单数量
                BigDecimal wip = ((BigDecimal) line.get("stockentry.actissueqty")).subtract((BigDecimal) line.get("stockentry.rejectedqty"))
                        .subtract((BigDecimal) line.get("stockentry.useqty")).add((BigDecimal) line.get("stockentry.feedingqty"))
                        .subtract(entry.getBigDecimal("baseqty").abs());
                // The entry quantity is taken as absolute, so a negative charge-against quantity
                // counts the same. For example, issued 10, rejected 1, used 6, fed 2 and this bill
                // 6 gives 10-1-6+2-6 = -1, which is flagged.
                if (wip.signum() >= 0) {
                    continue;
                }
                // Any other return control value, including none, lets a negative result pass with
                // no message.
                Object control = line.get("transactiontypeid.returncontrol");
                if ("A".equals(control)) {
                    this.addWarningMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$d行分录对应委外组件清单 %2$s第%3$s行分录在制数量为负，是否继续%4$s？", "OMReqProBillValidator_2", "scmc-mm-mdc", new Object[0]),
                            seq, line.get("billno"), line.get("stockentry.seq"), OperateEnum.getValue(operate)));
                } else if ("B".equals(control)) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$d行分录对应委外组件清单 %2$s第%3$s行分录在制数量为负，不允许%4$s。", "OMReqProBillValidator_3", "scmc-mm-mdc", new Object[0]),
                            seq, line.get("billno"), line.get("stockentry.seq"), OperateEnum.getValue(operate)));
                }
            }
        }
    }
}
