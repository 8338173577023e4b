/*
 * Manages kit rows on a bill whose entry is "billentry", where kit parent and kit child rows share
 * a "pid" and carry a "kitproducttype" and "kittransfermodel". It locks price fields on kit rows,
 * rescales child quantities through the remote kit expansion service when a parent quantity
 * changes, and guards row deletion with a confirm dialog. deleteKitRow cancels the default delete
 * and calls showDelConfirm, and the form plugin must pass the dialog result to confirmCallBack,
 * which performs the deletion. calMaxBaseQty derives the largest parent base quantities that
 * audited sales outbound rows allow. getInspectRows and reCheckInspectBill trace source bills
 * upstream so that inspected kit children can be deleted.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class KitManagementHelper {

	/**
	 * Entity keys used both as query entities and as keys of the source bill map built in
	 * getInspectRows and reCheckInspectBill.
	 */
	private static final String SM_DELIVERNOTICE = "sm_delivernotice";
	private static final String SM_RETURNAPPLY = "sm_returnapply";

	/**
	 * 设置成套发货单据的定价金额锁定
	 */
	public static void setPriceAmtEnable(IFormView view, int rowIndex) {
		IDataModel model = view.getModel();
		Object productType = model.getValue("kitproducttype", rowIndex);
		// Only kit parent and kit child rows get their price, tax and amount fields disabled; the
		// method never re-enables fields on other rows.
		boolean result = "kitparent".equals(productType) || "kitchild".equals(productType);
		if (result) {
			view.setEnable(Boolean.FALSE, rowIndex,
					new String[] { "price", "priceandtax", "actualprice", "actualtaxprice", "taxrateid", "taxamount",
							"amount", "amountandtax" });
		}

	}

	/**
	 * 计算成套子项数量
	 */
	public static void reCalKitChildQty(IFormView view, int rowIndex, String propName) {
		IDataModel model = view.getModel();
		// Only an edit of "qty" triggers recalculation; changes to any other property return at
		// once.
		if (!"qty".equals(propName)) {
			return;
		}
		DynamicObject entryRowEntity = model.getEntryRowEntity("billentry", rowIndex);
		String productType = entryRowEntity.getString("kitproducttype");
		String kitTransferModel = entryRowEntity.getString("kittransfermodel");
		// Only a parent row of the "kit" transfer model drives its children; nonkit parents and
		// child rows change nothing.
		if ("kit".equals(kitTransferModel) && "kitparent".equals(productType)) {// 成套父项
			String mainBillEntity = entryRowEntity.getString("mainbillentity");
			long mainBillId = entryRowEntity.getLong("mainbillid");
			long mainBillEntryId = entryRowEntity.getLong("mainbillentryid");
			BigDecimal baseQty = entryRowEntity.getBigDecimal("baseqty");

			// The service takes a list of requests, here one request holding the parent's main
			// bill entry and its base quantity, and replies with JSON keyed by main bill entry id.
			List<Map<String, Object>> parameters = new ArrayList<>();
			Map<String, Object> parameter = new HashMap<>(16);
			parameter.put("billEntity", mainBillEntity);
			parameter.put("billId", mainBillId);
			parameter.put("billEntryId", mainBillEntryId);
			parameter.put("baseQty", baseQty);
			parameters.add(parameter);
			String expandKitStructures = (String) DispatchServiceHelper.invokeBizService("scmc", "sm", "SalService",
					"expandKitStructure", new Object[] { parameters });
			@SuppressWarnings("unchecked")
			Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) JSON.parseObject(expandKitStructures,
					Map.class);
			if (result == null || result.isEmpty()) {
				return;
			}
			// The reply entry for this parent is looked up by the parent's own main bill entry id.
			Map<String, Object> kitQtyPriceMap = result.get(mainBillEntryId);

			Object status = kitQtyPriceMap.get("status");
			if ("FAIL".equals(status)) {
				return;
			}
			// Child results are keyed by each child's main bill entry id as a string and hold the
			// child base quantity scaled to the new parent quantity.
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> childEntryQtyMap = (Map<String, Map<String, Object>>) kitQtyPriceMap
					.get("child");
			if (childEntryQtyMap == null || childEntryQtyMap.isEmpty()) {
				return;
			}
			// Child rows carry the same pid value as their parent, which is how this loop finds
			// the parent's children.
			Long pid = entryRowEntity.getLong("pid");
			DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("billentry");
			List<Long> childRowMainEntryIds = new ArrayList<>(16);
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				String kitProductType = entry.getString("kitproducttype");
				String transferModel = entry.getString("kittransfermodel");
				Long childPid = entry.getLong("pid");
				if ("kitchild".equals(kitProductType) && "kit".equals(transferModel) && pid.equals(childPid)) {
					// Rows split from one source child share a mainbillentryid; the list records
					// which source children already got their quantity in this pass.
					long childRowMainEntryId = entry.getLong("mainbillentryid");
					// 一行子项拆多行时，仅第一行显示正常数量
					if (childRowMainEntryIds.contains(childRowMainEntryId)) {
						model.setValue("qty", BigDecimal.ZERO, i);
					} else {
						Map<String, Object> childQtyMap = childEntryQtyMap.get(String.valueOf(childRowMainEntryId));
						BigDecimal calChildBaseQty = (BigDecimal) childQtyMap.get("baseQty");
						DynamicObject material = entry.getDynamicObject("material");
						DynamicObject baseUnit = entry.getDynamicObject("baseunit");
						DynamicObject unit = entry.getDynamicObject("unit");
						// The base quantity from the service is converted into the row's own unit
						// through the material's unit conversion before it is written to "qty".
						BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, calChildBaseQty, unit);
						model.setValue("qty", qty, i);
						childRowMainEntryIds.add(childRowMainEntryId);
					}
				}
			}
			// 成套发货时，修改父项数量将联动所有子项数量。
			view.showTipNotification(ResManager.loadKDString("成套发货时，修改父项数量将联动所有子项数量。",
					"KitManagementHelper_0", "scmc-im-business"));
		}
	}

	/**
	 * 删除成套实体行的处理
	 */
	public static void deleteKitRow(IFormPlugin plugin, IFormView view, BeforeDeleteRowEventArgs e) {
		// Splits the selected rows into parent, child and standard rows and collects the pid of
		// each selected parent so that their children can be found.
		IDataModel model = view.getModel();
		List<Integer> selectParentRows = new ArrayList<>(16);
		List<Integer> selectChildRows = new ArrayList<>(16);
		List<Integer> selectStandardRows = new ArrayList<>(16);
		List<Long> pidList = new ArrayList<>(16);

		int[] rowIndexs = e.getRowIndexs();
		for (int rowIndex : rowIndexs) {
			Object productType = model.getValue("kitproducttype", rowIndex);
			if ("kitparent".equals(productType)) {
				selectParentRows.add(rowIndex);
				Long pid = (Long) model.getValue("pid", rowIndex);
				pidList.add(pid);
			} else if ("kitchild".equals(productType)) {
				selectChildRows.add(rowIndex);
			} else if ("standard".equals(productType)) {
				selectStandardRows.add(rowIndex);
			}
		}

		// When no kit row is selected the event is left uncancelled, so the platform's normal
		// delete runs for standard rows.
		if (selectChildRows.isEmpty() && selectParentRows.isEmpty()) {
			return;
		}
		// The default delete is cancelled; rows are removed only later, in confirmCallBack, after
		// the user confirms.
		e.setCancel(true);

		List<Integer> pidChildRows = new ArrayList<>(16);
		Map<Long, List<Integer>> kitKidRowMap = new HashMap<>(16);

		DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			long pid = entry.getLong("pid");
			String productType = entry.getString("kitproducttype");
			String kitTransferModel = entry.getString("kittransfermodel");
			// Every child of a selected parent is gathered here, whether or not the user selected
			// it.
			if ("kitchild".equals(productType) && pidList.contains(pid)) {
				pidChildRows.add(i);
			}

			// Kit-model child rows are grouped by source main bill entry, so each group lists all
			// rows split from one source child.
			if ("kitchild".equals(productType) && "kit".equals(kitTransferModel)) {
				long mainBillEntryId = entry.getLong("mainbillentryid");
				kitKidRowMap.putIfAbsent(mainBillEntryId, new ArrayList<>(16));
				kitKidRowMap.get(mainBillEntryId).add(i);
			}
		}
		// Children already covered by a selected parent are dropped, so only independently
		// selected children decide the branch below.
		selectChildRows.removeAll(pidChildRows);
		// When independent children remain, only the selected child and standard rows are offered
		// for deletion; otherwise parents, all their children and standard rows are.
		if (!selectChildRows.isEmpty()) {
			delSelectChildRows(plugin, view, selectChildRows, selectStandardRows, kitKidRowMap);
		} else {
			List<Integer> deleteRows = new ArrayList<>(selectParentRows);
			deleteRows.addAll(pidChildRows);
			deleteRows.addAll(selectStandardRows);

			String delKitParentMsg = ResManager.loadKDString("删除父项物料同时将删除所有子项物料，是否删除？",
					"KitManagementHelper_1", "scmc-im-business");

			showDelConfirm(plugin, view, deleteRows, delKitParentMsg);
		}
	}

	/**
	 * 选择子项行删除
	 */
	private static void delSelectChildRows(IFormPlugin plugin, IFormView view, List<Integer> selectChildRows,
			List<Integer> selectStandardRows, Map<Long, List<Integer>> kitKidRowMap) {

		// Selected children are split by transfer model; children whose model is neither "kit" nor
		// "nonkit" are left out of both lists.
		IDataModel model = view.getModel();
		List<Integer> kitSelectChildRows = new ArrayList<>(16);
		List<Integer> noKitSelectChildRows = new ArrayList<>(16);

		for (Integer selectChildRow : selectChildRows) {
			Object kitTransferModel = model.getValue("kittransfermodel", selectChildRow);
			if ("kit".equals(kitTransferModel)) {
				kitSelectChildRows.add(selectChildRow);
			} else if ("nonkit".equals(kitTransferModel)) {
				noKitSelectChildRows.add(selectChildRow);
			}
		}
		if (!kitSelectChildRows.isEmpty()) {

			List<Integer> delForBidChildRows = new ArrayList<>(16);

			// A group that becomes empty means every split row of that source child was selected.
			// Example: rows 3 and 4 share one source child; selecting both empties the group and
			// blocks both, while selecting only 3 leaves [4] and is allowed.
			for (Map.Entry<Long, List<Integer>> kitKidRowEntry : kitKidRowMap.entrySet()) {
				List<Integer> kitKidRowList = kitKidRowEntry.getValue();
				List<Integer> origKitKidRows = new ArrayList<>(kitKidRowList);
				// removeAll changes the lists inside kitKidRowMap, which deleteKitRow builds for
				// each call.
				kitKidRowList.removeAll(kitSelectChildRows);
				if (kitKidRowList.isEmpty()) {
					delForBidChildRows.addAll(origKitKidRows);
				}
			}
			// Rows whose source child is marked for inspection on an upstream delivery notice or
			// return apply are exempt from the block.
			List<Integer> inspectRows = getInspectRows(delForBidChildRows, model);
			delForBidChildRows.removeAll(inspectRows);

			if (!delForBidChildRows.isEmpty()) {
				String delForBidMsg = ResManager.loadKDString("成套发货的套件子项不允许单独删除，请直接删除父项。", "KitManagementHelper_2",
						"scmc-im-business");
				view.showTipNotification(delForBidMsg);
				// Returning here deletes nothing, because deleteKitRow already cancelled the
				// default delete.
				return;
			}

			List<Integer> deleteRows = new ArrayList<>(kitSelectChildRows);
			deleteRows.addAll(selectStandardRows);
			deleteRows.addAll(noKitSelectChildRows);
			String delKitKidMsg = ResManager.loadKDString("将要删除套件子项物料，是否继续?", "KitManagementHelper_3",
					"scmc-im-business");
			showDelConfirm(plugin, view, deleteRows, delKitKidMsg);
		} else if (!noKitSelectChildRows.isEmpty()) {
			List<Integer> deleteRows = new ArrayList<>(noKitSelectChildRows);
			deleteRows.addAll(selectStandardRows);
			String delKitKidMsg = ResManager.loadKDString("将要删除套件子项物料，是否继续?", "KitManagementHelper_3",
					"scmc-im-business");
			showDelConfirm(plugin, view, deleteRows, delKitKidMsg);
		}
	}

	/**
	 * 弹框
	 */
	private static void showDelConfirm(IFormPlugin plugin, IFormView view, List<Integer> deleteRows, String tipMsg) {
		// The row indexes travel as JSON in the dialog's custom value, and the callback id
		// "deleteKitRow" is what confirmCallBack matches on.
		Map<Object, Object> confirmInfo = new HashMap<>(2);
		confirmInfo.put("deleteRows", deleteRows);
		ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("deleteKitRow", plugin);
		view.showConfirm(tipMsg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, null,
				SerializationUtils.toJsonString(confirmInfo));
	}

	/**
	 * 成套发货的确认框
	 */
	public static void confirmCallBack(MessageBoxClosedEvent e, IPageCache pageCache, IFormView view) {
		IDataModel model = view.getModel();
		String callBackId = e.getCallBackId();
		String customValue = e.getCustomVaule();
		MessageBoxResult result = e.getResult();
		// Dialogs closed without a callback id or custom value are ignored.
		if (callBackId == null || customValue == null) {
			return;
		}
		if ("deleteKitRow".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(result)) {
				@SuppressWarnings("unchecked")
				Map<Object, Object> confirmInfo = (Map<Object, Object>) SerializationUtils.fromJsonString(customValue,
						Map.class);
				@SuppressWarnings("unchecked")
				List<Integer> deleteRows = (List<Integer>) confirmInfo.get("deleteRows");
				// The page cache flag reads "false" while the confirmed rows are being deleted and
				// "true" afterwards, so code that reads the cache during deleteEntryRows can tell
				// that this deletion is underway.
				pageCache.put("completeDeleteKitRows", "false");
				int[] deleteRowArr = Arrays.stream(deleteRows.toArray(new Integer[0])).mapToInt(Integer::valueOf)
						.toArray();
				// All confirmed rows go in one call on the stored indexes, which were taken from
				// the rows as they were when the dialog opened.
				model.deleteEntryRows("billentry", deleteRowArr);
				pageCache.put("completeDeleteKitRows", "true");
			}
		}
	}

	/**
	 * 根据已审核销售出库单的成套子项数量计算父项最大基本数量
	 */
	public static Map<Long, Map<String, BigDecimal>> calMaxBaseQty(Map<Long, Map<String, Object>> kitResult) {
		// Takes kit expansion results keyed by parent entry id (the pid) and returns, for each
		// pid, "maxOutBaseQty" and "maxUnVerifyBaseQty". Each child's outbound base quantity is
		// turned into a parent base quantity, and the smallest over all children wins. The
		// kitResult argument is changed in place.
		Map<Long, Map<String, BigDecimal>> maxBaseQtyMap = new HashMap<>(16);
		// The loop runs over a copy because entries are removed from kitResult as it goes.
		Map<Long, Map<String, Object>> newKitResult = new HashMap<>(kitResult);
		for (Map.Entry<Long, Map<String, Object>> kitResultEntry : newKitResult.entrySet()) {
			Object status = kitResultEntry.getValue().get("status");
			if ("FAIL".equals(status)) {
				kitResult.remove(kitResultEntry.getKey());
				continue;
			}

			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> childEntryQtyMap = (Map<String, Map<String, Object>>) kitResultEntry
					.getValue().get("child");
			if (childEntryQtyMap == null || childEntryQtyMap.isEmpty()) {
				continue;
			}

			Map<String, Map<String, Object>> newChildEntryQtyMap = new HashMap<>(childEntryQtyMap);
			for (Map.Entry<String, Map<String, Object>> childEntryQty : childEntryQtyMap.entrySet()) {
				String childEntryId = childEntryQty.getKey();
				// Children with storageOut false are left out of the calculation; a parent with no
				// remaining children is removed from kitResult.
				Object storageOut = childEntryQty.getValue().get("storageOut");
				if (Boolean.FALSE.equals(storageOut)) {
					newChildEntryQtyMap.remove(childEntryId);
				}
			}

			if (newChildEntryQtyMap.isEmpty()) {
				kitResult.remove(kitResultEntry.getKey());
			} else {
				kitResult.get(kitResultEntry.getKey()).put("child", newChildEntryQtyMap);
			}

		}
		Set<Long> pidSet = kitResult.keySet();
		if (pidSet.isEmpty()) {
			return new HashMap<>(1);
		}

		// Selects child rows of audited sales outbound bills, since a child's mainbillentryid is
		// not a pid, and sums their base and unverified base quantities for each child and parent.
		QFilter baseQtyFilter = new QFilter("billstatus", "=", "C")
				.and("billentry.pid", "in", pidSet).and("billentry.mainbillentryid", "not in", pidSet);
		DataSet baseQtyDataSet = QueryServiceHelper.queryDataSet(KitManagementHelper.class.getName(), "im_saloutbill",
				"billentry.mainbillentryid, billentry.pid, billentry.baseqty, billentry.unverifybaseqty",
				baseQtyFilter.toArray(), null);
		DataSet baseQtySum = baseQtyDataSet
				.groupBy(new String[] { "billentry.mainbillentryid", "billentry.pid" })
				.sum("billentry.baseqty").sum("billentry.unverifybaseqty").finish();

		// Parent rows, whose mainbillentryid equals their pid, supply the base unit precision used
		// for rounding the parent quantity.
		QFilter baseUnitFilter = new QFilter("billstatus", "=", "C")
				.and("billentry.pid", "in", pidSet).and("billentry.mainbillentryid", "in", pidSet);
		DataSet baseUnitDataSet = QueryServiceHelper.queryDataSet(KitManagementHelper.class.getName(), "im_saloutbill",
				"billentry.pid, billentry.baseunit.precision, billentry.baseunit.precisionAccount", baseUnitFilter.toArray(),
				null);
		baseUnitDataSet = baseUnitDataSet
				.groupBy(new String[] { "billentry.pid", "billentry.baseunit.precision" })
				.finish();

		// The left join on pid gives one row per parent and outbound child; a parent without
		// outbound children gives a row with no child id.
		DataSet joinDataSet = baseUnitDataSet.leftJoin(baseQtySum).on("billentry.pid", "billentry.pid")
				.select(new String[] { "billentry.mainbillentryid", "billentry.pid", "billentry.baseqty", "billentry.unverifybaseqty", "billentry.baseunit.precision"})
				.finish();

		Map<Long, Set<String>> mainBillEntryIdMap = new HashMap<>(16);
		for (Row row : joinDataSet) {

			String srcMainBillEntryId = row.getString("billentry.mainbillentryid");
			// Such a row contributes nothing, and that parent later falls to zero in the final
			// loop.
			if (srcMainBillEntryId == null) {
				continue;
			}
			Long srcEntryPid = row.getLong("billentry.pid");
			BigDecimal childBaseQty = row.getBigDecimal("billentry.baseqty");
			BigDecimal unVerifyBaseQty = row.getBigDecimal("billentry.unverifybaseqty");

			Map<String, Object> kitQtyPriceMap = kitResult.get(srcEntryPid);
			if(kitQtyPriceMap == null) {
				continue;
			}
			Object status = kitQtyPriceMap.get("status");
			if ("FAIL".equals(status)) {
				continue;
			}
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> childEntryQtyMap = (Map<String, Map<String, Object>>) kitQtyPriceMap
					.get("child");
			if (childEntryQtyMap == null || childEntryQtyMap.isEmpty()) {
				continue;
			}
			Map<String, Object> childQtyMap = childEntryQtyMap.get(srcMainBillEntryId);
			BigDecimal childKitQty = (BigDecimal) childQtyMap.get("kitQty");
			BigDecimal parentKitQty = (BigDecimal) childQtyMap.get("parentQty");
			
			int precision = row.getInteger("billentry.baseunit.precision");
			
			maxBaseQtyMap.putIfAbsent(srcEntryPid, new HashMap<>(4));
			Map<String, BigDecimal> entryMaxBaseQtyMap = maxBaseQtyMap.get(srcEntryPid);

			// Parent equivalent = child quantity × parentQty ÷ kitQty, rounded down to the
			// precision. Example: 10 out, kitQty 2, parentQty 1 gives 5; a second child at 9 out
			// with kitQty 3 gives 3.
			BigDecimal calParentBaseQty = childBaseQty.multiply(parentKitQty).divide(childKitQty, precision, BigDecimal.ROUND_DOWN);
			BigDecimal maxOutBaseQty = entryMaxBaseQtyMap.get("maxOutBaseQty");
			// Keeping the minimum means the parent never exceeds what its scarcest child supports;
			// in the example the result is 3.
			if (maxOutBaseQty == null || calParentBaseQty.compareTo(maxOutBaseQty) < 0) {
				entryMaxBaseQtyMap.put("maxOutBaseQty", calParentBaseQty);
			}

			BigDecimal calUnVerifyBaseQty = unVerifyBaseQty.multiply(parentKitQty).divide(childKitQty, precision, BigDecimal.ROUND_DOWN);

			BigDecimal maxUnVerifyBaseQty = entryMaxBaseQtyMap.get("maxUnVerifyBaseQty");
			if (maxUnVerifyBaseQty == null || calUnVerifyBaseQty.compareTo(maxUnVerifyBaseQty) < 0) {
				entryMaxBaseQtyMap.put("maxUnVerifyBaseQty", calUnVerifyBaseQty);
			}
			// keySet is a view, so removing a child id here also removes that child from the
			// kitResult child map; the set ends empty only when every child had an outbound row.
			Set<String> childEntryIds = childEntryQtyMap.keySet();
			mainBillEntryIdMap.putIfAbsent(srcEntryPid, childEntryIds);
			mainBillEntryIdMap.get(srcEntryPid).remove(srcMainBillEntryId);
		}

		// A parent with any child lacking outbound rows, or with no rows at all, gets zero for
		// both maximum quantities.
		for (Long pid : pidSet) {
			Set<String> childEntryIds = mainBillEntryIdMap.get(pid);
			// 所有子项均有出库记录时保留计算结果，否则最大数量为0
			if (childEntryIds != null && childEntryIds.isEmpty()) {
				continue;
			}

			maxBaseQtyMap.putIfAbsent(pid, new HashMap<>(2));
			Map<String, BigDecimal> entryMaxBaseQtyMap = maxBaseQtyMap.get(pid);
			entryMaxBaseQtyMap.put("maxOutBaseQty", BigDecimal.ZERO);
			entryMaxBaseQtyMap.put("maxUnVerifyBaseQty", BigDecimal.ZERO);
		}
		return maxBaseQtyMap;
	}

	/**
	 * 获取需要验货的成套子项需要删除的行
	 */
	private static List<Integer> getInspectRows(List<Integer> delForBidChildRows, IDataModel model) {
		// Groups the blocked rows by source main bill entry and collects their source bill ids for
		// each source entity.
		List<Integer> inspectRows = new ArrayList<>(16);
		Map<Long, List<Integer>> kitChildMainEntryIdMap = new HashMap<>(16);
		Map<String, List<Long>> inspectSrcBillMap = new HashMap<>(16);
		for (Integer delForBidChildRow : delForBidChildRows) {
			DynamicObject entryRowEntity = model.getEntryRowEntity("billentry", delForBidChildRow);
			long mainBillEntryId = entryRowEntity.getLong("mainbillentryid");
			kitChildMainEntryIdMap.putIfAbsent(mainBillEntryId, new ArrayList<>(16));
			kitChildMainEntryIdMap.get(mainBillEntryId).add(delForBidChildRow);

			String srcBillEntity = entryRowEntity.getString("srcbillentity");
			long srcBillId = entryRowEntity.getLong("srcbillid");
			inspectSrcBillMap.putIfAbsent(srcBillEntity, new ArrayList<>(16));
			inspectSrcBillMap.get(srcBillEntity).add(srcBillId);
		}

		// Adds upstream delivery notices and return applies to the source map, so bills derived
		// from them are checked too.
		Map<String, List<Long>> reCheckInspectBillMap = reCheckInspectBill(inspectSrcBillMap);

		if (!reCheckInspectBillMap.isEmpty()) {
			Set<Long> mainEntryIdSet = kitChildMainEntryIdMap.keySet();
			for (Map.Entry<String, List<Long>> inspectSrcEntry : reCheckInspectBillMap.entrySet()) {
				String srcBillEntity = inspectSrcEntry.getKey();
				// Only delivery notice and return apply bills carry the inspection flag that is
				// queried below.
				if (!SM_DELIVERNOTICE.equals(srcBillEntity) && !SM_RETURNAPPLY.equals(srcBillEntity)) {
					continue;
				}
				List<Long> inspectSrcBillIds = inspectSrcEntry.getValue();
				// Matches entries of these source bills that belong to the blocked source children
				// and are marked for inspection.
				QFilter qFilter = new QFilter("id", "in", inspectSrcBillIds)
						.and("billentry.mainbillentryid", "in", mainEntryIdSet)
						.and("billentry.isinspect", "=", "1");
				DataSet inspectData = QueryServiceHelper.queryDataSet(KitManagementHelper.class.getName(),
						srcBillEntity, "billentry.mainbillentryid", qFilter.toArray(), null);
				for (Row inspectDatum : inspectData) {
					Long inspectMainEntryId = inspectDatum.getLong("billentry.mainbillentryid");
					// Each matching entry exempts every row split from that source child.
					inspectRows.addAll(kitChildMainEntryIdMap.get(inspectMainEntryId));
				}
			}
		}
		return inspectRows;
	}

	/**
	 * 追溯上游的发货通知单、退货申请单，并加入到源单映射中
	 */
	public static Map<String, List<Long>> reCheckInspectBill(Map<String, List<Long>> inspectSrcBillMap) {

		// Table ids of the two entities are needed to recognise upstream nodes, which expose only
		// a main table id.
		TableDefine deliNoticeTable = EntityMetadataCache.loadTableDefine(SM_DELIVERNOTICE,
				"sm_delivernotice");
		Long deliNoticeTableId = deliNoticeTable.getTableId();
		TableDefine returnApplyTable = EntityMetadataCache.loadTableDefine(SM_RETURNAPPLY, SM_RETURNAPPLY);
		Long returnApplyTableId = returnApplyTable.getTableId();
		// 遍历副本，循环中会向原映射加入新键
		for (Map.Entry<String, List<Long>> inspectSrcEntry : new HashMap<>(inspectSrcBillMap).entrySet()) {
			String srcBillEntity = inspectSrcEntry.getKey();
			List<Long> inspectSrcBillIds = inspectSrcEntry.getValue();

			// Bills already of these two entities need no tracing.
			if (SM_DELIVERNOTICE.equals(srcBillEntity) || SM_RETURNAPPLY.equals(srcBillEntity)) {
				continue;
			}

			// Loads the upstream link tree of each source bill and walks all of its source nodes.
			Map<Long, BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadBillLinkUpNodes(srcBillEntity,
					inspectSrcBillIds.toArray(new Long[0]), false);
			for (Map.Entry<Long, BFRowLinkUpNode> linkUpNodeEntry : linkUpNodes.entrySet()) {
				List<BFRowLinkUpNode> allSourceNodes = linkUpNodeEntry.getValue().findAllSourceNodes();
				for (BFRowLinkUpNode sourceNode : allSourceNodes) {
					BFRowId rowId = sourceNode.getRowId();
					Long mainTableId = rowId.getMainTableId();
					String entityKey = null;
					// A node whose main table is a delivery notice or a return apply adds its bill
					// id under that entity; nodes of other tables are skipped.
					if (deliNoticeTableId.equals(mainTableId)) {
						entityKey = SM_DELIVERNOTICE;
					} else if (returnApplyTableId.equals(mainTableId)) {
						entityKey = SM_RETURNAPPLY;
					}
					if (entityKey != null) {
						Long billId = rowId.getBillId();
						inspectSrcBillMap.putIfAbsent(entityKey, new ArrayList<>(16));
						inspectSrcBillMap.get(entityKey).add(billId);
					}
				}
			}
		}
		// The same map passed in is returned with the traced ids added; an id can appear more than
		// once.
		return inspectSrcBillMap;
	}
}
