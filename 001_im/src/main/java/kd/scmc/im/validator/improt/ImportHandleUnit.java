package kd.scmc.im.validator.improt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入处理单元: gives the save of imported bills its handle.
 */
public class ImportHandleUnit {

	/**
	 * The handle that checks these imported bills.
	 *
	 * @param bills the bills created by import
	 */
	public static BillTplImportHandle getImportHandle(List<DynamicObject> bills) {
		// A new handle per call, over the same list the caller passed.
		return new BillTplImportHandle(bills);
	}
}
