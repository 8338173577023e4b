/*
 * Runs when a form entry row is split. Base quantity and remaining base quantity are recalculated
 * the same way: the source row and every new row except the last get an equal share, rounded down
 * to the unit precision. The last new row takes the remainder, so the total stays equal to the
 * original. The operation fails if base quantity yields no shares, and it refreshes the entry grid
 * at the end.
 */
package kd.scmc.im.opplugin.balanceinv;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.form.IFormView;

/**
 * 库存平衡建议单拆分行分录行处理
 */
public class BalanceInvSplitRowOp implements IEntryRowOpFormPlugin {

	/**
	 * Holds 10 until a row's unit supplies a precision, and then keeps the last precision that was
	 * read.
	 */
	private Integer unitPrecision = 10;

	@Override
	public void calQtyTypeFields(EntryRowOpArgs args) {
		IEntryRowOpFormPlugin.super.calQtyTypeFields(args);
		IFormView billView = args.getView();
		IDataModel model = billView.getModel();
		String entryKey = args.getEntryKey();
		Integer srcRowIndex = args.getSrcRowIndex();
		List<Integer> newRowIndex = args.getNewRowIndex();

        // 基本数量
		Map<Integer, BigDecimal> rowQtyMap = getRowIndexQtyMapping(model, entryKey, "baseqty", "baseunit",
				srcRowIndex, newRowIndex);

        // 余量数量
        Map<Integer, BigDecimal> rowRemainedQtyMap = getRowIndexQtyMapping(model, entryKey, "remaininbaseqty", "baseunit",
                srcRowIndex, newRowIndex);

		// Only the base quantity map is checked. An empty remaining-quantity map just leaves those
		// fields unchanged.
		if (rowQtyMap.isEmpty())
			throw new KDBizException(ResManager.loadKDString("选中的行未填写数量, 拆分行数量字段无法计算。", "BalanceInvSplitRowOp_0", "scmc-im-opplugin"));

        setQtyValue(model, rowQtyMap, "baseqty");
        setQtyValue(model, rowRemainedQtyMap, "remaininbaseqty");

		billView.updateView(entryKey);
	}

	private Map<Integer, BigDecimal> getRowIndexQtyMapping(IDataModel model, String entryKey, String qtyFieldKey,
			String unitKey, Integer srcRowIndex, List<Integer> newRowIndex) {
		// The count includes the source row, so splitting into two new rows gives 3.
		int rowCount = newRowIndex.size() + 1;
		Map<Integer, BigDecimal> rowQtyMap = new HashMap<Integer, BigDecimal>(rowCount);
		DynamicObjectCollection billEntry = model.getDataEntity().getDynamicObjectCollection(entryKey);
		// An empty newRowIndex returns here. This also keeps the last-row lookup below from
		// indexing at -1.
		if (billEntry.isEmpty() || newRowIndex.isEmpty())
			return rowQtyMap;

		// 被分割行数量
		DynamicObject entry = billEntry.get(srcRowIndex);
		BigDecimal srcQty = entry.getBigDecimal(qtyFieldKey);
		// A null or zero source quantity gives an empty map, so no fields are set.
		if (srcQty == null || BigDecimal.ZERO.compareTo(srcQty) == 0)
			return rowQtyMap;

		// 单位精度处理
		DynamicObject unit = entry.getDynamicObject(unitKey);
		if (unit != null) {
			unitPrecision = unit.getInt("precision");
		}
		// 被分割行每行分得数量
		BigDecimal average = srcQty.divide(new BigDecimal(rowCount), unitPrecision, RoundingMode.DOWN);
		// 新增行最后一行数量
		BigDecimal multiply = average.multiply(new BigDecimal(newRowIndex.size()));
		BigDecimal lastRowQty = srcQty.subtract(multiply);

		rowQtyMap.put(srcRowIndex, average);
		for (int i = 0; i < newRowIndex.size() - 1; i++) {
			rowQtyMap.put(newRowIndex.get(i), average);
		}
		rowQtyMap.put(newRowIndex.get(newRowIndex.size() - 1), lastRowQty);

		return rowQtyMap;
	}

	private void setQtyValue(IDataModel model, Map<Integer, BigDecimal> rowQtyMap, String qtyFieldKey) {
		if (rowQtyMap.isEmpty())
			return;

		for (Map.Entry<Integer, BigDecimal> entry : rowQtyMap.entrySet()) {
			Integer rowIndex = entry.getKey();
			BigDecimal qtyValue = entry.getValue();
			model.setValue(qtyFieldKey, qtyValue, rowIndex);
		}
	}
}
