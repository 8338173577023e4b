/*
 * Persists the match result document built by the matching step, after renumbering its entries
 * from 1 in collection order. Save failures are collected into the step's detail message, with
 * each error listed under the bill number it belongs to. The step reports one processed item
 * whether or not the save succeeds.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/**
 * 平衡库存算法明细步骤：保存匹配结果数据至结果单据
 */
public class BalanceInvSaveMatchResultStep implements IBalanceInventoryStep {

    /**
     * 本步骤的执行结果
     */
    private StepResult stepResult = new StepResult();

    @Override
    public StepResult execute() {

        BalanceInvContext ctx = BalanceInvContext.get();
        // 取匹配结果信息
        DynamicObject matchResultInfo = ctx.getMatchResultInfo();
        // With no result document, processed data is left unset and no save is attempted.
        if (matchResultInfo == null) {
            // 当次匹配无结果，直接结束
            return stepResult;
        }
        // 为分录重新编号
        DynamicObjectCollection matchResultEntries = matchResultInfo.getDynamicObjectCollection("entryentity");
        // Sequence numbers follow the current order of the entries, starting at 1.
        int seq = 1;
        for (DynamicObject matchResultEntry : matchResultEntries) {
            matchResultEntry.set("seq", seq++);
        }
        // 保存匹配结果
        OperationResult result = SaveServiceHelper.saveOperate("im_balanceinv_matchdetail",
            new DynamicObject[] {matchResultInfo}, OperateOption.create());
        if (!result.isSuccess()) {
            // 保存数据失败
            StringBuilder message = new StringBuilder();
            // 获取错误信息
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            // Errors are keyed by bill id as a string. That id is parsed to a Long below so it can
            // be looked up in the save result's bill-number map.
            Map<String, String> saveErrorMsg = BalanceInvExecuteHelper.getOperateErrorMsg(allErrorOrValidateInfo);
            Map<Object, String> billNos = result.getBillNos();
            message.append(
                ResManager.loadKDString("匹配明细保存失败：", "BalanceInvSaveMatchResultStep_0", "scmc-im-business")).append(
                "\n");
            message.append(result.getMessage()).append("\n");
            saveErrorMsg.forEach((billId, errorMsg) -> {
                String billNo = billNos.get(Long.parseLong(billId));
                message.append(ResManager.loadKDString("单据编码：","BalanceInvSaveMatchResultStep_1", "scmc-im-business")).append(billNo).append("\n");
                message.append(errorMsg);
            });
            stepResult.setDetailMsg(message.toString());
        }
        // This is set after the failure branch as well, so a failed save still counts one
        // processed document.
        stepResult.setProcessData(1);
        return stepResult;
    }

}
