/*
 * Deletes the draft advice bills left by earlier runs of the current scheme and reports how many
 * went. It collects the ids of advice bills whose scheme matches and whose billstatus is A,
 * deletes them in a new transaction, then queries the same filter again: bills still present count
 * as failures and the rest as successes. A failed delete or an exception adds a message, and any
 * message puts the step result into the error state and is appended to the detail text.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/**
 * 平衡算法清理历史数据步骤
 */
public class BalanceInvClearOldDataStep implements IBalanceInventoryStep {

	private StepResult stepResult = new StepResult();
	
	private String ALGO = "kd.scmc.im.business.balanceinv.steps.impl.BalanceInvClearOldDataStep";

	@Override
	public StepResult execute() {

		BalanceInvContext ctx = BalanceInvContext.get();

		StringBuilder errorMsgBuilder = new StringBuilder();
		Long schemeId = ctx.getSchemeId();

		int processCount = 0;
		int successCount = 0;
		int failCount = 0;

		//清理历史建议单数据
		QFilter filter = new QFilter("balanceinvscheme","=",schemeId)
		        .and(new QFilter("billstatus", "=", "A"));

		List<Long> idList = new ArrayList<>();
		// The ids are read into a list first, so this dataset is closed before the delete starts.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, "im_balanceinv_advice", "id", filter.toArray(),"")) {
			for (Row row : dataSet) {
				idList.add(row.getLong("id"));
			}
		}

		if (!idList.isEmpty()) {

			processCount = idList.size();

			// The delete runs in its own new transaction, apart from any transaction of the
			// caller.
			try(TXHandle txHandle = TX.requiresNew()){
				try {
					OperationResult result = OperationServiceHelper.executeOperate("delete",
					            "im_balanceinv_advice",
					            idList.toArray(),
					            OperateOption.create());
					
					if (!result.isSuccess()) {

						errorMsgBuilder.append(ResManager.loadKDString("清理历史利库建议失败：", "BalanceInvClearOldDataStep_0", "scmc-im-business", new Object[0])).append("\n");
						errorMsgBuilder.append(BalanceInvExecuteHelper.getBillOperateErrorMsg(result));

					} 
				} catch (Exception e2) {

					errorMsgBuilder.append(ResManager.loadKDString("清理历史利库建议失败：", "BalanceInvClearOldDataStep_0", "scmc-im-business", new Object[0])).append("\n");
					errorMsgBuilder.append(BalanceInvExecuteHelper.getExceptionMessage(e2));
				}
			}
			
			// Failures are counted from the bills that remain, not from the operation result. For
			// example, with 10 ids and 3 bills left, there are 7 successes and 3 failures.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, "im_balanceinv_advice", "id", filter.toArray(),"")) {
				failCount = dataSet.count("id", true);
			}
			successCount = processCount - failCount;

		}

		this.stepResult.setProcessData(processCount);

		StringBuilder detailMsgBuilder = new StringBuilder();
		detailMsgBuilder.append(String.format(ResManager.loadKDString("清理历史数据：成功%1$s条，失败%2$s条。",
		            "BalanceInvClearOldDataStep_1", "scmc-im-business", new Object[0]),
		            successCount,
		         failCount))
				.append("\n");
		detailMsgBuilder.append(errorMsgBuilder);

		// Only an error message sets the error state; otherwise the result keeps its default
		// state.
		if (!StringUtils.isEmpty(errorMsgBuilder.toString())) {
			this.stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
		}
		this.stepResult.setDetailMsg(detailMsgBuilder.toString());

		return this.stepResult;

	}

}
