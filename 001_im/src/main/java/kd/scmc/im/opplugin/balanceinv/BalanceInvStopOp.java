/*
 * Manually stops running inventory balance calculations. Each log record must be in running
 * status, or the operation throws. Its status is set to user stop, and the same value is written
 * to the distributed "balanceInventory" cache under the record's calculation number.
 */
package kd.scmc.im.opplugin.balanceinv;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;

/**
 * @description  库存平衡手工终止
 */
public class BalanceInvStopOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads status and calculation number so both can be read from the operation's entities.
		e.getFieldKeys().add(BalanceInvLogConstants.STATUS);
		e.getFieldKeys().add(BalanceInvLogConstants.CAL_NUM);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		String msg = ResManager.loadKDString("状态不为运行中，不能手工终止。", "BalanceInvStopOp_0", "scmc-im-opplugin");

		for (DynamicObject balanceInvLogInfo : dataEntities) {
			String status = balanceInvLogInfo.getString(BalanceInvLogConstants.STATUS);
			if (!BalanceInvLogConstants.STATUS_RUNNING.equals(status)) {
				// The first record that is not running aborts the whole operation, including
				// records already handled in this loop.
				throw new KDBizException(msg);
			}
			String calNum = balanceInvLogInfo.getString(BalanceInvLogConstants.CAL_NUM);
			balanceInvLogInfo.set(BalanceInvLogConstants.STATUS, BalanceInvLogConstants.STATUS_USER_STOP);
			setStatus(calNum);
		}
	}

	private static void setStatus(String calNum) {
		DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("balanceInventory");
		// Only an existing cache key is overwritten, so a calculation number with no cache entry
		// only has its record status changed.
		if (sessionLessCache.contains(calNum)) {
			sessionLessCache.put(calNum, BalanceInvLogConstants.STATUS_USER_STOP);
		}
	}
}
