package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.scmc.im.utils.ErrorCodeUtils;

/**
 * 库存首页快捷操作异常
 */
public class InvHomePageErrorCode {

	/**
	 * The bill the quick operation was given no longer matches the stored one.
	 */
	/**
	 * No row was selected for the operation.
	 */
	public ErrorCode getDATA_SELECT(){
		// Instance methods, so callers need an InvHomePageErrorCode object.
		String strInfo=ResManager.loadKDString("请选择要执行的数据。", "InvHomePageErrorCode_1", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("DATA_SELECT",strInfo);
	}

	/**
	 * The bill the quick operation was given no longer matches the stored one; the user is asked
	 * to refresh.
	 */
	public ErrorCode getDATA_NOT_SHARE(){
		String strInfo=ResManager.loadKDString("数据不一致，请刷新单据后再试。", "InvHomePageErrorCode_0", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("DATA_NOT_SHARE",strInfo);
	}
}
