/*
 * Builds the shared inventory error for a bill that cannot be found, with code BILL_NOT_EXISTS and
 * a localised message loaded on each call.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.scmc.im.utils.ErrorCodeUtils;

/**
 * 库存公共异常, the parent of the bill error codes.
 */
public class InvBaseErrorCode {

	public static ErrorCode getBILL_NOT_EXISTS(){
		String strInfo=ResManager.loadKDString("单据不存在，可能已被删除。", "InvBaseErrorCode_0", "scmc-im-common", new Object[0]);
		return ErrorCodeUtils.create("BILL_NOT_EXISTS",strInfo);
	}
}
