/*
 * Closes inventory accounts for the selected org/warehouse rows of a form, then moves the book
 * dates of bills that fall inside each newly closed period. handle runs three pre-close checks,
 * records which rows succeed and which fail, shows failure reasons through the owning plugin, and
 * writes one operation-log entry per selected row. For rows that succeed, changeBillBookDate finds
 * matching bills through the dynamic account data-source mappings and gives each bill the latest
 * close date among its org/warehouse pairs. It then rewrites their book dates in batches of 1024
 * ids on a thread pool, with up to three rounds of retries. Each batch is updated in its own
 * transaction across every inventory bill table in the table map.
 */
package kd.scmc.im.formplugin.acc.close;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.scmc.im.business.helper.DymAccDSMappingBill;
import kd.scmc.im.business.helper.DymAccDataSourceHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.utils.ArrayUtils;
import kd.scmc.im.utils.DateUtils;

public class CloseAcctHandler implements ICloseAcctHandler {
	/**
	 * The owning form plugin; handle calls back into it to show failure reasons and, after a
	 * successful close, to refresh the closed rows.
	 */
	private final CloseAccountPlugin closeAccountPlugin;
	private static final int SPLIT_NUMS = 1024;
	private static final int THREAD_NUMS = 16;
	private static final int MAX_EXEC_NUMS = 3;

	public CloseAcctHandler(CloseAccountPlugin closeAccountPlugin) {
		this.closeAccountPlugin = closeAccountPlugin;
	}

	/**
	 * Builds one operation-log entry for the close action with the given description, stamped with
	 * the current time and the request's user id. The user id is parsed as a long, so a
	 * non-numeric id throws.
	 */
	private AppLogInfo getAppLogInfo(String opDescription) {
		AppLogInfo appLogInfo = new AppLogInfo();
		appLogInfo.setBizObjID("im_closeaccount");
		appLogInfo.setBizAppID("=9Q86DR2P+Q");
		appLogInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
		appLogInfo.setOpTime(new Date());
		appLogInfo.setOpName(ResManager.loadKDString("关账", "imCloseaccount_1", "scmc-im-formplugin", new Object[0]));
		appLogInfo.setOpDescription(opDescription);
		return appLogInfo;
	}

	private static final Log logger = LogFactory.getLog(CloseAcctHandler.class);

	/**
	 * Each of the three checks returns messages keyed by org/warehouse. The failing rows, the
	 * close records collected in updateDycs and the rows whose date equals the last close date
	 * then go to updateCloseRecord. Any selected row not left in successRows is reported as
	 * failed. Book dates move and records are saved only when some row succeeded, and a log entry
	 * is written for every selected row either way.
	 */
	@Override
	public void handle(DynamicObjectCollection dataEntity, int[] selectRows, List<Integer> successRows,
			List<Integer> dateEqualLastDateRows, Map<String, Boolean> checkMap) {
		List<DynamicObject> updateDycs = new ArrayList(16);
		Map<String, Map<String, String>> unAuditCheckMsgMap = CloseAcctHelper.checkUnAuditBill(dataEntity, successRows,
				checkMap);
		Map<String, Map<String, String>> omcToAPBillCheckMsgMap = CloseAcctHelper.checkOmcToAPBill(dataEntity,
				successRows, checkMap);
		Map<String, Map<String, String>> settleBillCheckMsgMap = CloseAcctHelper.checkUnSettleBill(dataEntity,
				successRows, checkMap);
		// Collects the success rows that have a message in any check map; they are passed on as
		// failed rows for updateCloseRecord.
		List<Integer> failRows = getFailRows(dataEntity, successRows, unAuditCheckMsgMap, omcToAPBillCheckMsgMap,
				settleBillCheckMsgMap);
		CloseAcctHelper.updateCloseRecord(dataEntity, successRows, updateDycs, dateEqualLastDateRows, failRows);
		// The selected rows minus successRows are shown as failures: with rows 0, 1 and 2 selected
		// and successRows holding 1, rows 0 and 2 are reported. removeAll compares the boxed
		// Integers by value.
		List<Integer> rows = (List) Arrays.stream(selectRows).boxed().collect(Collectors.toList());
		rows.removeAll(successRows);
		this.closeAccountPlugin.showFailReason(unAuditCheckMsgMap, omcToAPBillCheckMsgMap, settleBillCheckMsgMap, rows);
		// Book dates are moved before the collected close records are saved, and the plugin
		// refreshes the rows only after both steps.
		if (!successRows.isEmpty()) {
			changeBillBookDate(successRows, dataEntity, checkMap);
			SaveServiceHelper.save((DynamicObject[]) updateDycs.toArray(new DynamicObject[0]));
			this.closeAccountPlugin.updateDataAfterClose(successRows);
		}
		// Success or failure of each entry is decided by membership in successRows, and all
		// entries are written in one batch call at the end.
		List<AppLogInfo> appLogInfoList = new ArrayList(selectRows.length);
		for (int rowIndex : selectRows) {
			DynamicObject dynamicObject = dataEntity.get(rowIndex);
			Object name = dynamicObject.getDynamicObject("org").get("name");
			Object warehouseName = dynamicObject.getDynamicObject("warehouse").get("name");
			Date closeDate = dynamicObject.getDate("closedate");
			String description;
			if (successRows.contains(Integer.valueOf(rowIndex))) {
				description = String.format(
						ResManager.loadKDString("库存组织【%1$s】+仓库【%2$s】关帐成功，关帐日期%3$s", "imCloseaccount_2",
								"scmc-im-formplugin", new Object[0]),
						new Object[] { name.toString(), warehouseName.toString(),
								DateUtils.getDateString(closeDate) });
			} else {
				description = String.format(
						ResManager.loadKDString("库存组织【%1$s】+仓库【%2$s】关帐失败，关帐日期%3$s", "imCloseaccount_3",
								"scmc-im-formplugin", new Object[0]),
						new Object[] { name.toString(), warehouseName.toString(),
								DateUtils.getDateString(closeDate) });
			}
			appLogInfoList.add(getAppLogInfo(description));
		}
		ILogService service = (ILogService) ServiceFactory.getService(ILogService.class);
		service.addBatchLog(appLogInfoList);
	}

	/**
	 * Returns, in successRows order, each row whose org/warehouse key appears in at least one of
	 * the three check maps. It only collects these rows and leaves successRows unchanged.
	 */
	static List<Integer> getFailRows(DynamicObjectCollection dataEntity, List<Integer> successRows,
			Map<String, Map<String, String>> unAuditCheckMsgMap,
			Map<String, Map<String, String>> omcToAPBillCheckMsgMap,
			Map<String, Map<String, String>> settleBillCheckMsgMap) {
		List<Integer> failRows = new ArrayList();
		for (Integer rowIndex : successRows) {
			DynamicObject org = ((DynamicObject) dataEntity.get(rowIndex.intValue())).getDynamicObject("org");
			DynamicObject warehouse = ((DynamicObject) dataEntity.get(rowIndex.intValue()))
					.getDynamicObject("warehouse");
			String orgWarehouseKey = CloseAcctHelper.getOrgWarehouseKey(org.getPkValue().toString(),
					warehouse.getPkValue().toString());
			if ((!unAuditCheckMsgMap.containsKey(orgWarehouseKey))
					&& (!omcToAPBillCheckMsgMap.containsKey(orgWarehouseKey))
					&& (!settleBillCheckMsgMap.containsKey(orgWarehouseKey)))
				continue;
			failRows.add(rowIndex);
		}
		return failRows;
	}

	public void changeBillBookDate(List<Integer> successRows, DynamicObjectCollection dataEntity,
			Map<String, Boolean> checkMap) {
		// closeDateMap uses orgId#warehouseId keys, the same format getBillWareHouseMap builds, so
		// a bill's pairs can be matched to the close dates of the rows that closed them.
		Map<String, Date> closeDateMap = new HashMap(16);
		Set<Long> allSubmitBills = new HashSet(16);
		Map<Long, Set<String>> billWareHouseMap = new HashMap(16);
		Map<Date, Set<Long>> billCloseDateMap = new HashMap(16);
		// With both checkboxsave and checkboxsubmit set, no book date is moved. A missing key in
		// checkMap throws when it is unboxed.
		if ((((Boolean) checkMap.get("checkboxsubmit")).booleanValue())
				&& (((Boolean) checkMap.get("checkboxsave")).booleanValue()))
			return;
		Set<String> dymMappings = getDymMappings();
		for (Integer successRow : successRows) {
			DynamicObject dynamicObjectRow = (DynamicObject) dataEntity.get(successRow.intValue());
			DynamicObject warehouse = dynamicObjectRow.getDynamicObject("warehouse");
			Date closeDate = dynamicObjectRow.getDate("closedate");
			Date lastCloseDate = dynamicObjectRow.getDate("lastclosedate");
			DynamicObject org = dynamicObjectRow.getDynamicObject("org");
			// Rows without an org or warehouse are skipped and add neither a close date nor bills.
			if ((org == null) || (warehouse == null))
				continue;
			Long orgId = Long.valueOf(org.getLong("id"));
			Long warehouseId = Long.valueOf(warehouse.getLong("id"));
			String orgWareHouseKey = orgId + "#" + warehouseId;
			closeDateMap.put(orgWareHouseKey, closeDate);
			// Finds this pair's bills whose book date is after the last close date and before the
			// day after the close date, so bills dated on the close day itself are included.
			Set<Long> rowSubmitBills = getSubmitBills(orgId, warehouseId, lastCloseDate, closeDate, dymMappings,
					checkMap);
			allSubmitBills.addAll(rowSubmitBills);
		}
		if (allSubmitBills.isEmpty()) {
			return;
		}
		// Ids are batched so that each id list in getBillWareHouseMap holds at most 1024 entries;
		// the results from all batches are merged into one bill-to-pairs map.
		Map<Integer, Set<Long>> splitBills = getSplitBillIdMap(allSubmitBills);
		for (Set<Long> submitBillIds : splitBills.values()) {
			billWareHouseMap.putAll(getBillWareHouseMap(submitBillIds, dymMappings));
		}
		// each bill takes the latest close date among the org/warehouse pairs it belongs to
		for (Map.Entry<Long, Set<String>> billWareHouse : billWareHouseMap.entrySet()) {
			// For example, a bill belonging to a pair closed at d1 and to a pair closed at d2,
			// with d1 before d2, keeps d2 in dateList and is grouped under d2.
			Long billId = billWareHouse.getKey();
			Set<String> orgWareHouseKeys = billWareHouse.getValue();
			List<Date> dateList = new ArrayList(2);
			if (orgWareHouseKeys.isEmpty()) {
				return;
			}
			for (String orgWareHouseKey : orgWareHouseKeys) {
				if (!closeDateMap.containsKey(orgWareHouseKey))
					continue;
				Date date = (Date) closeDateMap.get(orgWareHouseKey);
				if (dateList.isEmpty()) {
					dateList.add(date);
				} else {
					if (!((Date) dateList.get(0)).before(date))
						continue;
					dateList.remove(0);
					dateList.add(date);
				}
			}
			Date closeDate = (Date) dateList.get(0);
			// Bills are grouped by their chosen close date, so each group is moved to a single new
			// book date.
			Set<Long> billIdSet = (Set) billCloseDateMap.get(closeDate);
			if (billIdSet == null) {
				billIdSet = new HashSet(16);
				billIdSet.add(billId);
				billCloseDateMap.put(closeDate, billIdSet);
			} else {
				billIdSet.add(billId);
			}
		}
		// One pool serves every close-date group. Each updateBookDate call waits for its own
		// tasks, and the finally block closes the pool even if an update throws.
		ThreadPool threadPool = ThreadPools.newCachedThreadPool(CloseAcctHandler.class.getName(), 16, 32);
		try {
			for (Map.Entry<Date, Set<Long>> item : billCloseDateMap.entrySet()) {
				Date closeDate = item.getKey();
				Set<Long> billIdSet = item.getValue();
				if ((billIdSet == null) || (billIdSet.isEmpty()))
					continue;
				Map<Integer, Set<Long>> splitBillIdMap = getSplitBillIdMap(billIdSet);
				if (closeDate != null) {
					updateBookDate(threadPool, closeDate, splitBillIdMap, checkMap);
				}
			}
		} finally {
			threadPool.close();
		}
	}

	// retries the remaining batches up to three times, at most 16 batches in parallel
	private void updateBookDate(ThreadPool threadPool, Date closeDate, Map<Integer, Set<Long>> splitBillIdMap,
			Map<String, Boolean> checkMap) {
		// size is read once. Successful batches are later removed without renumbering, so each
		// round rescans keys 1..size and picks up only the keys still present. With 40 batches,
		// the first round submits groups of 16, 16 and 8, and each group is awaited before the
		// next one starts.
		int size = splitBillIdMap.size();
		Set<Integer> execIndexes = new HashSet(16);
		int execNum = 0;
		String msg = ResManager.loadKDString("更新记账日期失败", "CloseAcctHandler_0", "scmc-im-formplugin", new Object[0]);
		while (!splitBillIdMap.isEmpty()) {
			// execNum counts the rounds: rounds 0, 1 and 2 submit work. On the fourth pass, the
			// ids of any batches still left are logged together with the failure message, and the
			// loop stops.
			if (execNum < 3) {
				execIndexes.clear();
				for (int i = 1; i <= size; i++) {
					if (splitBillIdMap.containsKey(Integer.valueOf(i))) {
						execIndexes.add(Integer.valueOf(i));
						if (execIndexes.size() == 16) {
							// splitUpdateBookDate blocks until this group has finished, so
							// execIndexes can be cleared and reused right after.
							splitUpdateBookDate(threadPool, splitBillIdMap, execIndexes, closeDate, checkMap);
							execIndexes.clear();
						}
					}
				}
				if (!execIndexes.isEmpty()) {
					splitUpdateBookDate(threadPool, splitBillIdMap, execIndexes, closeDate, checkMap);
				}
			} else {
				StringBuilder errLog = new StringBuilder();
				for (Set<Long> value : splitBillIdMap.values()) {
					errLog.append(value);
				}
				errLog.append(msg);
				logger.error(errLog.toString());
				break;
			}
			execNum++;
		}
	}

	/**
	 * Submits one task per index in execIndexes, each capturing its own batch set. It then waits
	 * for every task and drops the successful batches from the shared map.
	 */
	private void splitUpdateBookDate(ThreadPool threadPool, Map<Integer, Set<Long>> splitBillIdMap,
			Set<Integer> execIndexes, Date closeDate, Map<String, Boolean> checkMap) {
		Map<Integer, Future<Boolean>> execFutureMap = new HashMap(16);
		for (Integer execIndex : execIndexes) {
			Set<Long> fidSet = (Set) splitBillIdMap.get(execIndex);
			// A task catches any exception from executeSplitSql, logs it and returns false, so a
			// failing batch stays in splitBillIdMap for the next round.
			Future<Boolean> future = threadPool.submit(() -> {
				try {
					executeSplitSql(fidSet, closeDate, checkMap);
					return Boolean.valueOf(true);
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
				return Boolean.valueOf(false);
			});
			execFutureMap.put(execIndex, future);
		}
		int index;
		Future<Boolean> future;
		// successful batches are removed so that only failed ones are retried
		for (Map.Entry<Integer, Future<Boolean>> futureEntry : execFutureMap.entrySet()) {
			index = ((Integer) futureEntry.getKey()).intValue();
			future = (Future) futureEntry.getValue();
			try {
				// future.get blocks, so the method returns only after every task in the group has
				// finished. An interrupted or failed get is logged, and its batch stays in the
				// map.
				if (((Boolean) future.get()).booleanValue()) {
					splitBillIdMap.remove(Integer.valueOf(index));
				}
			} catch (InterruptedException | ExecutionException e) {
				logger.error(e.getMessage());
			}
		}
	}

	// splits the ids into batches of 1024, keyed from 1
	private Map<Integer, Set<Long>> getSplitBillIdMap(Set<Long> billIdSet) {
		// With 2500 ids this yields key 1 and key 2 holding 1024 ids each, and key 3 holding 452.
		// Exactly 1024 ids give one full batch: the key is advanced, but no empty set is created.
		// Below 1024 ids, the input set itself becomes batch 1.
		Map<Integer, Set<Long>> splitBillIdMap = new HashMap(16);
		int size = billIdSet.size();
		int i = 1;
		if (size >= 1024) {
			for (Long fid : billIdSet) {
				Set<Long> idSet = (Set) splitBillIdMap.get(Integer.valueOf(i));
				if (idSet == null) {
					idSet = new HashSet(1024);
					idSet.add(fid);
					splitBillIdMap.put(Integer.valueOf(i), idSet);
				} else {
					idSet.add(fid);
					if (idSet.size() == 1024)
						i++;
				}
			}
		} else {
			splitBillIdMap.put(Integer.valueOf(i), billIdSet);
		}
		return splitBillIdMap;
	}

	/**
	 * Builds keys of the form srcBill#orgField#warehouseField from the dynamic data-source
	 * mappings. It keeps only source bills in the balance bill list that map both an org field and
	 * a warehouse field. These field names are later placed directly into query filters and select
	 * lists.
	 */
	private Set<String> getDymMappings() {
		List<DymAccDSMappingBill> updateBillFromDymAccDS = DymAccDataSourceHelper.getUpdateBillFromDymAccDS(false);

		Set<String> dymMappings = new HashSet(updateBillFromDymAccDS.size());
		for (DymAccDSMappingBill dymAccDSMappingBill : updateBillFromDymAccDS) {
			String srcBill = dymAccDSMappingBill.getSrcbill();
			if (!InvBalanceConst.getBalBillList().contains(srcBill)) {
				continue;
			}
			Map<String, String> mapping = dymAccDSMappingBill.getMapping();
			String org = (String) mapping.get("org");
			if (StringUtils.isEmpty(org)) {
				continue;
			}
			String warehouse = (String) mapping.get("warehouse");
			if (StringUtils.isEmpty(warehouse)) {
				continue;
			}
			String billKey = srcBill + "#" + org + "#" + warehouse;
			dymMappings.add(billKey);
		}
		return dymMappings;
	}

	/**
	 * Builds one query per mapping and reads them all as a single union data set, returning the
	 * distinct bill ids. The status filter and book-date range are shared by every query, while
	 * the org and warehouse columns differ for each source bill.
	 */
	private Set<Long> getSubmitBills(Long orgId, Long wareHouseId, Date lastCloseDate, Date closeDate,
			Set<String> dymMappings, Map<String, Boolean> checkMap) {
		Map<String, String> mdcBillTypeMap = InvBalanceConst.getMdcBillTypeMap();
		Set<Long> fidSet = new HashSet(16);
		QFilter filter = getUnAuditFilter(checkMap);
		// A null last close date leaves the lower bound open. The upper bound is the day after
		// closeDate and is exclusive.
		if (lastCloseDate != null) {
			filter.and("bookdate", ">", lastCloseDate);
		}
		if (closeDate != null) {
			Date newCloseDate = DateUtils.addOneDay(closeDate);
			filter.and("bookdate", "<", newCloseDate);
		}
		Set<OrmInput> allBillOrmInputs = new HashSet(dymMappings.size());
		for (String billOwnerKey : dymMappings) {
			String[] split = billOwnerKey.split("#");
			String srcBill = split[0];
			String org = split[1];
			String wareHouse = split[2];
			QFilter billFilter = new QFilter(org, "=", orgId);
			billFilter.and(wareHouse, "=", wareHouseId);
			// When the source bill has an entry in the type map, its query is also limited to that
			// bill type number.
			if (mdcBillTypeMap.get(srcBill) != null) {
				billFilter.and("billtype.number", "=", mdcBillTypeMap.get(srcBill));
			}
			// Each input selects the id plus the source bill key as a literal column, so all
			// inputs share one column layout and can be combined into one data set.
			OrmInput billOrmInput = new OrmInput(CloseAcctHandler.class.getName() + "getSubmitBills", srcBill,
					"id, '" + srcBill + "' as billkey",
					(QFilter[]) ArrayUtils.concatAll(filter.toArray(), new QFilter[][] { billFilter.toArray() }));
			allBillOrmInputs.add(billOrmInput);
		}
		Algo algo = Algo.create(CloseAcctHandler.class.getName());
		DataSet unionDataSet = algo.createDataSet(allBillOrmInputs.toArray(new OrmInput[0]));
		for (Row row : unionDataSet) {
			Long billId = row.getLong("id");
			fidSet.add(billId);
		}
		return fidSet;
	}

	/**
	 * For the given ids, reads each mapping's org and warehouse fields and maps each id to the set
	 * of orgId#warehouseId keys found for it. A bill that returns rows with several org/warehouse
	 * values gets several keys.
	 */
	private Map<Long, Set<String>> getBillWareHouseMap(Set<Long> fidSet, Set<String> dymMappings) {
		Map<String, String> mdcBillTypeMap = InvBalanceConst.getMdcBillTypeMap();
		Map<Long, Set<String>> wareHouseMap = new HashMap(16);
		Set<OrmInput> allBillOrmInputs = new HashSet(dymMappings.size());
		for (String billOwnerKey : dymMappings) {
			String[] split = billOwnerKey.split("#");
			String srcBill = split[0];
			String org = split[1];
			String warehouse = split[2];
			QFilter billFilter = new QFilter("id", "in", fidSet);
			if (mdcBillTypeMap.get(srcBill) != null) {
				billFilter.and("billtype.number", "=", mdcBillTypeMap.get(srcBill));
			}
			String selectFields = "id, '" + srcBill + "' as billkey, " + org + " as  org, " + warehouse
					+ " as warehouse";
			OrmInput billOrmInput = new OrmInput(
					new StringBuilder().append(CloseAcctHandler.class.getName()).append("getWareHouseMap").toString(),
					srcBill, selectFields, billFilter.toArray());
			allBillOrmInputs.add(billOrmInput);
		}
		Algo algo = Algo.create(CloseAcctHandler.class.getName());
		DataSet unionDataSet = algo.createDataSet(allBillOrmInputs.toArray(new OrmInput[0]));
		for (Row row : unionDataSet) {
			Long fid = row.getLong("id");
			Long orgId = row.getLong("org");
			Long wareHouSeId = row.getLong("warehouse");
			String orgWareHouseKey = orgId + "#" + wareHouSeId;
			Set<String> wareHouseSet = (Set) wareHouseMap.get(fid);
			if (wareHouseSet == null) {
				wareHouseSet = new HashSet(16);
				wareHouseSet.add(orgWareHouseKey);
				wareHouseMap.put(fid, wareHouseSet);
			} else {
				wareHouseSet.add(orgWareHouseKey);
			}
		}
		return wareHouseMap;
	}

	/**
	 * Sets the book date of each bill in the batch to the day after closeDate, in every table of
	 * the table map, inside one transaction. A failure marks the transaction for rollback and is
	 * rethrown, so the calling task reports the batch as failed.
	 */
	private void executeSplitSql(Set<Long> fidSet, Date closeDate, Map<String, Boolean> checkMap) {
		Map<String, String> IMBillTableMap = InvBalanceConst.getIMBillTableMap();
		StringBuilder sqlBuilder = new StringBuilder();
		DBRoute scmRoute = new DBRoute("scm");
		// Builds the literal id list for the in clause; for example, ids 5 and 9 give (5,9) once
		// the trailing comma is removed.
		if ((fidSet != null) && (!fidSet.isEmpty())) {
			sqlBuilder.append("(");
			for (Long fid : fidSet) {
				sqlBuilder.append(fid);
				sqlBuilder.append(",");
			}
			sqlBuilder.deleteCharAt(sqlBuilder.lastIndexOf(","));
			sqlBuilder.append(")");
		}
		// When parameter INV0004 of sbs_scmcapplevelparam is enabled, the business time is set to
		// the same date as the book date. The three listed bills keep that value in fbiztimes
		// instead of fbiztime.
		boolean enableBookEqualsBiz = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004");
		Date newBookDate = DateUtils.addOneDay(closeDate);
		TXHandle dtx = TX.required("updateBookDate");
		Throwable e = null;
		try {
			try {
				for (Map.Entry<String, String> item : IMBillTableMap.entrySet()) {
					String tableName = (String) item.getValue();
					String billName = (String) item.getKey();
					List<Date> params = new ArrayList(2);
					String sql = "update " + tableName + " set fbookdate = ? ";
					if (enableBookEqualsBiz) {
						switch (billName) {
						case "im_productinbill":
						case "im_mdc_mftmanuinbill":
						case "im_mdc_mftreturnbill":
							sql = sql + ", fbiztimes = ? ";
							break;
						default:
							sql = sql + ", fbiztime = ? ";
						}

						// Both placeholders are bound to newBookDate, so the order of the two adds
						// does not matter.
						params.add(newBookDate);
					}
					// Every table is updated with the whole batch; ids that do not belong to a
					// table match no rows there.
					sql = sql + "where fid in " + sqlBuilder;
					// For im_purinbill and im_saloutbill, only rows with fisinitbill '0' are
					// updated.
					if (("im_purinbill".equals(billName)) || ("im_saloutbill".equals(billName))) {
						sql = sql + " and fisinitbill = '0'";
					}
					params.add(newBookDate);
					executeMethod(scmRoute, params, sql);
				}
				// Unless checkboxsubmit is set, the fi cal service updateRecordBookDate is called
				// before the transaction closes. It receives the original close date, not
				// newBookDate. An exception from this call also rolls back the table updates.
				if (!((Boolean) checkMap.get("checkboxsubmit")).booleanValue()) {
					DispatchServiceHelper.invokeBizService("fi", "cal", "CalBookDateUpdateService",
							"updateRecordBookDate", new Object[] { fidSet, closeDate });
				}
			} catch (Exception e1) {
				dtx.markRollback();
				throw e1;
			}
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			// Closing in finally ends the transaction. If an earlier failure exists, a close error
			// is attached to it as suppressed, so the original exception still propagates.
			if (dtx != null)
				if (e != null)
					try {
						dtx.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				else
					dtx.close();
		}

	}

	/**
	 * Runs one parameterized update on the scm route, binding the dates in list order.
	 */
	private void executeMethod(DBRoute scmRoute, List<Date> params, String sql) {
		DB.update(scmRoute, sql, params.toArray());
	}

	/**
	 * Builds the status filter for the bill queries. Save off with submit on keeps status A, save
	 * on with submit off keeps B, and both off keeps A or B. Both on leaves the always-true 1=1
	 * filter, which getSubmitBills never receives, because changeBillBookDate returns early in
	 * that case.
	 */
	private static QFilter getUnAuditFilter(Map<String, Boolean> checkMap) {
		QFilter unAuditFilter = new QFilter("1", "=", Integer.valueOf(1));
		if ((!((Boolean) checkMap.get("checkboxsave")).booleanValue())
				&& (((Boolean) checkMap.get("checkboxsubmit")).booleanValue())) {
			unAuditFilter = new QFilter("billstatus", "=", EnumBillStatus.A);
		} else if ((((Boolean) checkMap.get("checkboxsave")).booleanValue())
				&& (!((Boolean) checkMap.get("checkboxsubmit")).booleanValue())) {
			unAuditFilter = new QFilter("billstatus", "=", EnumBillStatus.B);
		} else if ((!((Boolean) checkMap.get("checkboxsave")).booleanValue())
				&& (!((Boolean) checkMap.get("checkboxsubmit")).booleanValue())) {
			List<String> billstatus = new ArrayList(2);
			billstatus.add(EnumBillStatus.A.toString());
			billstatus.add(EnumBillStatus.B.toString());
			unAuditFilter = new QFilter("billstatus", "in", billstatus);
		}
		return unAuditFilter;
	}
}
