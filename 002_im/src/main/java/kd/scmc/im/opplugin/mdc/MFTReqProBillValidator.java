/*
 * Checks unaudit and charge-off operations on requisition bills whose entries point at a
 * production or maintenance component-list entry, so that reversing the issue does not push the
 * component's remaining quantity below zero. validate first gathers the referenced entry ids per
 * source entity and loads their component data into one merged map. It then walks every entry
 * again for the current operation. A shortfall yields a warning or a blocking error, according to
 * the transaction type's return control. Unaudit also runs validateinvsheme to stop manual unaudit
 * of backflush bills.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

public class MFTReqProBillValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(MFTReqProBillValidator.class);
    /**
     * Operation keys compared with getOperateKey(); only these two collect ids and have a case in
     * the switch below.
     */
    private static String KEY_UNAUDIT = "unaudit";
    private static String KEY_CHARGEAGAINST = "chargeagainst";

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("MFTReqProBillValidator", "validate")) {
        String operate = this.getOperateKey();
        // Entry ids are split by source entity because the utility loads each set with its own
        // entity key; ids of 0 or less are never requested.
        Set<Long> mainBillEntryId = new HashSet<>(16);
        Set<Long> mroMainBillEntryId = new HashSet<>(16);

        if (StringUtils.equals(KEY_UNAUDIT,operate) || StringUtils.equals(KEY_CHARGEAGAINST,operate)) {
            for (int i = 0; i < this.dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();
                for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                    DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                    if (entryObj.getLong("mainbillentryid") > 0) {
                        // Any other mainbillentity is ignored here, so its entries are not
                        // requested from the utility.
                        if ("pom_mftstock".equals(entryObj.getString("mainbillentity"))){
                            mainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                        }else if ("pom_mrostock".equals(entryObj.getString("mainbillentity"))){
                            // 维修也校验
                            mroMainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                        }
                    }
                }
            }
        }

        // 保存分录行数对应的库存组件清单信息对象
        Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryId, "pom_mftstock");
        // Both results share one map, looked up below by the entry's mainbillentryid as a string;
        // if a key appeared in both, the maintenance result would replace the production one. Both
        // loads run for every operation key, even when the sets are empty.
        mftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(mroMainBillEntryId, "pom_mrostock"));
        switch (operate) {
            case "unaudit":
                for (int i = 0; i < this.dataEntities.length; i++) {
                    DynamicObject obj = dataEntities[i].getDataEntity();
                    validateinvsheme(this.dataEntities[i]);
                    for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                        DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                        // The absolute value makes the check behave the same whether the bill
                        // stores its base quantity as positive or negative.
                        BigDecimal qty = entryObj.getBigDecimal("baseqty").abs();
                        Map<String, Object> manuObj = mftStock.get(entryObj.getString("mainbillentryid"));
                        // 判定超发库存是否充足
                        if (manuObj == null) {
                            // No component data means no quantity rule applies to this entry.
                            continue;
                        }
                        BigDecimal actissueQty = (BigDecimal) manuObj.get("stockentry.actissueqty");
                        BigDecimal rejectedQty = (BigDecimal) manuObj.get("stockentry.rejectedqty");
                        BigDecimal feedingQty = (BigDecimal) manuObj.get("stockentry.feedingqty");
                        BigDecimal useQty = (BigDecimal) manuObj.get("stockentry.useqty");
                        // 实发数据-验退数量-在制数量+配料数量
                        BigDecimal bigDecimal = actissueQty.subtract(rejectedQty).subtract(useQty).add(feedingQty).subtract(qty);
                        if (bigDecimal.compareTo(BigDecimal.ZERO) < 0) {
                            // A shortfall is only reported when the transaction type is marked as
                            // a return type; otherwise the negative balance passes without a
                            // message.
                            if ((Boolean)manuObj.get("transactiontypeid.isreturn")) {
                                // 已配置 根据业务操作确定所需组件数量是否充足
                                if ("A".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                                    // 在制数量为负，提示是否继续
                                    String format = String.format(ResManager.loadKDString("第%1$d行分录对应生产组件清单 %2$s第%3$s行分录在制数量为负，是否继续%4$s？", "MFTReqProBillValidator_7", "scmc-mm-mdc", new Object[0])
                                            , j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                                    this.addWarningMessage(dataEntities[i],
                                            format);
                                }
                                // Control B blocks the bill; any other value produces no message.
                                if ("B".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                                    // 在制数量为负，不允许操作
                                    String format = String.format(ResManager.loadKDString("第%1$d行分录对应生产组件清单 %2$s第%3$s行分录在制数量为负，不允许%4$s。", "MFTReqProBillValidator_8", "scmc-mm-mdc", new Object[0])
                                            , j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                                    this.addErrorMessage(dataEntities[i],
                                            format);
                                }
                            }
                        }
                    }
                }
                break;
            case "chargeagainst":
                // Logged at error level, so it appears in the log for every charge-off validation.
                logger.error("冲销开始");
                for (int i = 0; i < this.dataEntities.length; i++) {
                    DynamicObject obj = dataEntities[i].getDataEntity();
                    for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                        DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                        // Unlike unaudit, the signed base quantity is used, so a negative quantity
                        // raises the balance instead of lowering it.
                        BigDecimal qty = entryObj.getBigDecimal("baseqty");
                        Map<String, Object> manuObj = mftStock.get(entryObj.getString("mainbillentryid"));
                        // 判定超发库存是否充足
                        if (manuObj == null) {
                            continue;
                        }
                        BigDecimal actissueQty = (BigDecimal) manuObj.get("stockentry.actissueqty");
                        BigDecimal rejectedQty = (BigDecimal) manuObj.get("stockentry.rejectedqty");
                        BigDecimal feedingQty = (BigDecimal) manuObj.get("stockentry.feedingqty");
                        BigDecimal useQty = (BigDecimal) manuObj.get("stockentry.useqty");
                        // 实发数据-验退数量-在制数量+配料数量-冲销数量
                        actissueQty = actissueQty.subtract(qty);
                        // This is the same balance as unaudit, with the charged-off quantity
                        // removed from the issued amount first. With the numbers above and
                        // quantity 6 the result is again -2, but a quantity of -6 gives 10+6-2-5+1
                        // = 10.
                        BigDecimal bigDecimal = actissueQty.subtract(rejectedQty).subtract(useQty).add(feedingQty);
                        if (bigDecimal.compareTo(BigDecimal.ZERO) < 0) {
                            if ((Boolean)manuObj.get("transactiontypeid.isreturn")) {
                                // 已配置 根据业务操作确定所需组件数量是否充足
                                if ("A".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                                    // 在制数量为负，提示是否继续
                                    String format = String.format(ResManager.loadKDString("第%1$d行分录对应生产组件清单 %2$s第%3$s行分录在制数量为负，是否继续%4$s？", "MFTReqProBillValidator_7", "scmc-mm-mdc", new Object[0])
                                            , j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                                    this.addWarningMessage(dataEntities[i],
                                            format);
                                }
                                if ("B".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                                    // 在制数量为负，不允许操作
                                    String format = String.format(ResManager.loadKDString("第%1$d行分录对应生产组件清单 %2$s第%3$s行分录在制数量为负，不允许%4$s。", "MFTReqProBillValidator_8", "scmc-mm-mdc", new Object[0])
                                            , j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                                    this.addErrorMessage(dataEntities[i],
                                            format);
                                }
                            }
                        }
                    }
                }
                break;
        }
        }

    }

    /**
     * Runs once per bill, and only for unaudit. The error needs both the option variable ismanual
     * and the bill's isbackflush flag; when the variable is absent, backflush bills pass this
     * check.
     */
    private void validateinvsheme(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        if (this.getOption().containsVariable("ismanual") && dataEntity.getBoolean("isbackflush")) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("倒冲领料单，不允许手工反审核。", "MFTReqProBillValidator_10", "scmc-mm-mdc", new Object[0]));

        }
    }

}
