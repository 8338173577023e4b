/*
 * Runs the finish-initialization ("init") and reverse-initialization ("uninit") operations on
 * inventory warehouse setup records, for a whole inventory org or for one warehouse.
 * batchInitExecute walks org/warehouse pairs and calls the four-argument initExecute for each.
 * Each initExecute checks the org, the operation flag and the bill and warehouse state, then calls
 * updInitStatus inside a transaction to move im_warehousesetup rows between initstatus A and B.
 * Every outcome comes back as a JSONObject holding isSuccess, an errorMessage or successMessage,
 * and the org (and warehouse) identity. Most outcomes after the flag check are also written to the
 * application log through getAppLogInfo and saveApplogInfo.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.QFBuilder;

/**
 * 初(反)始化Helper
 *
 */
public class InitExecHelper {
    /**
     * 批量(反)初始化执行
     *
     * @param orgIdWhsIdMap 库存组织、仓库Map
     * @param execId        操作标识（init:结束初始化，uninit:反初始化）
     * @return json数组
     */
    public static JSONArray batchInitExecute(Map<String, List<String>> orgIdWhsIdMap, String execId, String executeType) {
        // One JSONObject is added per warehouse id, so an org whose list is empty adds nothing; an
        // empty or null map returns an empty array.
        JSONArray jsonArray = new JSONArray();
        if (CollectionUtils.isEmpty(orgIdWhsIdMap))
            return jsonArray;

        // Keys and warehouse ids are numeric strings parsed with Long.parseLong, which throws
        // NumberFormatException on anything else. For example, {"100": ["1", "2"]} gives two
        // initExecute calls and an array of two results in list order.
        for (Map.Entry<String, List<String>> orgIdWhsId : orgIdWhsIdMap.entrySet()) {
            long orgId = Long.parseLong(orgIdWhsId.getKey());
            // 仓库ID
            List<String> whsIdList = orgIdWhsId.getValue();
            for (String whsId : whsIdList) {
                // 逐个执行
                JSONObject jsonObject = InitExecHelper.initExecute(orgId, Long.parseLong(whsId), execId, executeType);
                jsonArray.add(jsonObject);
            }
        }
        return jsonArray;
    }

    /**
     * 结束初始化的实现过程
     *
     * @param orgId  库存组织
     * @param whsId  仓库
     * @param execId 操作标识
     * @return json对象
     */
    public static JSONObject initExecute(long orgId, long whsId, String execId, String executeType) {
        // Each failing check fills this object and returns at once with isSuccess false; later
        // steps run only when every earlier check passed.
        JSONObject jsonObject = new JSONObject();
        // 1.判断是否存在库存组织
        boolean orgIsExists = QueryServiceHelper.exists("bos_org", orgId);
        if (!orgIsExists) {
            jsonObject.put("errorMessage", ResManager.loadKDString("库存组织不能为空。", "InitExecHelper_0", "scmc-im-business", new Object[0]));
            jsonObject.put("isSuccess", Boolean.FALSE);
            return jsonObject;
        }
        DynamicObject dymOrg = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        String orgName = dymOrg.getString("name");

        // 2.判断是否传参数
        if (StringUtils.isEmpty(execId)) {
            jsonObject.put("errorMessage", ResManager.loadKDString("操作标识不能为空。", "InitExecHelper_1", "scmc-im-business", new Object[0]));
            jsonObject.put("isSuccess", Boolean.FALSE);
            jsonObject.put("org", orgId);
            jsonObject.put("orgname", orgName);
            return jsonObject;
        }
        // The log record is built only after execId is known to be non-empty, because
        // getAppLogInfo calls execId.equals and would fail on null.
        AppLogInfo appLogInfo = getAppLogInfo(execId);

        // 3.判断是否传了仓库
        if (whsId == 0 && "2".equals(executeType)) {
            saveApplogInfo(appLogInfo, ResManager.loadKDString("操作失败,仓库不能为空。", "InitExecHelper_2", "scmc-im-business", new Object[0]));
            jsonObject.put("errorMessage", ResManager.loadKDString("仓库不能为空。", "InitExecHelper_3", "scmc-im-business", new Object[0]));
            jsonObject.put("isSuccess", Boolean.FALSE);
            jsonObject.put("org", orgId);
            jsonObject.put("orgname", orgName);
            return jsonObject;
        } else if (whsId > 0 && "2".equals(executeType)) {
            // 判断传的仓库是否存在于初始库存设置界面、是否已初始化、是否已反初始化
            String msg = checkWarehose(orgId, whsId, execId);
            if (StringUtils.isNotEmpty(msg)) {
                String errorMessage = String.format(ResManager.loadKDString("操作失败，%s", "InitExecHelper_4", "scmc-im-business", new Object[0]), msg);
                saveApplogInfo(appLogInfo, errorMessage);
                jsonObject.put("errorMessage", errorMessage);
                jsonObject.put("isSuccess", Boolean.FALSE);
                jsonObject.put("org", orgId);
                jsonObject.put("orgname", orgName);
                return jsonObject;
            }
        }
        // Stays empty when execId is neither "init" nor "uninit", since neither branch below
        // assigns it.
        String successMessage = "";
        // 4.判断是否存在未结束初始化的单据
        if ("init".equals(execId)) {
            // 结束初始化
            String msg = checkBillAndWarehouse(orgId, whsId);
            if (StringUtils.isNotEmpty(msg)) {
                String errorMessage = String.format(ResManager.loadKDString("操作失败，%s", "InitExecHelper_4", "scmc-im-business", new Object[0]), msg);
                saveApplogInfo(appLogInfo, errorMessage);
                jsonObject.put("errorMessage", errorMessage);
                jsonObject.put("isSuccess", Boolean.FALSE);
                jsonObject.put("org", orgId);
                jsonObject.put("orgname", orgName);
                // Warehouse fields are added only when a specific warehouse was given. A warehouse
                // record that cannot be loaded yields an empty name rather than an error.
                if (whsId > 0) {
                    DynamicObject dymWhs = BusinessDataServiceHelper.loadSingle(whsId, "bd_warehouse");
                    String whsName = (dymWhs == null) ? "" : dymWhs.getString("name");
                    jsonObject.put("warehouse", whsId);
                    jsonObject.put("warehousename", whsName);
                }
                return jsonObject;
            }
            successMessage = ResManager.loadKDString("结束初始化成功。", "InitExecHelper_6", "scmc-im-business", new Object[0]);
        } else if ("uninit".equals(execId)) {
            // 反初始化
            Long[] finishInitWarehouseIDs = WarehouseHelper.getAllFinishInitWarehouseIDs(orgId);
            if (CommonUtils.isNull(finishInitWarehouseIDs)) {
                String errorMessage = ResManager.loadKDString("当前库存组织不存在已初始化的仓库。", "InitExecHelper_7", "scmc-im-business", new Object[0]);
                saveApplogInfo(appLogInfo, String.format(ResManager.loadKDString("操作失败，%s", "InitExecHelper_4", "scmc-im-business", new Object[0]),errorMessage));
                jsonObject.put("errorMessage", errorMessage);
                jsonObject.put("isSuccess", Boolean.FALSE);
                jsonObject.put("org", orgId);
                jsonObject.put("orgname", orgName);
                return jsonObject;
            }
            successMessage = ResManager.loadKDString("反初始化成功。", "InitExecHelper_9", "scmc-im-business", new Object[0]);
        }

        // 5.判断是否存在初始化组织、仓库设置对象
        try (TXHandle h = TX.required("InitExecHelper")) {
            try {
                // 6.修改初始化状态和更新结束初始化、反初始化时间
                updInitStatus(orgId, whsId, execId);
                jsonObject.put("isSuccess", Boolean.TRUE);
                jsonObject.put("successMessage", successMessage);
                jsonObject.put("org", orgId);
                jsonObject.put("orgname", orgName);
                if (whsId > 0) {
                    DynamicObject dymWhs = BusinessDataServiceHelper.loadSingle(whsId, "bd_warehouse");
                    String whsName = (dymWhs == null) ? "" : dymWhs.getString("name");
                    jsonObject.put("warehouse", whsId);
                    jsonObject.put("warehousename", whsName);
                }
            } catch (KDBizException e) {
                h.markRollback();
                jsonObject.put("errorMessage", e.getMessage());
                jsonObject.put("isSuccess", Boolean.FALSE);
                jsonObject.put("org", orgId);
                jsonObject.put("orgname", orgName);
                return jsonObject;
            }
        }
        // The success log is written only after the transaction handle has closed without a caught
        // KDBizException, so a rolled-back run never records success.
        saveApplogInfo(appLogInfo, successMessage);
        return jsonObject;
    }

    /**
     * 修改初始化状态和更新结束初始化、反初始化时间
     *
     * @param orgID  库存组织
     * @param whsId  仓库
     * @param execId 操作标识（init:结束初始化，uninit:反初始化）
     */
    public static void updInitStatus(long orgID, long whsId, String execId) {
        // Changed setup rows are gathered here so that one save call persists them all.
        List<DynamicObject> initObjList = new ArrayList<>();
        QFilter qFilter1 = new QFilter("org.id", "=", orgID);

        QFilter qFilter2 = null;
        // 仓库不为空
        if (whsId > 0) {
            // For a single warehouse, the setup row is loaded by org and warehouse id, and its
            // current initstatus is not checked here. "init" sets status B and stamps the current
            // time; "uninit" sets status A and clears the date. If no row exists, nothing is
            // saved.
            qFilter2 = new QFilter("warehouse.id", "in", whsId);
            DynamicObject initObj = BusinessDataServiceHelper.loadSingle("im_warehousesetup",
                    "id, finishinitdate, initstatus", new QFilter[]{qFilter1, qFilter2});
            if (initObj != null && "init".equals(execId)) {
                initObj.set("initstatus", "B");
                initObj.set("finishinitdate", new Date(System.currentTimeMillis()));
                initObjList.add(initObj);
            }
            if (initObj != null && "uninit".equals(execId)) {
                initObj.set("initstatus", "A");
                initObj.set("finishinitdate", null);
                initObjList.add(initObj);
            }
        } else {
            // For the whole org, "init" loads only rows still in status A and moves them to B with
            // the current time.
            if ("init".equals(execId)) {
                // 仓库为空
                qFilter2 = new QFilter("initstatus", "=", "A");
                DynamicObject[] warehouses = BusinessDataServiceHelper.load("im_warehousesetup",
                        "id,warehouse.id,finishinitdate, initstatus", new QFilter[]{qFilter1, qFilter2});
                if (warehouses != null && warehouses.length > 0) {
                    for (DynamicObject wh : warehouses) {
                        wh.set("initstatus", "B");
                        wh.set("finishinitdate", new Date(System.currentTimeMillis()));
                        initObjList.add(wh);
                    }
                }
            } else {
                // This branch is reached for any execId other than "init". It loads rows in status
                // B, sets them back to A and clears their finish date.
                qFilter2 = new QFilter("initstatus", "=", "B");
                DynamicObject[] warehouses = BusinessDataServiceHelper.load("im_warehousesetup",
                        "id,warehouse.id,finishinitdate, initstatus", new QFilter[]{qFilter1, qFilter2});
                if (warehouses != null && warehouses.length > 0) {
                    for (DynamicObject wh : warehouses) {
                        wh.set("initstatus", "A");
                        wh.set("finishinitdate", null);
                        initObjList.add(wh);
                    }
                }
            }

        }
        if (!CollectionUtils.isEmpty(initObjList)) {
            // The entity type is read from the first collected row, which is why the save is
            // guarded by the non-empty check. All rows come from im_warehousesetup, so one type
            // fits the batch.
            SaveServiceHelper.save(((DynamicObject) initObjList.toArray()[0]).getDataEntityType(), initObjList.toArray());
        }
    }

    /**
     * 获取业务日志
     *
     * @param execId 操作标识（init:结束初始化，uninit:反初始化）
     * @return 业务日志
     */
    public static AppLogInfo getAppLogInfo(String execId) {
        // Builds a log record for business object im_init with the current user and time. Any
        // execId other than "init" is labelled as reverse initialization; a null execId throws.
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizObjID("im_init");
        appLogInfo.setBizAppID("=9Q86DR2P+Q");
        appLogInfo.setUserID(UserServiceHelper.getCurrentUserId());
        appLogInfo.setOpTime(new Date());
        if (execId.equals("init"))
            appLogInfo.setOpName(ResManager.loadKDString("结束初始化", "InitExecHelper_10", "scmc-im-business", new Object[0]));
        else
            appLogInfo.setOpName(ResManager.loadKDString("反初始化", "InitExecHelper_11", "scmc-im-business", new Object[0]));
        return appLogInfo;
    }

    /**
     * 保存业务日志
     *
     * @param appLogInfo    业务日志
     * @param opDescription 操作描述
     */
    public static void saveApplogInfo(AppLogInfo appLogInfo, String opDescription) {
        // Sets the description on the caller's record before submitting it through ILogService, so
        // reusing one record for two calls overwrites the earlier description.
        appLogInfo.setOpDescription(opDescription);
        ILogService service = ServiceFactory.getService(ILogService.class);
        service.addLog(appLogInfo);
    }

    /**
     * 判断是否存在现存量初始化设置、是否已初始化和反初始化
     *
     * @param orgId  库存组织
     * @param whsId  仓库
     * @param execId 操作标识（init:结束初始化，uninit:反初始化）
     * @return String
     */
    public static String checkWarehose(long orgId, long whsId, String execId) {
        // Returns null, which callers treat as passing, when the warehouse or org cannot be loaded
        // or execId is empty. Otherwise it returns a coded error message that names the org and
        // warehouse.
        DynamicObject dymWhs = BusinessDataServiceHelper.loadSingle(whsId, "bd_warehouse");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org == null || dymWhs == null || StringUtils.isEmpty(execId)) {
            return null;
        }
        String whsName = dymWhs.getString("name");
        String orgName = org.getString("name");
        // For "init", the warehouse must have a setup row and must not already be finished. The
        // setup-row check comes first, so a warehouse without a setup row reports that error
        // rather than its status.
        if ("init".equals(execId)) {
            // 结束初始化
            // 判断仓库是否存在现存量初始化设置
            if (!isExistInWHSetUp(dymWhs, orgId)) {
                return CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getERROR_WAREHOUSESET_NOTEXIT()
                        , new Object[]{orgName, whsName});
            }
            // 判断仓库是否已经结束初始化
            boolean isFinish = WarehouseHelper.isFinishInit(Long.valueOf(orgId),
                    Long.valueOf(dymWhs.getPkValue().toString()));
            if (isFinish) {
                return CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getERROR_WAREHOUSE_INIT(),
                        new Object[]{orgName, whsName});
            }
        } else if ("uninit".equals(execId)) {
            // 反初始化
            // 判断仓库是否未结束(反)初始化
            boolean isFinish = WarehouseHelper.isFinishInit(Long.valueOf(orgId),
                    Long.valueOf(dymWhs.getPkValue().toString()));
            // For "uninit", the check is reversed: the warehouse must already be finished, or the
            // operation is refused.
            if (!isFinish) {
                return CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getERROR_WAREHOUSE_UNINIT(),
                        new Object[]{orgName, whsName});
            }
        }
        // Any execId other than "init" or "uninit" passes without checks.
        return null;
    }

    /**
     * 判断仓库是否存在现存量初始化设置
     *
     * @param dymWhs   仓库
     * @param invOrgID 库存组织ID
     * @return 存在标志（true：存在，false:不存在）
     */
    public static boolean isExistInWHSetUp(DynamicObject dymWhs, long invOrgID) {
        // Only the presence of a setup row for this org and warehouse pair is tested; its
        // initstatus plays no part.
        QFilter filters = new QFilter("org", "=", invOrgID);
        filters.and(new QFilter("warehouse", "=", dymWhs.getPkValue()));
        return QueryServiceHelper.exists("im_warehousesetup", new QFilter[]{filters});
    }

    /**
     * 校验是否存在未完成初始化的仓库和未审核的初始化单
     *
     * @param orgID 库存组织
     * @param whsId 仓库
     * @return 校验信息
     */
    public static String checkBillAndWarehouse(long orgID, long whsId) {
        // The filter always holds the org, a warehouse scope and billstatus not equal to "C". With
        // whsId 0 the scope is every unfinished warehouse of the org. For example, if org 100
        // reports unfinished warehouses 1 and 3, the filter becomes billentry.warehouse in [1, 3].
        QFBuilder accBuilder4Check = new QFBuilder();
        accBuilder4Check.add("org", "=", orgID);
        if (whsId == 0) {
            Long[] unFinishInitWarehouseIDs = WarehouseHelper.getAllUnFinishInitWarehouseIDs(orgID);
            // An org with no unfinished warehouse is reported as an error rather than passing, so
            // a repeated org-wide "init" fails here.
            if (CommonUtils.isNull(unFinishInitWarehouseIDs)) {
                return ResManager.loadKDString("该库存组织不存在未初始化的仓库！", "InitExecHelper_12", "scmc-im-business", new Object[0]);
            }
            accBuilder4Check.add("billentry.warehouse", "in", unFinishInitWarehouseIDs);
        } else {
            // With a specific warehouse, only bills for that warehouse are checked; whether it is
            // unfinished is left to checkWarehose.
            accBuilder4Check.add("billentry.warehouse", "=", whsId);
        }
        accBuilder4Check.add("billstatus", "!=", "C");
        // 判断是否存在未审核的单据
        if (QueryServiceHelper.exists("im_initbill", accBuilder4Check.toArray())) {
            return ResManager.loadKDString("存在未审核的初始库存单。", "InitExecHelper_13", "scmc-im-business", new Object[0]);
        }
        // Null means no matching bill exists and the caller may proceed.
        return null;
    }


    /**
     * 校验是否存在未完成初始化的仓库和未审核的初始化单
     *
     * @param orgID 库存组织
     * @return 校验信息
     */
    public static String checkInitBill(long orgID) {
        // Applies the same org-wide filter as checkBillAndWarehouse with whsId 0, but reports
        // which warehouses hold unaudited bills instead of a single yes/no message.
        QFBuilder accBuilder4Check = new QFBuilder();
        accBuilder4Check.add("org", "=", orgID);
        Long[] unFinishInitWarehouseIDs = WarehouseHelper.getAllUnFinishInitWarehouseIDs(orgID);
        if (CommonUtils.isNull(unFinishInitWarehouseIDs)) {
            return ResManager.loadKDString("该库存组织不存在未初始化的仓库！", "InitExecHelper_12", "scmc-im-business", new Object[0]);
        }
        accBuilder4Check.add("billentry.warehouse", "in", unFinishInitWarehouseIDs);
        accBuilder4Check.add("billstatus", "!=", "C");
        // 判断是否存在未审核的单据
        // The set removes duplicate names, because several entries of one bill or of different
        // bills can share a warehouse.
        Set<String> wareHouseNames = new HashSet<>(64);
        // The query reads only warehouse names of matching bill entries, and try-with-resources
        // closes the DataSet even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(InitExecHelper.class.getName(), "im_initbill",
                "billentry.warehouse.name", accBuilder4Check.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                String name = next.getString("billentry.warehouse.name");
                wareHouseNames.add(name);
            }
        }
        if (wareHouseNames.isEmpty()) {
            return null;
        }
        // Names are joined with a comma after each, and the last comma is then cut. For example,
        // {"A", "B"} builds "A,B," and becomes "A,B". The order follows the HashSet and is not
        // fixed.
        StringBuilder nameBuilder = new StringBuilder();
        for (String wareHouseName : wareHouseNames) {
            nameBuilder.append(wareHouseName);
            nameBuilder.append(",");
        }
        String msg = nameBuilder.toString();
        if (msg.length() == 0) {
            return null;
        } else {
            msg = msg.substring(0, msg.lastIndexOf(","));
        }
        return String.format(ResManager.loadKDString("仓库【%s】存在未审核的初始库存单。", "InitExecHelper_14",
                "scmc-im-business", new Object[0]), msg);
    }

    /**
     * 结束初始化的实现过程
     *
     * @param orgId  库存组织
     * @param whsId  仓库
     * @param execId 操作标识
     * @return json对象
     */
    public static JSONObject initExecute(long orgId, long whsId, String execId) {
        // Follows the same flow as the four-argument overload but has no warehouse step. For
        // "init" it checks bills across the whole org through checkInitBill even when whsId is
        // given, while updInitStatus still limits the status change to that warehouse.
        JSONObject jsonObject = new JSONObject();
        // 1.判断是否存在库存组织
        boolean orgIsExists = QueryServiceHelper.exists("bos_org", orgId);
        if (!orgIsExists) {
            jsonObject.put("errorMessage", ResManager.loadKDString("库存组织不能为空。", "InitExecHelper_0", "scmc-im-business", new Object[0]));
            jsonObject.put("isSuccess", Boolean.FALSE);
            return jsonObject;
        }
        DynamicObject dymOrg = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        String orgName = dymOrg.getString("name");

        // 2.判断是否传参数
        if (StringUtils.isEmpty(execId)) {
            jsonObject.put("errorMessage", ResManager.loadKDString("操作标识不能为空。", "InitExecHelper_1", "scmc-im-business", new Object[0]));
            jsonObject.put("isSuccess", Boolean.FALSE);
            jsonObject.put("org", orgId);
            jsonObject.put("orgname", orgName);
            return jsonObject;
        }
        AppLogInfo appLogInfo = getAppLogInfo(execId);


        String successMessage = "";
        // 4.判断是否存在未结束初始化的单据
        if ("init".equals(execId)) {
            // 结束初始化
            String msg = checkInitBill(orgId);
            if (StringUtils.isNotEmpty(msg)) {
                String errorMessage = String.format(ResManager.loadKDString("操作失败，%s", "InitExecHelper_4", "scmc-im-business", new Object[0]), msg);
                saveApplogInfo(appLogInfo, errorMessage);
                jsonObject.put("errorMessage", errorMessage);
                jsonObject.put("isSuccess", Boolean.FALSE);
                jsonObject.put("org", orgId);
                jsonObject.put("orgname", orgName);
                if (whsId > 0) {
                    DynamicObject dymWhs = BusinessDataServiceHelper.loadSingle(whsId, "bd_warehouse");
                    String whsName = (dymWhs == null) ? "" : dymWhs.getString("name");
                    jsonObject.put("warehouse", whsId);
                    jsonObject.put("warehousename", whsName);
                }
                return jsonObject;
            }
            successMessage = ResManager.loadKDString("结束初始化成功。", "InitExecHelper_6", "scmc-im-business", new Object[0]);
        } else if ("uninit".equals(execId)) {
            // 反初始化
            Long[] finishInitWarehouseIDs = WarehouseHelper.getAllFinishInitWarehouseIDs(orgId);
            if (CommonUtils.isNull(finishInitWarehouseIDs)) {
                String errorMessage = ResManager.loadKDString("当前库存组织不存在已初始化的仓库。", "InitExecHelper_7", "scmc-im-business", new Object[0]);
                saveApplogInfo(appLogInfo, String.format(ResManager.loadKDString("操作失败，%s", "InitExecHelper_4", "scmc-im-business", new Object[0]),errorMessage));
                jsonObject.put("errorMessage", errorMessage);
                jsonObject.put("isSuccess", Boolean.FALSE);
                jsonObject.put("org", orgId);
                jsonObject.put("orgname", orgName);
                return jsonObject;
            }
            successMessage = ResManager.loadKDString("反初始化成功。", "InitExecHelper_9", "scmc-im-business", new Object[0]);
        }

        // 5.判断是否存在初始化组织、仓库设置对象
        try (TXHandle h = TX.required("InitExecHelper")) {
            try {
                // 6.修改初始化状态和更新结束初始化、反初始化时间
                updInitStatus(orgId, whsId, execId);
                jsonObject.put("isSuccess", Boolean.TRUE);
                jsonObject.put("successMessage", successMessage);
                jsonObject.put("org", orgId);
                jsonObject.put("orgname", orgName);
                if (whsId > 0) {
                    DynamicObject dymWhs = BusinessDataServiceHelper.loadSingle(whsId, "bd_warehouse");
                    String whsName = (dymWhs == null) ? "" : dymWhs.getString("name");
                    jsonObject.put("warehouse", whsId);
                    jsonObject.put("warehousename", whsName);
                }
            } catch (KDBizException e) {
                h.markRollback();
                jsonObject.put("errorMessage", e.getMessage());
                jsonObject.put("isSuccess", Boolean.FALSE);
                jsonObject.put("org", orgId);
                jsonObject.put("orgname", orgName);
                return jsonObject;
            }
        }
        saveApplogInfo(appLogInfo, successMessage);
        return jsonObject;
    }
}
