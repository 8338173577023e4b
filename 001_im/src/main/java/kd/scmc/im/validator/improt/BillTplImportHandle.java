package kd.scmc.im.validator.improt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 导入单据保存处理: the checks an imported bill (billcretype 1 or 3) must pass when it is saved:
 * it has material rows, and each row has a material and a quantity.
 */
public class BillTplImportHandle {

	/**
	 * Held as given, not copied.
	 */
	private final List<DynamicObject> bills;

	public BillTplImportHandle(List<DynamicObject> bills) {
		this.bills = bills;
	}

	/**
	 * The errors of the imported bills, one text per fault, in bill and row order; empty when all
	 * pass.
	 */
	public List<String> getErrorMsg() {
		List<String> errors = new ArrayList<>();
		for (DynamicObject bill : bills) {
			String billNo = bill.getString("billno");
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
			// An empty bill gets this single error, and the row loop adds nothing for it.
			if (entries.isEmpty()) {
				errors.add(String.format(ResManager.loadKDString("单据[%s]：物料明细不能为空。",
						"BillTplImportHandle_0", "scmc-im-opplugin"), billNo));
			}
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);
				// A row without a material reports only that. A row with one fails when its qty
				// has sign 0 (0 or 0.00); negatives pass.
				if (entry.getDynamicObject("material") == null) {
					errors.add(String.format(ResManager.loadKDString("单据[%1$s]物料明细第%2$s行：物料不能为空。",
							"BillTplImportHandle_1", "scmc-im-opplugin"), billNo, i + 1));
				} else if (entry.getBigDecimal("qty").signum() == 0) {
					errors.add(String.format(ResManager.loadKDString("单据[%1$s]物料明细第%2$s行：数量不能为0。",
							"BillTplImportHandle_2", "scmc-im-opplugin"), billNo, i + 1));
				}
			}
		}
		return errors;
	}
}
