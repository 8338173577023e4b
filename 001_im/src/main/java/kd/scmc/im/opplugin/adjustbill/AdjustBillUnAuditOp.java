/*
 * Handles unaudit of adjustment bills. It registers validators, reverses balances inside the
 * transaction and triggers events at the transaction's end. Afterwards it notifies the serial
 * service and deletes the bills whose business type number is 210. onPreparePropertys loads the
 * ledger fields, the suffixed after-adjustment fields and the row sequences these steps use.
 */
package kd.scmc.im.opplugin.adjustbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.business.helper.acct.BalanceHelper;
import kd.scmc.im.consts.InvBillConst;
import kd.scmc.im.errorcode.InvBaseErrorCode;
import kd.scmc.im.helper.TriggerEventHelper;
import kd.scmc.im.opplugin.tpl.BillTplUnAuditOp;
import kd.scmc.im.validator.adjustbill.AdjustBillUnAuditValidator;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;
import kd.scmc.im.validator.plugin.TransFormBillValidatorPlugin;

/**
 * @Description 调整单 反审核
 * 
 */
public class AdjustBillUnAuditOp extends AbstractOperationServicePlugIn {
	protected static final Log logger = LogFactory.getLog(BillTplUnAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		// 台账相关字段
		InvBillConst.getSelectorListForAcc().forEach(filed -> e.getFieldKeys().add(filed));

		// 调整后信息
		getSubEntryList().forEach(filed -> e.getFieldKeys().add(filed));
		// 序列号相关参数
		e.getFieldKeys().add("billentry.seq");
		e.getFieldKeys().add("billentry.afterentity.seq");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 基础校验
		BillTplBaseValidatorPlugin tplValidator = new TransFormBillValidatorPlugin(e, "unaudit",
				billEntityType.getName());
		tplValidator.validate();

		// 调整单反审核校验
		e.addValidator(new AdjustBillUnAuditValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		// 校验单据是否存在
		DynamicObject[] invBills = e.getDataEntities();
		// An empty selection is rejected with a bill-not-exists error before any balance is
		// touched.
		if (invBills == null || invBills.length == 0)
			throw new KDBizException(InvBaseErrorCode.getBILL_NOT_EXISTS());

		// 更新台账及可用量
		String formId = billEntityType.getName();
		// Bill ids are collected in selection order and passed with the form id, so balances for
		// the whole batch are reversed in one call within the transaction.
		List<Long> pks = new ArrayList<Long>(invBills.length);
		for (int i = 0; i < invBills.length; i++) {
			pks.add(invBills[i].getLong("id"));
		}

		BalanceHelper.unAuditBalanceUpdate(formId, pks);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		// 反审核的时候触发事件
		String operate = (String) operateMeta.get("type");
		String formId = billEntityType.getName();

		TriggerEventHelper triggerEventHelper = new TriggerEventHelper();

		triggerEventHelper.triggerEventByOp(e.getDataEntities(), operate, formId, getOption());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		// The serial service call covers every bill of the batch, including the ones deleted
		// below.
		SerialNumberHelper.operateCallSNSerivce(e.getDataEntities(), "unaudit");
		// 业务类型为210的调整单，反审核后删除
		DynamicObject[] dataEntities = e.getDataEntities();
		List<DynamicObject> delObjList = new ArrayList<DynamicObject>();
		for (DynamicObject dataEntity : dataEntities) {
			// The business type is base data: its number is compared with "210". Bills that match
			// are deleted in one batch after unaudit.
			DynamicObject bizType = dataEntity.getDynamicObject("biztype");
			if (bizType != null && "210".equals(bizType.getString("number"))) {
				delObjList.add(dataEntity);
			}
		}
		// Deletion runs only when at least one bill matched, as one delete operation on
		// im_adjustbill with default options.
		if (!delObjList.isEmpty()) {
			OperationServiceHelper.executeOperate("delete", "im_adjustbill", delObjList.toArray(),
					OperateOption.create());
		}
	}

	public static List<String> getSubEntryList() {

		// Uses the same renaming as the save plugin, but over 21 fields. Each field gains the
		// suffix 1, so qty becomes qty1, for example. These are the after-row keys loaded for
		// unaudit.
		List<String> selectors = Arrays.asList(new String[] { "ownertype", "owner", "keepertype", "keeper", "invstatus",
				"invtype", "material", "auxpty", "warehouse", "location", "lot", "lotnumber", "producedate",
				"expirydate", "project", "baseunit", "baseqty", "qty", "unit2nd", "qtyunit2nd", "entrycomment" });
		selectors.forEach(filed -> selectors.set(selectors.indexOf(filed), filed + "1"));
		return selectors;
	}
}
