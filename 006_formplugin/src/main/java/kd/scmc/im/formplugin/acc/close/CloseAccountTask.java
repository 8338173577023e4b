/*
 * Runs as a scheduled background task that closes or reopens (unclose) inventory accounts for
 * selected org and warehouse rows, choosing the branch from the itemKey parameter. execute reads
 * the custom parameters and rebuilds the rows with getData, so every row index in selectRows
 * points into that rebuilt collection. It then takes distributed locks through CloseAcctHelper
 * and, inside a new transaction, runs handleClose or handleUnclose. Both handlers build a map from
 * row index to grid values such as result, failreason and the bill tags. That map goes back to the
 * front end through feedbackProgressing and feedbackCustomdata, and progress for one request
 * accumulates in the app cache under requestId. The locks are released in a finally block after
 * the transaction ends, whether it succeeded or failed.
 */
package kd.scmc.im.formplugin.acc.close;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balance.recal.BalReCalCache;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;
import kd.scmc.im.consts.CloseAccountConst;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

/**
 * 异步关账/反关账
 */
public class CloseAccountTask extends AbstractTask {
    /**
     * Shared static logger; messages carry the task id and the selected row indices so a failing
     * batch can be traced to its rows.
     */
    private static Log log = LogFactory.getLog(CloseAccountTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Parameters arrive wrapped under customParams; without them the task ends at once and
        // sends no progress or result to the front end.
        Map<String, Object> customParams = (Map<String, Object>) map.get("customParams");
        if (customParams == null) {
            return;
        }

        // 获取自定义参数
        String requestId = (String) customParams.get("requestId");
        String selectRowsStr = (String) customParams.get("selectRows");
        // The cast unboxes an Integer; totalRows is the row count of the whole request, not of
        // this batch, and it becomes the denominator of the progress percentage.
        int totalRows = (int) customParams.get("totalRows");

        String successRowsStr = (String) customParams.get("successRows");
        // The date-equal row list is read through toString before JSON parsing, unlike the two
        // lists above, which are cast straight to String.
        String dateEqualLastDateRowsStr = customParams.get("dateEqualLastDateRows").toString();
        List<Integer> rows = SerializationUtils.fromJsonString(selectRowsStr, List.class);
        List<Integer> successRows = SerializationUtils.fromJsonString(successRowsStr, List.class);
        List<Integer> dateEqualLastDateRows =
            SerializationUtils.fromJsonString(dateEqualLastDateRowsStr, List.class);
        // Converts the deserialized index list to an int array, the form that getLocks, the
        // handlers and the feedback methods take; for example [0, 3] becomes {0, 3}.
        int[] selectRows = Arrays.stream(rows.toArray(new Integer[0])).mapToInt(Integer::valueOf).toArray();
        log.info("taskid={},选中行下标={}", taskId, Arrays.toString(selectRows));

        // An absent itemKey becomes "", which does not equal "asynccloseaccountbtn", so the task
        // then takes the unclose branch.
        String itemKey = customParams.get("itemKey") == null ? "" : (String)customParams.get("itemKey");

        // A missing checkMap becomes an empty map, so the check helpers receive no switches from
        // the caller.
        Map<String, Boolean> checkMap = customParams.get("checkMap") == null ? new HashMap<String, Boolean>(4)
            : (Map<String, Boolean>)customParams.get("checkMap");

        List<Object> pks = customParams.get("pks") == null ? new ArrayList<Object>(4)
            : (List<Object>)customParams.get("pks");
        // With no warehouse-setup keys there are no rows to work on, and the task returns without
        // any feedback.
        if (pks == null || pks.isEmpty()) {
            return;
        }
        // rowIdxToDate maps a row position in getData's output to a user-chosen close date; an
        // empty map leaves every row at today's date.
        Map<Integer, Object> rowIdxToDate = customParams.get("rowIdxToDate") == null ? new HashMap<>(1)
            : (Map<Integer, Object>)customParams.get("rowIdxToDate");
        DynamicObjectCollection dataEntities = getData(pks, rowIdxToDate);
        if (dataEntities == null || dataEntities.isEmpty()) {
            return;
        }

        // Collects the values sent to the front end: returndata here, plus total and complete
        // added by feedbackProgressing.
        Map<String, Object> returnData = new HashMap<>(4);

        // 获取锁, 根据是否获取成功给出不同的结果反馈
        Map<Boolean, List<DLock>> locksMap = getLocks(dataEntities, selectRows);
        // getLocks always returns a map with exactly one key, so the first key is the
        // all-locks-acquired flag and also the key for the list of locks that were taken.
        Boolean allLocks = locksMap.keySet().toArray(new Boolean[0])[0];
        if (!allLocks) {
            // 没有全部获取锁, 直接返回失败信息给前端, 同时释放锁
            unLocks(locksMap.get(allLocks));
            // Every selected row gets the busy message, and the task still counts the rows as
            // processed for progress.
            Map<Integer, Map<String, Object>> result = getLockFailMsg(selectRows, itemKey);
            returnData.put("returndata", result);
            feedbackProgressing(totalRows, selectRows.length, returnData, requestId);
            feedbackCustomdata(returnData);
            return;
        }

        // 业务处理, 修改单据日期等
        try (TXHandle h = TX.requiresNew(String.format("scm/im/%s", itemKey))) {
            try {
                Map<Integer, Map<String, Object>> result;
                // Only the close button key selects closing; every other key, including an empty
                // one, runs unclose.
                if ("asynccloseaccountbtn".equals(itemKey)) {
                    // 关账业务处理
                    result = handleClose(dataEntities, selectRows, successRows, dateEqualLastDateRows, checkMap);
                } else {
                    // 反关账业务处理
                    result = handleUnclose(dataEntities, selectRows, checkMap);
                }
                returnData.put("returndata", result);
                // Progress and result data are sent inside the transaction, before it commits.
                feedbackProgressing(totalRows, selectRows.length, returnData, requestId);
                feedbackCustomdata(returnData);
            } catch (Exception e) {
                // Marks the transaction for rollback before rethrowing, so that closing the handle
                // undoes the record deletes, bill date changes and saves; without it the partial
                // work could be committed.
                h.markRollback();
                log.error("执行出错，操作key=" + itemKey + ",选中行=" + Arrays.toString(selectRows) + ",taskid=" + taskId
                    + ",exception={}", e);
                throw e;
            }
        } finally {
            // 释放锁: only after the transaction has committed or rolled back
            unLocks(locksMap.get(allLocks));
        }
    }

    /**
     * 获取锁失败需处理的信息
     * 
     * @param selectRows
     *            行下标
     * @return 失败下标及描述
     */
    private Map<Integer, Map<String, Object>> getLockFailMsg(int[] selectRows, String itemKey) {
        // Capacity is twice the row count so the map does not rehash while one entry per selected
        // row is added.
        Map<Integer, Map<String, Object>> failIndexToReasonMap = new HashMap<>(selectRows.length * 2);
        for (int selectRow : selectRows) {
            Map<String, Object> propKeyToReasonMap =
                failIndexToReasonMap.computeIfAbsent(selectRow, (key) -> new HashMap<>(8));
            // Each row gets the same busy message; the result is B for a failed close and D for a
            // failed unclose, matching the codes used in handleClose and getCloseDateCheckInfo.
            propKeyToReasonMap.put("failreason", ResManager.loadKDString("正在执行关账/反关账，请稍候。", "imCloseaccount_7",
                "scmc-im-formplugin", new Object[0]));
            if ("asynccloseaccountbtn".equals(itemKey)) {
                propKeyToReasonMap.put("result", EnumBillStatus.B);
            } else {
                propKeyToReasonMap.put("result", EnumBillStatus.D);
            }
        }
        return failIndexToReasonMap;
    }

    /**
     * 处理反关账处理信息
     * 
     * @param dataEntity
     *            dy
     * @param selectRows
     *            选中行
     * @param checkMap
     *            参数
     * @return info
     */
    private Map<Integer, Map<String, Object>> handleUnclose(DynamicObjectCollection dataEntity, int[] selectRows,
        Map<String, Boolean> checkMap) {
        // Row index to grid values; rows that fail the date check get D with a reason, and rows
        // that are reopened get C in getDataAfterClose.
        Map<Integer, Map<String, Object>> failIndexToReasonMap = new HashMap<>(dataEntity.size() * 2);

        // 1、检查反关账日期(基于最近一期关帐日期校验)
        List<Object> deleteIds = new ArrayList<>();
        List<Integer> successRows = new ArrayList<>();
        // successRows and deleteIds start empty and are passed to the helper; the code afterwards
        // reads them as the rows that passed the check and the close-record ids to delete.
        Map<Integer, String> execInfos =
            CloseAcctHelper.checkLastCloseDate(dataEntity, selectRows, successRows, deleteIds);
        getCloseDateCheckInfo(EnumBillStatus.D.toString(), execInfos, failIndexToReasonMap);
        // 2、删除关账记录
        if (deleteIds.isEmpty()) {
            // When nothing is deletable, only the date-check failures are returned, and no log
            // entries are written.
            return failIndexToReasonMap;
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("im_closeaccountrecord");
        // Deletes the latest close records of the passing rows from im_closeaccountrecord, which
        // is the actual reopening step.
        DeleteServiceHelper.delete(dataEntityType, deleteIds.toArray(new Object[0]));

        // Looked up after the delete, so the close dates found are the ones that remain after this
        // unclose; the map is keyed by "orgPk,warehousePk" as read in getDataAfterClose.
        Map<String, DynamicObject> lastCloseDateMap =
            CloseAcctHelper.batchGetCloseDateMap(dataEntity, successRows, true);

        // 3、记录关账日志
        List<AppLogInfo> appLogInfoList = new ArrayList<>(selectRows.length);
        // One log entry is written per selected row, whether it passed or failed, so the batch log
        // always has selectRows.length entries.
        for (int rowIndex : selectRows) {
            DynamicObject dynamicObject = dataEntity.get(rowIndex);
            Object name = dynamicObject.getDynamicObject("org").get("name");
            Object warehouseName = dynamicObject.getDynamicObject("warehouse").get("name");
            // lastclosedate was filled in getData before the delete, so the success message shows
            // the close date that was just reopened.
            Date closeDate = dynamicObject.getDate("lastclosedate");
            String description;
            if (successRows.contains(rowIndex)) {
                description = String.format(ResManager.loadKDString("库存组织【%1$s】+仓库【%2$s】反关帐成功，关帐日期%3$s",
                    "imCloseaccount_5", "scmc-im-formplugin", new Object[0]), name.toString(),
                    warehouseName.toString(), DateUtils.getDateString(closeDate));
            } else {
                description = String.format(ResManager.loadKDString("库存组织【%1$s】+仓库【%2$s】反关帐失败",
                    "imCloseaccount_6", "scmc-im-formplugin", new Object[0]), name.toString(),
                    warehouseName.toString());
            }
            appLogInfoList.add(getAppLogInfo(description));
        }
        // All entries are written in one batch call to the platform log service.
        ILogService service = ServiceFactory.getService(ILogService.class);
        service.addBatchLog(appLogInfoList);

        // 4、获取反关帐后与反关帐时间及状态
        getDataAfterClose(dataEntity, successRows, failIndexToReasonMap, lastCloseDateMap);
        return failIndexToReasonMap;
    }

    /**
     * 处理关账信息
     * 
     * @param dataEntity
     *            时间与库存组织，仓库关联的信息
     * @param selectRows
     *            选中行
     * @param successRows
     *            日期校验通过
     * @param dateEqualLastDateRows
     *            关帐日期和上次关帐日期相等的行
     * @param checkMap
     *            参数
     * @return 处理信息
     */
    public Map<Integer, Map<String, Object>> handleClose(DynamicObjectCollection dataEntity, int[] selectRows,
        List<Integer> successRows, List<Integer> dateEqualLastDateRows, Map<String, Boolean> checkMap) {
        // Collects per-row grid values: failing rows get B with reasons from getFailReason, and
        // closed rows get A from getDataAfterClose.
        Map<Integer, Map<String, Object>> failIndexToReasonMap = new HashMap<>(dataEntity.size() * 2);

        // 1、检查未审核单据
        List<DynamicObject> updateDycs = new ArrayList<>(16);
        // Each of the three checks returns a map keyed by the org and warehouse key, whose inner
        // map holds the offending bills; an empty entry means no problem for that check.
        Map<String, Map<String, String>> unAuditCheckMsgMap =
            CloseAcctHelper.checkUnAuditBill(dataEntity, successRows, checkMap);
        // 2.校验OMC单据未生成应付调整单
        Map<String, Map<String, String>> omcToAPBillCheckMsgMap =
            CloseAcctHelper.checkOmcToAPBill(dataEntity, successRows, checkMap);
        // 3.校验未结算已结算数不相等单据
        Map<String, Map<String, String>> settleBillCheckMsgMap =
            CloseAcctHelper.checkUnSettleBill(dataEntity, successRows, checkMap);

        // 获取校验不通过的行下标
        List<Integer> failRows = CloseAcctHandler.getFailRows(dataEntity, successRows, unAuditCheckMsgMap,
            omcToAPBillCheckMsgMap, settleBillCheckMsgMap);

        // 预检查通过,更新关账记录
        CloseAcctHelper.updateCloseRecord(dataEntity, successRows, updateDycs, dateEqualLastDateRows, failRows);

        // The failing rows are the selected rows minus those still in successRows; for example,
        // selected {0, 1, 2} with successRows [0, 2] leaves [1].
        List<Integer> rows = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        rows.removeAll(successRows);
        getFailReason(dataEntity, unAuditCheckMsgMap, omcToAPBillCheckMsgMap, settleBillCheckMsgMap, rows,
            failIndexToReasonMap);

        // 2、调用关账逻辑
        if (!successRows.isEmpty()) {
            // The handler is built with a null argument; only its changeBillBookDate method is
            // used here.
            CloseAcctHandler handler = new CloseAcctHandler(null);
            handler.changeBillBookDate(successRows, dataEntity, checkMap);
            // Saves the close records gathered by updateCloseRecord in the same transaction as the
            // bill date changes.
            SaveServiceHelper.save((DynamicObject[])updateDycs.toArray(new DynamicObject[0]));

            // 3、获取关帐后与关帐时间及状态
            getDataAfterClose(dataEntity, successRows, failIndexToReasonMap, null);
        }
        // 4.记录关账日志
        List<AppLogInfo> appLogInfoList = new ArrayList<>(selectRows.length);
        for (int rowIndex : selectRows) {
            DynamicObject dynamicObject = dataEntity.get(rowIndex);
            Object name = dynamicObject.getDynamicObject("org").get("name");
            Object warehouseName = dynamicObject.getDynamicObject("warehouse").get("name");
            // Uses the close date set in getData, either today or the user's date, for both the
            // success and the failure text.
            Date closeDate = dynamicObject.getDate("closedate");
            String description;
            if (successRows.contains(rowIndex)) {
                description = String.format(ResManager.loadKDString("库存组织【%1$s】+仓库【%2$s】关帐成功，关帐日期%3$s",
                    "imCloseaccount_2", "scmc-im-formplugin", new Object[0]), name.toString(),
                    warehouseName.toString(), DateUtils.getDateString(closeDate));
            } else {
                description = String.format(ResManager.loadKDString("库存组织【%1$s】+仓库【%2$s】关帐失败，关帐日期%3$s",
                    "imCloseaccount_3", "scmc-im-formplugin", new Object[0]), name.toString(),
                    warehouseName.toString(), DateUtils.getDateString(closeDate));
            }
            appLogInfoList.add(getAppLogInfo(description));
        }
        // All entries are written in one batch call, after the success and failure data have been
        // placed in the result map.
        ILogService service = ServiceFactory.getService(ILogService.class);
        service.addBatchLog(appLogInfoList);
        return failIndexToReasonMap;
    }

    /**
     * 关账/反关账后与前端数据保持一致,获取关帐后时间等数据(关帐操作部分单据可能会因各种原因关帐失败,因此获取前需要重新查询赋值)
     * 
     * @param dataEntity
     *            时间与库存组织，仓库关联的信息
     * @param successRows
     *            成功行下标
     * @param failIndexToReasonMap
     *            关帐和反关帐信息
     * @param lastCloseDateMap
     *            上次关账日期信息map
     */
    protected void getDataAfterClose(DynamicObjectCollection dataEntity, List<Integer> successRows,
        Map<Integer, Map<String, Object>> failIndexToReasonMap, Map<String, DynamicObject> lastCloseDateMap) {
        // Each successful row first has its tags and failreason cleared to null, so warning marks
        // from an earlier check do not stay on a row that is now done.
        for (Integer rowIndex : successRows) {
            Map<String, Object> propKeyToReasonMap =
                failIndexToReasonMap.computeIfAbsent(rowIndex, (key) -> new HashMap<>(8));
            propKeyToReasonMap.put("unauditbill_tag", null);
            propKeyToReasonMap.put("unomcbill_tag", null);
            propKeyToReasonMap.put("unsettlebill_tag", null);
            propKeyToReasonMap.put("failreason", null);

            // A null lastCloseDateMap means a close: the row's new close date becomes its last
            // close date, with status A.
            if (lastCloseDateMap == null) {
                // 执行关帐的时候
                propKeyToReasonMap.put("lastclosedate", dataEntity.get(rowIndex).get("closedate"));
                propKeyToReasonMap.put("result", EnumBillStatus.A);
            } else {
                // 执行反关帐的时候
                DynamicObject orgDyc = dataEntity.get(rowIndex).getDynamicObject("org");
                DynamicObject warehouseDyc = dataEntity.get(rowIndex).getDynamicObject("warehouse");
                // Same "orgPk,warehousePk" key format as in getData, so the lookup matches the
                // helper's map.
                String closeDateKey = orgDyc.getPkValue() + "," + warehouseDyc.getPkValue();
                DynamicObject record = lastCloseDateMap.get(closeDateKey);
                // When no earlier close record remains, lastclosedate is set to null, which clears
                // the grid cell.
                propKeyToReasonMap.put("lastclosedate", CommonUtils.isNull(record) ? null : record.getDate("closedate"));
                propKeyToReasonMap.put("result", EnumBillStatus.C);
                // After an unclose, the close date field is reset to today as the default for the
                // next close.
                propKeyToReasonMap.put("closedate", TimeServiceHelper.today());
            }
        }
    }

    /**
     * 获取关账日期执行检查时返回的错误信息
     * 
     * @param result
     *            结果
     * @param execInfoMap
     *            检查信息
     * @param failIndexToReasonMap
     *            失败原因
     */
    protected void getCloseDateCheckInfo(String result, Map<Integer, String> execInfoMap,
        Map<Integer, Map<String, Object>> failIndexToReasonMap) {
        // An empty check result leaves the map untouched, so rows that passed get no entry here.
        if (execInfoMap.keySet().isEmpty()) {
            return;
        }
        // Each failing row carries its own message from the helper, and the status passed in by
        // the caller, D for unclose.
        for (Map.Entry<Integer, String> item : execInfoMap.entrySet()) {
            Integer rowIndex = item.getKey();
            Map<String, Object> propKeyToReasonMap =
                failIndexToReasonMap.computeIfAbsent(rowIndex, (key) -> new HashMap<>(8));

            // 关帐日期校验未通过,清理表格上未审核单据标志等
            propKeyToReasonMap.put("unauditbill_tag", null);
            propKeyToReasonMap.put("unomcbill_tag", null);
            propKeyToReasonMap.put("unsettlebill_tag", null);
            propKeyToReasonMap.put("failreason", item.getValue());
            propKeyToReasonMap.put("result", result);
        }
    }

    /**
     * 获取失败原因
     * 
     * @param dataEntity
     *            数据
     * @param unAuditBillInfo
     *            未审核单据map
     * @param omcToAPBillInfo
     *            OMC单据
     * @param settleBillInfo
     *            结算结果
     * @param failRows
     *            校验失败下标
     * @param failIndexToReasonMap
     *            失败原因
     * @return 失败原因
     */
    protected Map<Integer, Map<String, Object>> getFailReason(DynamicObjectCollection dataEntity,
        Map<String, Map<String, String>> unAuditBillInfo, Map<String, Map<String, String>> omcToAPBillInfo,
        Map<String, Map<String, String>> settleBillInfo, List<Integer> failRows,
        Map<Integer, Map<String, Object>> failIndexToReasonMap) {
        // Rows are handled independently; an entry is created for every failing row even when it
        // is skipped later.
        for (Integer failRow : failRows) {
            Map<String, Object> propKeyToReasonMap =
                failIndexToReasonMap.computeIfAbsent(failRow, (key) -> new HashMap<>(8));
            DynamicObject org = dataEntity.get(failRow).getDynamicObject("org");
            DynamicObject warehouse = dataEntity.get(failRow).getDynamicObject("warehouse");
            // Rows whose org or warehouse is missing keep an empty entry with no result or reason,
            // since no key can be built for them.
            if (org == null || warehouse == null) {
                continue;
            }
            Long orgId = org.getLong("id");
            Long warehouseId = warehouse.getLong("id");
            // The key is built by CloseAcctHelper so it matches the keys of the three check maps;
            // a check with no entry gives an empty map.
            String orgWarehouseKey = CloseAcctHelper.getOrgWarehouseKey(orgId.toString(), warehouseId.toString());
            Map<String, String> unAuditInfos = unAuditBillInfo.getOrDefault(orgWarehouseKey, new HashMap<>());
            Map<String, String> omcApInfos = omcToAPBillInfo.getOrDefault(orgWarehouseKey, new HashMap<>());
            Map<String, String> settleInfos = settleBillInfo.getOrDefault(orgWarehouseKey, new HashMap<>());

            // Result B is set before checking the reasons, so a row that failed without any bill
            // problems still shows as failed with no reason text.
            propKeyToReasonMap.put("result", EnumBillStatus.B.toString());
            if (unAuditInfos.isEmpty() && omcApInfos.isEmpty() && settleInfos.isEmpty()) {
                continue;
            }
            // The nested branches amount to appending each non-empty category in a fixed order:
            // unaudited bills, then OMC without payable adjustment, then settlement mismatch. For
            // example, unaudited plus settlement gives the submit text followed by the settle
            // text.
            StringBuilder failReason = new StringBuilder();
            // 未审核信息
            if (!unAuditInfos.isEmpty()) {
                if (!omcApInfos.isEmpty() && !settleInfos.isEmpty()) {
                    failReason.append(CloseAccountConst.getSubmitOrSaveBill())
                        .append(CloseAccountConst.getOmcBill()).append(CloseAccountConst.getSettleBill());
                } else if (!omcApInfos.isEmpty()) {
                    failReason.append(CloseAccountConst.getSubmitOrSaveBill())
                        .append(CloseAccountConst.getOmcBill());
                } else if (!settleInfos.isEmpty()) {
                    failReason.append(CloseAccountConst.getSubmitOrSaveBill())
                        .append(CloseAccountConst.getSettleBill());
                } else {
                    failReason.append(CloseAccountConst.getSubmitOrSaveBill());
                }
            } else {
                if (!omcApInfos.isEmpty()) {
                    if (!settleInfos.isEmpty()) {
                        failReason.append(CloseAccountConst.getOmcBill())
                            .append(CloseAccountConst.getSettleBill());
                    } else {
                        failReason.append(CloseAccountConst.getOmcBill());
                    }
                } else if (!settleInfos.isEmpty()) {
                    failReason.append(CloseAccountConst.getSettleBill());
                }
            }
            // Removes the last ';' in the joined text, so a text like 'x;y;' becomes 'x;y'.
            failReason.deleteCharAt(failReason.lastIndexOf(";"));
            propKeyToReasonMap.put("failreason", failReason);
            // 存储单据信息
            propKeyToReasonMap.put("unauditbill_tag", SerializationUtils.toJsonString(unAuditInfos));
            propKeyToReasonMap.put("unomcbill_tag", SerializationUtils.toJsonString(omcApInfos));
            propKeyToReasonMap.put("unsettlebill_tag", SerializationUtils.toJsonString(settleInfos));
        }

        return failIndexToReasonMap;
    }

    /**
     * 根据原因获取失败原因获取失败原因
     *
     * @param failInfosMap
     *            失败原因及未审核的数据信息
     * @return 失败原因 billType#form
     */
    private Map<String, String> getFailBillsMapByOrgAndWarehouse(Map<String, DynamicObjectCollection> failInfosMap,
        String checkMsg, Long orgId, Long warehouseId) {
        // Maps a display message to the comma-joined bill numbers of one entity type for the given
        // org and warehouse.
        Map<String, String> failBillsMap = new HashMap<>(16);

        for (Map.Entry<String, DynamicObjectCollection> map : failInfosMap.entrySet()) {
            // 获取当前单据下失败的单据
            DynamicObjectCollection failBills = getFailBillsByOrgAndWareHouse(orgId, warehouseId, map.getValue());
            // Entity types with no bills for this org and warehouse add no entry.
            if (!failBills.isEmpty()) {
                String entityName = "";
                String tipMsg = "";
                // checkMsg chooses how the map key is read: for submit and OMC checks it is the
                // entity name, while for the settlement check it is "entity,result", split at the
                // comma.
                switch (checkMsg) {
                    case "checkboxsubmit":
                        entityName = map.getKey();
                        tipMsg = getBillStatus(failBills);
                        break;
                    case "checkomctoap":
                        entityName = map.getKey();
                        tipMsg = CloseAccountConst.getNotConvertAp();
                        break;
                    case "checksettlestatus":
                        String formMsg = map.getKey();
                        String[] splits = formMsg.split(",");
                        entityName = splits[0];
                        String resultMsg = splits[1];
                        tipMsg = getSettleMsg(resultMsg);
                        break;
                    default:
                        break;
                }
                // The tip text is formatted below with the entity's localized display name, and
                // the raw entity name after '#' stays in the key; that is the billType#form form
                // in the Javadoc.
                tipMsg = tipMsg + "#" + entityName;
                String localEntityName = EntityMetadataCache.getDataEntityType(entityName).getDisplayName()
                    .getLocaleValue();

                // A set drops duplicate bill numbers, so the joined string lists each number once
                // in no particular order.
                Set<Object> numbers = new HashSet<>(16);
                for (DynamicObject failBill : failBills) {
                    String billNo = failBill.getString("billno");
                    numbers.add(billNo);
                }
                String billNo = StringUtils.join(numbers.toArray(), ",");
                failBillsMap.put(String.format(tipMsg, localEntityName), billNo);
            }

        }
        return failBillsMap;
    }

    /**
     * 获取当前单据状态提示语
     *
     * @param dynamicCollection
     *            单据信息
     * @return 单据状态提示语
     */
    private String getBillStatus(DynamicObjectCollection dynamicCollection) {
        // Defaults to the unaudited hint; it changes only when the collected statuses include A or
        // B.
        String billHint = CloseAccountConst.getUNAUDITFORMAT();
        HashSet<String> billStatus = new HashSet<>();
        dynamicCollection.forEach(oneBill -> {
            billStatus.add((String) oneBill.get("billstatus"));
        });
        // 如果单据信息为空,提示语默认为未审核
        if (CollectionUtils.isEmpty(billStatus)) {
            return billHint;
        }
        // 根据提交的状态进行提示语修改
        if (billStatus.contains(EnumBillStatus.A.toString()) && billStatus.contains(EnumBillStatus.B.toString())) {
            billHint = CloseAccountConst.getTEMPORARYANDSUBMITFORMAT();
        } else if (billStatus.contains(EnumBillStatus.A.toString())) {
            billHint = CloseAccountConst.getTEMPORARYSTORAGEFORMAT();
        } else if (billStatus.contains(EnumBillStatus.B.toString())) {
            billHint = CloseAccountConst.getSUBMITFORMAT();
        }
        return billHint;
    }

    /**
     * 根据参数获取当前结算情况信息
     *
     * @param resultMSg
     *            结算结果
     * @return 单据状态信息
     */
    private String getSettleMsg(String resultMSg) {
        // Only "nosettle" and "settlefail" are recognised; any other value returns null.
        String settleMsg = null;
        if ("nosettle".equals(resultMSg)) {
            settleMsg = CloseAccountConst.getNotSETTLE();
        } else if ("settlefail".equals(resultMSg)) {
            settleMsg = CloseAccountConst.getSETTLEFAILED();
        }
        return settleMsg;
    }


    /**
     * 获取当前库存组织、仓库下的单据信息
     *
     * @param orgId
     *            库存组织id
     * @param warehouseId
     *            仓库id
     * @param dyc
     *            有问题的单据
     * @return 返回失败的单据
     */
    private DynamicObjectCollection getFailBillsByOrgAndWareHouse(
        Object orgId, Object warehouseId, DynamicObjectCollection dyc) {
        // Keeps the bills whose org and warehouse values equal the ids given; the comparison uses
        // equals, so the stored values must have the same type as the ids, such as Long.
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (DynamicObject item : dyc) {
            if (item.get("org").equals(orgId) && item.get("warehouse").equals(warehouseId)) {
                dynamicObjectCollection.add(item);
            }
        }
        return dynamicObjectCollection;
    }

    /**
     * 设置关账信息
     *
     * @param opDescription
     *            业务描述信息
     * @return 关账信息
     */
    private AppLogInfo getAppLogInfo(String opDescription) {
        AppLogInfo appLogInfo = new AppLogInfo();
        // 单据标识
        appLogInfo.setBizObjID("im_closeaccount");
        appLogInfo.setBizAppID("=9Q86DR2P+Q");
        // 操作用户标识
        appLogInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
        // 操作时间
        appLogInfo.setOpTime(new Date());
        // 操作名称
        appLogInfo.setOpName(ResManager.loadKDString("关账", "imCloseaccount_1", "scmc-im-formplugin", new Object[0]));
        // 描述
        appLogInfo.setOpDescription(opDescription);
        return appLogInfo;
    }


    /**
     * 构建时间与库存组织，仓库关联的信息
     * 
     * @param pks
     *            仓库设置pks
     * @return 时间与库存组织，仓库关联的信息
     */
    private DynamicObjectCollection getData(List<Object> pks, Map<Integer, Object> rowIdxToDate) {
        // Loads the warehouse setups by key; the order of the returned values sets the row indices
        // that selectRows and rowIdxToDate refer to.
        Map<Object, DynamicObject> orgWarehouseMap =
            BusinessDataServiceHelper.loadFromCache(pks.toArray(), "im_warehousesetup");
        DynamicObject[] orgWarehouses = orgWarehouseMap.values().toArray(new DynamicObject[0]);

        // No setups loaded means there is nothing to build, and execute then returns without
        // feedback.
        if (CommonUtils.isNull(orgWarehouses)) {
            return null;
        }

        // 批量查询上次关账日期
        int size = orgWarehouses.length;
        // Last close dates are fetched in groups of 128. For example, 300 setups give calls of
        // 128, 128 and the remaining 44, while fewer than 128 setups are fetched in one call.
        int MaxNum = 128;
        Map<String, DynamicObject> closeDateMap = new HashMap<>(16);
        Set<DynamicObject> orgWareHouseSet = new HashSet<>(16);
        // 大于128时,每128一组取查询上次关帐日期
        if (size >= MaxNum) {
            for (DynamicObject orgWarehouse : orgWarehouses) {
                orgWareHouseSet.add(orgWarehouse);
                // A group is flushed when it reaches 128 and then cleared, and the loop refills
                // it.
                if (orgWareHouseSet.size() == MaxNum) {
                    closeDateMap
                        .putAll(CloseAcctHelper.getCloseDateMap(orgWareHouseSet.toArray(new DynamicObject[0])));
                    orgWareHouseSet.clear();
                }
            }
            // 设置完成后,最后一组进行查询
            if (!orgWareHouseSet.isEmpty()) {
                closeDateMap
                    .putAll(CloseAcctHelper.getCloseDateMap(orgWareHouseSet.toArray(new DynamicObject[0])));
            }
        } else {
            closeDateMap.putAll(CloseAcctHelper.getCloseDateMap(orgWarehouses));
        }

        // A new close-account object supplies an empty billentry collection whose rows have the
        // grid's fields.
        DynamicObject closeAccountDy = BusinessDataServiceHelper.newDynamicObject("im_closeaccount");
        DynamicObjectCollection dataEntities = closeAccountDy.getDynamicObjectCollection("billentry");
        for (int i = 0; i < orgWarehouses.length; i++) {
            DynamicObject orgDyc = orgWarehouses[i].getDynamicObject("org");
            DynamicObject warehouseDyc = orgWarehouses[i].getDynamicObject("warehouse");

            // 获取上次关账日期
            DynamicObject row = dataEntities.addNew();
            row.set("org", orgDyc);
            row.set("warehouse", warehouseDyc);
            // The last close date is looked up only when both org and warehouse are present,
            // because the key needs both primary keys.
            if (orgDyc != null && warehouseDyc != null) {
                String closeDateKey = orgDyc.getPkValue() + "," + warehouseDyc.getPkValue();
                DynamicObject record = closeDateMap.get(closeDateKey);
                row.set("lastclosedate", CommonUtils.isNull(record) ? null : record.getDate("closedate"));
            }
            // 设置默认关账日期初值
            row.set("closedate", TimeServiceHelper.today());
            if (rowIdxToDate.get(i) != null) {
                // The incoming date must match "yyyy-MM-dd HH:mm:ss"; a new formatter is made for
                // each row because SimpleDateFormat is not thread-safe.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    row.set("closedate", sdf.parse(rowIdxToDate.get(i).toString()));
                } catch (ParseException e) {
                    // The log shows the row number counting from 1, and a KDBizException stops the
                    // whole task, since this runs before any lock or transaction.
                    log.error("日期解析出错，行下标={},errmsg={}", (i + 1), e.getMessage());
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        return dataEntities;
    }

    /**
     * 执行结果反馈给前端
     * 
     * @param total
     *            成功和失败的总和
     * @param complete
     *            本次处理的行数
     * @param returnData
     *            信息
     * @param requestId
     *            请求id
     */
    public void feedbackProgressing(int total, int complete, Map<String, Object> returnData, String requestId) {
        // 向前端反馈的信息(必须用String)
        returnData.put("total", String.valueOf(total));
        // complete is the row count of this batch only; the shared cache below turns it into a
        // total across all batches of the request.
        returnData.put("complete", String.valueOf(complete));

        // The lock name joins the account id and the request id, so batches of one request update
        // the shared count one at a time.
        String threadRequestId = RequestContext.get().getAccountId() + requestId;
        try ( DLock lock = DLock.create(threadRequestId).fastMode();) {
            // When the lock is busy, this batch skips the progress update entirely and no
            // returnData is written to the task record.
            if (lock.tryLock()) {
                try {
                    IAppCache imAppCache = BalReCalCache.getImAppCache();
                    // Adds the count already recorded by earlier batches; for example, 200 done
                    // before plus 100 now stores 300.
                    Object completedCount = imAppCache.get(requestId, String.class);
                    if (completedCount != null) {
                        complete += Integer.parseInt(completedCount.toString());
                    }
                    imAppCache.put(requestId, complete);

                    // 进度都以百分数表示
                    int progress = 0;
                    if (total != 0) {
                        // Integer percentage; for example, 300 of 500 gives 60, and a total of 0
                        // gives 0.
                        progress = complete * 100 / total;
                    }
                    // Capped at 99, so this method never reports 100 percent.
                    if (progress >= 100) {
                        progress = 99;
                    } else if (progress < 0) {
                        progress = 0;
                    }
                    String desc = String.format(
                        ResManager.loadKDString("已处理 %1$s/%2$s 条", "ClosingAccountPlugin_3",
                            "scmc-im-formplugin", new Object[0]),
                        complete, total);
                    // Writes the percentage, the processed text and the result data to this task's
                    // record for the front end to read.
                    ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(this.taskId,
                        progress, desc, returnData);
                } finally {
                    // 释放锁
                    lock.unlock();
                }
            }
        }
    }

    /**
     * 获取锁, 成功与否
     * 
     * @param dataEntity
     *            关账数据源
     * @return 获取所有锁成功与否
     */
    private Map<Boolean, List<DLock>> getLocks(DynamicObjectCollection dataEntity, int[] selectRows) {
        // The map has one entry whose key is the helper's allow flag and whose value is every lock
        // the helper added to the list.
        Map<Boolean, List<DLock>> result = new HashMap<>();
        List<DLock> locks = new ArrayList<>();
        // The helper receives an empty list and adds to it the locks it takes, so the caller can
        // release them later.
        Map<Boolean, String> allowOp = CloseAcctHelper.isAllowOp(dataEntity, selectRows, locks);
        // The first key is used as the flag; the helper's message value is not read here.
        Boolean allow = allowOp.keySet().toArray(new Boolean[0])[0];
        result.put(allow, locks);
        return result;
    }

    /**
     * 释放锁
     * 
     * @param locks
     *            锁集合
     */
    protected void unLocks(List<DLock> locks) {
        // Each lock in the list is unlocked in order; an empty list does nothing.
        for (DLock item : locks) {
            item.unlock();
        }
    }

}
