/*
 * Guards three push operations on inspection bills and picks the check by operation key:
 * inspectionrelease, waitauditadjustbill or customer_return, while any other key checks nothing.
 * preparePropertys adds the biz type, status and entry quantity fields the checks read. Each check
 * first tests the bill status and biz type number. It then sums one or two entry quantity fields
 * through sumParamForEntry and rejects the bill when the total is zero. Errors are added rather
 * than thrown, so one bill can collect several messages.
 */
package kd.scmc.im.validator.inspect;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.consts.InvInspectBillConst;

public class InvInspectBillPushValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Extends the set of fields loaded for the validated bills, so the checks below can read
        // biztype, billstatus and these entry quantities.
        Set<String> fields = super.preparePropertys();
        fields.add("biztype");
        fields.add("invscheme");
        fields.add("billstatus");
        fields.add("billentry.qualifiedinvbaseqty");
        fields.add("billentry.qualifiedbaseqty");
        fields.add("billentry.unqualifiedbaseqty");
        fields.add("billentry.qualremaininvbaseqty");
        fields.add("billentry.unqualremaininvbaseqty");
        return fields;
    }

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // The operation key is the same for every bill, so all bills in one run go through the
        // same check.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if("inspectionrelease".equals(operateKey)){
                // 检验单明细中检验结果数量为0时，不能释放
            	checkReleaseBaseQty(dataEntity);
            } else if("waitauditadjustbill".equals((operateKey))){
                this.checkWaitAuditAdjustBill(dataEntity);
            } else if("customer_return".equals(operateKey)){
                // 反推时校验
            	checkReturnBaseQty(dataEntity);
            }
        }
    }
    
    /**
     * 反推判断，不合格基本数量之和为0不能反推
     * */
	private void checkReturnBaseQty(ExtendedDataEntity dataEntity) {
		DynamicObject inspectObj = dataEntity.getDataEntity();
        DynamicObject bizTypeObj = inspectObj.getDynamicObject("biztype");
        String billStatus = inspectObj.getString("billstatus");
        // The bill must be in status C and its biz type number must be in the material sale return
        // set. Failing this adds an error but does not stop the quantity check below, so a bill
        // can get both messages.
        if(!InvInspectBillConst.BIZ_TYPE_MAT_SALE_RETURN_SET.contains(
                bizTypeObj.getString("number"))
                || !"C".equals(billStatus)){
        	//单据状态已审核且业务类型为物料类销售退货才可操作。
            this.addErrorMessage(dataEntity, ResManager.loadKDString("单据状态已审核且业务类型为物料类销售退货才可操作。",
            		"InvInspectBillPushValidator_5", "scmc-im-oppplugin", new Object[0]));
        }
        
        // Sums the unqualified base quantity over all rows. A zero total is rejected, including
        // one from an empty entry list or from values that cancel out, such as 2 and -2.
        BigDecimal qualifiedInvBaseQty = sumParamForEntry(inspectObj, "unqualifiedbaseqty");
        
        if(qualifiedInvBaseQty.compareTo(BigDecimal.ZERO) == 0){
        	//未获取到检验结果，请检查【不合格基本数量】。
            this.addErrorMessage(dataEntity, ResManager.loadKDString("未获取到检验结果，请检查【不合格基本数量】。",
            		"InvInspectBillPushValidator_4", "scmc-im-oppplugin", new Object[0]));
        }
		
	}

	/**
     * 释放校验，按业务类型检查检验结果数量，为0不能释放
     * */
    private void checkReleaseBaseQty(ExtendedDataEntity dataEntity){
        DynamicObject inspectObj = dataEntity.getDataEntity();
        DynamicObject bizTypeObj = inspectObj.getDynamicObject("biztype");
        String billStatus = inspectObj.getString("billstatus");
        String bizTypeNumber = bizTypeObj.getString("number");
        // Rejects biz type 430 and any status other than C. As above, the biz type branches still
        // run afterwards.
        if("430".equals(bizTypeNumber)
                || !"C".equals(billStatus)){
            //单据必须是下推生成且单据状态已审核才可操作。
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("单据必须是下推生成且单据状态已审核才可操作。" , "InvInspectBillPushValidator_0",
                            "scmc-im-oppplugin", new Object[0]));
        }
        // Which quantity must be nonzero depends on the biz type set: sale needs qualified
        // stocked-in quantity, sale return needs qualified plus unqualified, and purchase needs
        // qualified. A number in none of the sets gets no quantity check.
        if(InvInspectBillConst.BIZ_TYPE_MAT_SALE_SET.contains(bizTypeNumber)){
            // 销售
            // 检查是否有合格已入库基本数量
            BigDecimal qualifiedInvBaseQty = sumParamForEntry(inspectObj, "qualifiedinvbaseqty");
            if(qualifiedInvBaseQty.compareTo(BigDecimal.ZERO) == 0){
                // 未获取到检验结果，请检查【合格已入库基本数量】。
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("未获取到检验结果，请检查【合格已入库基本数量】。" , "InvInspectBillPushValidator_1",
                                "scmc-im-oppplugin", new Object[0]));
            }

        } else if(InvInspectBillConst.BIZ_TYPE_MAT_SALE_RETURN_SET.contains(bizTypeNumber)){
            // 销售退货
            // 检查是否有合格基本数量、不合格基本数量
            BigDecimal qualifiedInvBaseQty = sumParamForEntry(inspectObj, "qualifiedbaseqty");
            BigDecimal unQualifiedInvBaseQty = sumParamForEntry(inspectObj, "unqualifiedbaseqty");
            // Sale return fails only when the two totals add up to zero; for example, qualified 0
            // with unqualified 5 passes.
            if(qualifiedInvBaseQty.add(unQualifiedInvBaseQty).compareTo(BigDecimal.ZERO) == 0){
                // 未获取到检验结果，请检查【合格基本数量】和【不合格基本数量】。
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("未获取到检验结果，请检查【合格基本数量】和【不合格基本数量】。",
                                "InvInspectBillPushValidator_2",
                                "scmc-im-oppplugin", new Object[0]));
            }
        } else if(InvInspectBillConst.BIZ_TYPE_MAT_PUR_SET.contains(bizTypeNumber)){
            // 采购
            // 检查是否有合格基本数量
            BigDecimal qualifiedInvBaseQty = sumParamForEntry(inspectObj, "qualifiedbaseqty");
            if(qualifiedInvBaseQty.compareTo(BigDecimal.ZERO) == 0){
                // 未获取到检验结果，请检查【合格基本数量】。
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("未获取到检验结果，请检查【合格基本数量】。",
                                "InvInspectBillPushValidator_3",
                                "scmc-im-oppplugin", new Object[0]));
            }
        }

    }

    /**
     * 释放调整单校验，合格未入库基本数量和不合格未入库基本数量之和为0不能释放
     * */
    private void checkWaitAuditAdjustBill(ExtendedDataEntity dataEntity){
        DynamicObject inspectObj = dataEntity.getDataEntity();
        DynamicObject bizTypeObj = inspectObj.getDynamicObject("biztype");
        String billStatus = inspectObj.getString("billstatus");
        String bizTypeNumber = bizTypeObj.getString("number");
        // The allowed types are the material sale set or 430, the same 430 that the release check
        // rejects.
        boolean is210Or430 = InvInspectBillConst.BIZ_TYPE_MAT_SALE_SET.contains(bizTypeNumber) || "430".equals(bizTypeNumber);
        if(!is210Or430	|| !"C".equals(billStatus)){
            // 单据状态已审核且业务类型为物料类销售或库存检验才可操作。
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("单据状态已审核且业务类型为物料类销售或库存检验才可操作。" , "InvInspectBillPushValidator_6",
                            "scmc-im-oppplugin", new Object[0]));
        }
        // 检验单分录中“合格未入库基本数量”与“不合格未入库基本数量”之和为0时，不能释放调整单
        BigDecimal qualRemainInvBaseQty = sumParamForEntry(inspectObj, "qualremaininvbaseqty");
        BigDecimal unQualRemainInvBaseQty = sumParamForEntry(inspectObj, "unqualremaininvbaseqty");
        // The remaining-quantity check runs only for allowed biz types, so a wrong type gets only
        // the first message. A wrong status with an allowed type can get both messages.
        if(is210Or430
                && qualRemainInvBaseQty.add(unQualRemainInvBaseQty)
                .compareTo(BigDecimal.ZERO) == 0){
            // 未获取到未入库数量，请检查【合格未入库基本数量】和【不合格未入库基本数量】。
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("未获取到未入库数量，请检查【合格未入库基本数量】和【不合格未入库基本数量】。" ,
                            "InvInspectBillPushValidator_7",
                            "scmc-im-oppplugin", new Object[0]));
        }
    }

    /**
     * Adds the given entry property over every row, starting from zero, so a bill with no rows
     * gives zero.
     */
    private BigDecimal sumParamForEntry(DynamicObject inspect, String property){
        BigDecimal total = BigDecimal.ZERO;
        DynamicObjectCollection billEntry = inspect.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : billEntry) {
            total = total.add(entry.getBigDecimal(property));
        }
        return total;
    }
}
