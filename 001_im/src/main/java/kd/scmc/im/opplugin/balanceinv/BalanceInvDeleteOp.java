/*
 * Before advice bills are deleted, reloads them by primary key within the operation transaction
 * and releases their reservations through InvAdviceReserveRelease.
 */
package kd.scmc.im.opplugin.balanceinv;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.utils.InvAdviceReserveRelease;

/**
 * @description  库存平衡建议单删除
 */
public class BalanceInvDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] invAdviceBill = e.getDataEntities();
		Long[] ids = new Long[invAdviceBill.length];
		for (int i = 0; i < invAdviceBill.length; i++) {
			// The cast requires Long primary keys; any other key type throws ClassCastException.
			ids[i] = (Long) invAdviceBill[i].getPkValue();
		}
		// 所有要操作的单据
		DynamicObject[] selectedBill = BusinessDataServiceHelper.load(ids,
				EntityMetadataCache.getDataEntityType("im_balanceinv_advice"));
		// 删除建议单释放预留
		InvAdviceReserveRelease.releaseReserve(selectedBill);
	}
}
