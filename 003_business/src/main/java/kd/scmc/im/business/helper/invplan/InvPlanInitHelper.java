/*
 * Seeds an organization's planning setup: it records which initialization items the organization
 * has, then fills resources, calculation schemes or business plans, and exception groups and
 * definitions from packaged SQL scripts and serialized templates. initMrpData is the entry point
 * for chosen items; it dispatches to initData or initException and then marks those rows done.
 * initData picks scripts from InvPlanConst.SQL and hands each to insertData, which takes a private
 * path (clone a template object per organization) or a shared path (run SQL). Both paths first
 * insert the records the entity depends on, and every insert clears that organization's base-data
 * cache afterwards.
 */
package kd.scmc.im.business.helper.invplan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.SAXReaderUtil;
import kd.scmc.im.consts.InvPlanConst;
import kd.scmc.im.enums.InitContextEnum;

import org.dom4j.Document;

/**
 * @desc 执行初始化的工具类：初始化配置、计算方案、业务计划、异常信息
 */
public class InvPlanInitHelper {

    /**
     * Only the resource readers use this logger; they log read or parse failures and carry on with
     * null or empty results.
     */
    private static final Log log = LogFactory.getLog(InvPlanInitHelper.class);
    private final static String CREATEORG = "createorg"; // 创建组织
    private final static String ISREDLIGHT = "isredlight"; // 是否红灯
    private final static String ISYELLOWLIGHT = "isyellowlight"; // 是否黄灯
    private final static String ISGREENLIGHT = "isgreenlight"; // 是否绿灯
    private final static String ISSHOW = "isshow"; // 是否在看板上显示该异常
    private final static String PRIORITY = "priority"; // 优先级
    private final static String MRP_EXCEPTIONGROUP = "mrp_exceptiongroup"; // 异常分类
    private final static String MRP_DEFINITIONEXCEPTION = "mrp_definitionexception"; // 异常定义
    private final static String NUMBER = "number"; // 编码
    private final static String STATUS = "status"; // 状态
    private final static String NAME = "name"; // 名称
    private final static String ENABLE = "enable"; // 启用状态
    private final static String INIT_STATUS = "initstatus"; // 初始化状态
    private final static String CREATOR = "creator"; // 创建人
    private final static String CREATETIME = "createtime"; // 创建时间
    private final static String CTRLSTRATEGY = "ctrlstrategy"; // 数据控制策略
    private final static String ISVISIBLE = "isvisible"; // 是否显示
    private final static String GROUP = "group"; // 分类

    /**
     * @notice 初始化组织的初始化项
     * @param orgId
     *            业务单元id
     */
    public static void initConfigData(long orgId) {
        // Only item types that have no row yet for this organization get a row, so calling this
        // again adds nothing already present.
        QFilter qFilter = new QFilter("org", "=", orgId);
        List<DynamicObject> list = new ArrayList<>(8);
        // Starts from every InitContextEnum constant and removes each type already stored; the
        // rest are created. For example, if two constants already have rows for the organization,
        // rows are built only for the others.
        List<InitContextEnum> values = new ArrayList<>(Arrays.asList(InitContextEnum.values()));
        DataSet initItems = QueryServiceHelper.queryDataSet(InvPlanInitHelper.class.getName(), "im_invplaninit",
                "inittype", new QFilter[] {qFilter}, null);
        while (initItems.hasNext()) {
            Row row = initItems.next();
            InitContextEnum initEnum = InitContextEnum.fromName(row.getString("inittype"));
            // A stored inittype that fromName cannot map is ignored and removes nothing.
            if (initEnum != null) {
                values.remove(initEnum);
            }
        }
        for (InitContextEnum initContextEnum : values) {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("im_invplaninit");
            data.set("org", orgId);
            data.set(CREATETIME, new Date());
            data.set(CREATOR, RequestContext.get().getCurrUserId());
            // New rows start with status "0"; initMrpData later sets "1".
            data.set(INIT_STATUS, "0");
            data.set("inittype", initContextEnum.getName());
            data.set("inittext", initContextEnum.getValue());
            list.add(data);
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    /**
     * @notice 按初始化行重新初始化资源、计算方案或业务计划、异常信息，并将初始化行标记为已初始化。
     * @param useOrgId
     *            管理组织id
     * @param ids
     *            初始化行ID
     * @param calcId
     *            计算方案id
     */
    public static void initMrpData(long useOrgId, List<Long> ids, long calcId) {
        // An empty id list does nothing, including no status update.
        if (!ids.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", ids);
            List<InitContextEnum> initEnums = new ArrayList<>(ids.size());
            DataSet dataSet = QueryServiceHelper.queryDataSet(InvPlanInitHelper.class.getName(), "im_invplaninit",
                    "id,inittype", new QFilter[] {qFilter}, null);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Rows whose inittype maps to no enum constant are skipped here, but their ids are
                // still marked initialized by the batch update below.
                InitContextEnum initEnum = InitContextEnum.fromName(row.getString("inittype"));
                if (initEnum != null) {
                    initEnums.add(initEnum);
                }
            }
            // Work runs in the order the query returns the rows; constants with no case in this
            // switch are passed over silently.
            for (InitContextEnum initEnum : initEnums) {
                switch (initEnum) {
                    case ResModule:
                        initData(useOrgId, "mrp_resourceregister_cf", true);
                        break;
                    case AlgoModule:
                        // A positive calcId reloads only business plans; otherwise calculation
                        // schemes are reloaded, and for the private strategy that also rebuilds
                        // the default business plan.
                        if (calcId > 0) {
                            initData(useOrgId, "mrp_businessplan", true);
                        } else {
                            initData(useOrgId, "mrp_calplanconfig", true);
                        }
                        break;
                    case ExceptionMsg:
                        initException(useOrgId);
                        break;
                }
            }
            long userId = RequestContext.get().getCurrUserId();
            Timestamp timestamp = new Timestamp(new Date().getTime());
            // The status is written with plain SQL against t_im_invplaninit on the "scm" route,
            // one parameter set per id, rather than through the entity save service.
            String updateSql = "update t_im_invplaninit set finitstatus = '1',fmodifierid = ?, fmodifytime = ? where fid = ?";
            List<Object[]> params = new ArrayList<>(ids.size());
            // Every id passed in is marked, whether or not its row existed or produced any work.
            for (Long id : ids) {
                Object[] p = {userId, timestamp, id};
                params.add(p);
            }
            DB.executeBatch(new DBRoute("scm"), updateSql, params);
        }
    }

    /**
     * @notice 初始化基础资料
     * @param orgId
     *            管理组织ID
     * @param entity
     *            实体标识
     * @param isReload
     *            是否重新初始化
     */
    public static void initData(long orgId, String entity, boolean isReload) {
        // A blank entity key or an entity with no entry in InvPlanConst.SQL makes this a no-op.
        if (StringUtils.isBlank(entity)) {
            return;
        }
        // The map's keys are record numbers and its values are the SQL scripts that create those
        // records.
        Map<String, String> initSql = InvPlanConst.SQL.get(entity); // 初始化基础资料或者业务数据的sql
        if (initSql == null) {
            return;
        }
        String defaultCtrlStrategy = getDefaultCtrlStrategy(entity); // 获取数据控制策略
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        // The positional parameter array is built once and reused for every script of this entity.
        Object[] value = getInsertValue(entity, defaultCtrlStrategy, orgId);
        Map<String, String> exeSqls = new HashMap<>(initSql.size());
        // Strategy "7" selects the private path, where records are found by number plus creating
        // organization instead of by fixed id.
        boolean isPrivate = StringUtils.equals(defaultCtrlStrategy, "7");
        Map<String, Long> oldPrivateDataId = null;
        // On reload every script runs again; on first initialization only numbers not yet present
        // are run.
        if (isReload) {
            // 重新初始化
            if (isPrivate) {
                // 查询当前业务单元下已有的私有计算方案、私有业务计划数据，key：编码，value：单据ID
                oldPrivateDataId = getPrivateOldData(entity, initSql.keySet(), orgId);
            }
            exeSqls.putAll(initSql);
        } else {
            // 初始化
            for (Map.Entry<String, String> entry : initSql.entrySet()) {
                QFilter qFilter = new QFilter("number", "=", entry.getKey());
                if (isPrivate) {
                    // For private data the existence check is narrowed to records this
                    // organization created, so another organization's copy does not block
                    // insertion.
                    qFilter.and(new QFilter(CREATEORG, "=", orgId));
                }
                // 跳过已经存在的数据
                if (!QueryServiceHelper.exists(entity, new QFilter[] {qFilter})) {
                    exeSqls.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Fixed template ids come from InvPlanConst.DATA_IDS; a number with no id gets 0L.
        Map<String, Long> idMap = InvPlanConst.DATA_IDS.getOrDefault(entity, new HashMap<>(0));
        for (Map.Entry<String, String> entry : exeSqls.entrySet()) {
            Long id = idMap.getOrDefault(entry.getKey(), 0L);
            // oldId stays null when not reloading private data, which makes the private path
            // generate a fresh id.
            Long oldId = oldPrivateDataId != null ? oldPrivateDataId.get(entry.getKey()) : null;
            insertData(isPrivate, isReload, entity, id, entry.getKey(), entry.getValue(), org, user, value, oldId);
        }
    }

    /**
     * 清理业务单元缓存
     *
     * @param entity
     *            实体标识
     * @param useorgId
     *            管理组织id
     */
    private static void clearCache(String entity, Long useorgId) {
        // Clears the base-data filter cache for this entity and organization, then refreshes the
        // entity's use range for that single organization so the new records become visible to it.
        BaseDataService baseDataService = new BaseDataService();
        baseDataService.clearBaseDataFilterCache(entity, useorgId);
        List<Long> orgIdList = new ArrayList<>(8);
        orgIdList.add(useorgId);
        BaseDataServiceHelper.refreshBaseDataUseRange(entity, orgIdList);
    }

    /**
     * @param entity
     *            实体标识
     * @param nums
     *            编码列表
     * @param orgId
     *            业务单元
     * @return key ： 编码，value ： id
     */
    private static Map<String, Long> getPrivateOldData(String entity, Set<String> nums, Long orgId) {
        // Builds a map from number to id of records of the entity with those numbers that were
        // created by orgId; it is empty when none match, and if one number occurs twice the last
        // row read wins.
        Map<String, Long> oldPrivateDataId = new HashMap<>(nums.size());
        QFilter qFilter = new QFilter("number", "in", nums);
        qFilter.and(new QFilter(CREATEORG, "=", orgId)); // 过滤私有数据
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvPlanInitHelper.class.getName(), entity, "number,id",
                new QFilter[] {qFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                oldPrivateDataId.put(row.getString("number"), row.getLong("id"));
            }
        }
        return oldPrivateDataId;
    }

    /**
     * Routes one record to the private or shared insert and then clears the cache for the
     * organization, using 0 when org is null.
     */
    private static Long insertData(boolean isPrivate, boolean isReload, String entity, Long id, String num, String sql,
        DynamicObject org, DynamicObject user, Object[] value, Long oldId) {
        Long result;
        // The private path is taken only when the template record with the fixed id exists;
        // otherwise, even for strategy "7", the shared SQL script runs.
        if (isPrivate && QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("id", "=", id)})) {
            result = insertPrivateData(entity, id, num, org, user, oldId, isReload);
        } else {
            result = insertSharedData(entity, sql, id, org, value, user, isReload);
        }
        Long orgId = org == null ? 0L : org.getLong("id");
        clearCache(entity, orgId);
        return result;
    }

    /**
     * Inserts a record by running its SQL script after inserting the records it depends on.
     * Without reload, an existing fixed id returns at once, skipping both the dependents and the
     * script.
     */
    private static Long insertSharedData(String entity, String sql, Long id, DynamicObject org, Object[] value,
        DynamicObject user, boolean isReload) {
        if (!isReload && QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("id", "=", id)})) {
            return id;
        }
        switch (entity) {
            // Dependents run before the entity's own script: a calculation scheme first gets the
            // business plans with strategy "7".
            case "mrp_calplanconfig":
                loopInsertValue("mrp_businessplan", "7", org, user, isReload);
                break;
            // No break here, so a business plan inserts the algorithm registrations and then also
            // falls into the bill field transfer inserts of the next case.
            case "mrp_businessplan":
                loopInsertValue("mrp_algoregister", "5", org, user, isReload);
            case "mrp_resourceregister_cf":
                loopInsertValue("mrp_billfieldtransfer", "5", org, user, isReload);
                break;
            default:
                break;
        }
        // The database route comes from the entity's metadata, so scripts run on the entity's own
        // database.
        executeSql(new DBRoute(getDbKey(entity)), sql, value);
        return id;
    }

    private static void executeSql(DBRoute dbRoute, String sql, Object[] value) {
        // Splits a script into statements on ";" followed by a newline. For "insert ... (?,
        // ?);\nupdate ..." the first statement runs with the full parameter array and the second
        // without parameters.
        String[] sqls = sql.split(";\n");
        for (String s : sqls) {
            // Every statement that holds a "?" gets the same whole array, so each parameterized
            // statement must use the placeholders in the order getInsertValue builds them.
            if (s.contains("?")) {
                DB.execute(dbRoute, s, value);
            } else {
                DB.execute(dbRoute, s);
            }
        }
    }

    /**
     * @param entity
     *            实体标识
     * @param ctrl
     *            控制策略
     * @param org
     *            业务单元
     * @param user
     *            当前用户
     * @param isReload
     *            是否重新初始化
     */
    private static void loopInsertValue(String entity, String ctrl, DynamicObject org, DynamicObject user,
        boolean isReload) {
        // Entities missing from InvPlanConst.SQL or DATA_IDS yield empty maps, so nothing is
        // inserted.
        Map<String, String> bizSqls = InvPlanConst.SQL.getOrDefault(entity, new HashMap<>(0));
        Map<String, Long> bizIds = InvPlanConst.DATA_IDS.getOrDefault(entity, new HashMap<>(0));
        // Unlike initData, the strategy comes from the caller instead of getDefaultCtrlStrategy,
        // so callers can force "5" or "7".
        Long orgId = org == null ? 0L : org.getLong("id");
        Object[] value = getInsertValue(entity, ctrl, orgId);
        boolean isPrivate = StringUtils.equals("7", ctrl);
        Map<String, Long> oldPrivateDataId = null;
        // A non-private strategy uses an empty map, so each oldId passed below is null.
        if (isPrivate) {
            oldPrivateDataId = getPrivateOldData(entity, bizSqls.keySet(), orgId);
        } else {
            oldPrivateDataId = new HashMap<>(0);
        }
        // Each number is routed through insertData, so the records it inserts may themselves
        // insert dependents and clear the cache once per record.
        for (Map.Entry<String, String> entry : bizSqls.entrySet()) {
            insertData(isPrivate, isReload, entity, bizIds.get(entry.getKey()), entry.getKey(), entry.getValue(), org,
                user, value, oldPrivateDataId.get(entry.getKey()));
        }
    }

    /**
     * 初始化私有计划方案
     *
     * @param entity
     *            实体标识
     * @param id
     *            单据ID
     * @param num
     *            编码
     * @param org
     *            业务单元
     * @param user
     *            当前用户
     * @param oldId
     *            原数据ID
     * @param isReload
     *            是否重新初始化
     */
    private static Long insertPrivateData(String entity, Long id, String num, DynamicObject org, DynamicObject user,
        Long oldId, boolean isReload) {
        // Returns 0 without writing anything when the template id is missing or not positive, or
        // when the entity is neither calculation scheme nor business plan.
        Long newId = 0L;
        if (id == null || id <= 0) {
            return newId;
        }
        Long orgId = org == null ? 0L : org.getLong("id");
        Long userId = user == null ? 0L : user.getLong("id");
        String base64 = "";
        // The serialized template is read from the packaged "/initCache-data" resource under a key
        // chosen per entity.
        switch (entity) {
            case "mrp_calplanconfig":
                base64 = getInitDataCache("calcPlanBase64Cache");
                break;
            case "mrp_businessplan":
                base64 = getInitDataCache("bizBase64Cache");
                break;
            default:
                return newId;
        }
        ORM orm = ORM.create();
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(entity);
        // Deserializes the template into objects of the entity type, then clones the first one so
        // new values can be set without touching the deserialized object.
        Object[] deserialize = DynamicObjectSerializeUtil.deserialize(base64, dt);
        DynamicObject newData = (DynamicObject)OrmUtils.clone(deserialize[0], dt, true, true);
        boolean isSave = false;
        // An existing private record of this organization keeps its id; otherwise a new id is
        // generated and isSave forces a save even when not reloading.
        if (oldId != null && oldId > 0) {
            newId = oldId;
        } else {
            newId = orm.genLongId(dt);
            isSave = true;
        }
        // 若是私有计算方案，就将业务计划中的唯一一条数据，也需要重置成私有的
        if (StringUtils.equalsIgnoreCase(entity, "mrp_calplanconfig")) {
            // 获取默认业务计划，并且获取当前业务单元下存在的业务计划的id、编码
            Map<String, Long> bizIds = InvPlanConst.DATA_IDS.getOrDefault("mrp_businessplan", new HashMap<>(0));
            Map<String, String> bizSqls = InvPlanConst.SQL.getOrDefault("mrp_businessplan", new HashMap<>(0));
            Object[] value = getInsertValue("mrp_businessplan", "7", orgId);
            // The calculation scheme's private business plan always uses this one number; its id,
            // script and existing private copy are looked up by it.
            String bizNum = "IM-YWFA-Orignal";
            // 默认业务计划数据
            Set<String> bizNums = new HashSet<>(1);
            bizNums.add(bizNum);
            Map<String, Long> oldPrivateDataId = getPrivateOldData("mrp_businessplan", bizNums, orgId);
            // 插入私有业务计划
            Long bizId = insertData(true, isReload, "mrp_businessplan", bizIds.get(bizNum), bizNum, bizSqls.get(bizNum),
                org, user, value, oldPrivateDataId.get(bizNum));
            // 重置计算方案的业务计划
            DynamicObjectCollection entryentity = newData.getDynamicObjectCollection("entryentity");
            // Only the first entry row is relinked; if the template has no entry rows the scheme
            // is saved with no business plan link.
            if (entryentity.size() > 0) {
                DynamicObject entry = entryentity.get(0);
                entry.set("bizplan", BusinessDataServiceHelper.loadSingle(bizId, "mrp_businessplan"));
                entry.set("bizplan_id", bizId);
            }
        } else if (StringUtils.equalsIgnoreCase(entity, "mrp_businessplan")) {
            // 初始化算法注册数据
            loopInsertValue("mrp_algoregister", "5", org, user, isReload);
        }

        Date nowTime = new Date(); // 当前时间
        // Master id and id are both the reused or new id, so the record points to itself as its
        // own master.
        newData.set("masterid", newId); // 主数据id
        newData.set("id", newId);

        // 业务单元
        newData.set("createorg_id", orgId);
        newData.set("org_id", orgId);
        newData.set("org", org);
        newData.set(CREATEORG, org);

        // The saved copy is always stored with strategy "7" and owned by this organization and
        // user, whatever the template held.
        newData.set(CTRLSTRATEGY, "7");
        newData.set("creator_id", userId);
        newData.set("modifier_id", userId);
        newData.set(CREATOR, user);
        newData.set("modifier", user);
        newData.set(CREATETIME, nowTime);
        newData.set("modifytime", nowTime);
        newData.set("fieldtype", "1");
        // Without reload, an existing private record is not rewritten and its id is returned as
        // is. Otherwise any record with that id is deleted first, so the save acts as a replace.
        if (isReload || isSave) {
            DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "=", newId)});
            Object[] objs = SaveServiceHelper.save(new DynamicObject[] {newData});
            // The id is read back from the save result; if that result holds no DynamicObject, the
            // id set above is kept.
            if (objs.length > 0 && objs[0] instanceof DynamicObject) {
                newId = ((DynamicObject)objs[0]).getLong("id");
            }
        }
        return newId;
    }

    /**
     * Calculation schemes and business plans default to strategy "7" and so to the private path;
     * every other entity gets "5".
     */
    private static String getDefaultCtrlStrategy(String entity) {
        String defaultCtrlStrategy;
        switch (entity) {
            case "mrp_calplanconfig":
            case "mrp_businessplan":
                defaultCtrlStrategy = "7";
                break;
            default:
                defaultCtrlStrategy = "5";
                break;
        }
        return defaultCtrlStrategy;
    }

    private static String getDbKey(String entity) {
        // Reads the database route key from the entity's runtime metadata; executeSql runs the
        // entity's scripts on that route.
        return ORM.create().getDataEntityType(entity).getDBRouteKey();
    }

    /**
     * @param entityKey
     *            实体标识
     * @param defaultctrlstrategy
     *            控制策略
     * @param orgId
     *            业务单元id
     * @return 初始化sql的参数值
     */
    private static Object[] getInsertValue(String entityKey, String defaultctrlstrategy, Long orgId) {
        Date nowTime = new Date(); // 当前时间
        // Uses getUserId converted to Long, while other methods use getCurrUserId for the same
        // kind of field.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Object[] value;
        // Each array is positional and must match the order of "?" placeholders in that entity's
        // scripts. For example a calculation scheme binds time, organization twice and user;
        // entities not listed get an empty array.
        switch (entityKey) {
            case "mrp_algoregister":
                value = new Object[] {orgId, orgId, defaultctrlstrategy, nowTime, userId, nowTime, userId};
                break;
            case "mrp_resourceregister_cf":
            case "mrp_billfieldtransfer":
                value = new Object[] {orgId, orgId, nowTime, userId};
                break;
            case "mrp_calplanconfig":
                value = new Object[] {nowTime, orgId, orgId, userId};
                break;
            case "mrp_businessplan":
                // Business plan parameters embed a cached cell string and the whole business plan
                // XML document; both resources are read again on each call.
                value = new Object[] {getInitDataCache("bizCellStr"), orgId, orgId, defaultctrlstrategy, nowTime,
                    userId, nowTime, xmlToString(), userId};
                break;
            default:
                value = new Object[0];
        }
        return value;
    }

    private static String getInitDataCache(String key) {
        // The resource is read as alternating lines, a key followed by its value, and is read
        // afresh on every call.
        InputStream in = InvPlanInitHelper.class.getResourceAsStream("/initCache-data");
        List<String> strs = new ArrayList<>(6);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                strs.add(line);
            }
        } catch (IOException e) {
            // A read error is logged and the lines read so far are still searched.
            log.error(e);
        }
        // Stops one line short of the end so a key always has a following value. For lines [a, x,
        // b, y], key "b" returns "y", while key "y" is never matched; no match gives null.
        for (int i = 0; i < strs.size() - 1; i++) {
            if (StringUtils.equals(key, strs.get(i))) {
                return strs.get(i + 1);
            }
        }
        return null;
    }

    private static Document load() {
        Document document = null;
        // The stream from getResourceAsStream is closed by try-with-resources; any parse or I/O
        // failure is logged and null is returned.
        try (InputStream in = InvPlanInitHelper.class.getResourceAsStream("/bizPlanXml.xml")) {
            document = SAXReaderUtil.getSAXReader().read(in);
        } catch (Exception e) {
            log.error(e);
        }
        return document;
    }

    /**
     * A missing or unreadable XML resource becomes an empty string rather than null, so the
     * business plan script still receives a value.
     */
    private static String xmlToString() {
        Document document = load();
        String result = "";
        if (document != null) {
            result = document.asXML();
        }
        return result;
    }

    /**
     * @notice 异常信息初始化
     * @param createOrgId
     *            业务单元id
     */
    public static void initException(Object createOrgId) {
        // 删除所有的异常分类
        DeleteServiceHelper.delete(MRP_EXCEPTIONGROUP, new QFilter[] {new QFilter("createorg.id", "=", createOrgId)});
        // 删除所有的异常定义
        DeleteServiceHelper.delete(MRP_DEFINITIONEXCEPTION,
            new QFilter[] {new QFilter("createorg.id", "=", createOrgId)});
        // 初始化异常分类及其对应关系
        List<String> groupList = new ArrayList<>();
        groupList.add(ResManager.loadKDString("过去日期开始", "InvPlanInitHelper_1", "scmc-im-business", new Object[0]));
        groupList.add(ResManager.loadKDString("过去日期结束", "InvPlanInitHelper_2", "scmc-im-business", new Object[0]));
        groupList.add(ResManager.loadKDString("BOM例外", "InvPlanInitHelper_3", "scmc-im-business", new Object[0]));
        groupList.add(ResManager.loadKDString("库存例外", "InvPlanInitHelper_4", "scmc-im-business", new Object[0]));
        groupList.add(ResManager.loadKDString("物料替代", "InvPlanInitHelper_5", "scmc-im-business", new Object[0]));
        groupList.add(ResManager.loadKDString("排程例外", "InvPlanInitHelper_6", "scmc-im-business", new Object[0]));
        groupList.add(ResManager.loadKDString("新创建计划", "InvPlanInitHelper_7", "scmc-im-business", new Object[0]));
        groupList.add(ResManager.loadKDString("数据例外", "InvPlanInitHelper_8", "scmc-im-business", new Object[0]));
        // Group numbers are the list position plus one, so the eight groups get numbers 1 to 8 in
        // the order added above.
        DynamicObject[] groupEntities = new DynamicObject[groupList.size()];
        for (int i = 0; i < groupList.size(); i++) {
            DynamicObject groupObj = BusinessDataServiceHelper.newDynamicObject(MRP_EXCEPTIONGROUP);
            groupObj.set(NUMBER, i + 1);
            groupObj.set(NAME, groupList.get(i));
            groupObj.set(STATUS, "C");
            groupObj.set(ENABLE, "1");
            groupObj.set(CREATOR, RequestContext.get().getUserId());
            groupObj.set(CREATETIME, new Date());
            groupObj.set(CREATEORG, createOrgId);
            groupObj.set(CTRLSTRATEGY, "7");
            groupEntities[i] = groupObj;
        }
        // Groups are saved before the definitions are built, so each definition references a group
        // that is already saved.
        SaveServiceHelper.save(groupEntities);
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        // The filter cache key is the entity name followed by the organization id; for
        // organization 100 it is "mrp_exceptiongroup100".
        String key = MRP_EXCEPTIONGROUP + createOrgId;
        BaseDataCtrlCacheMrg.clearCache(type, key);
        // The array size must stay equal to the number of cases in the switch below; an index with
        // no case would be saved with no group, number or name.
        DynamicObject[] exceptionEntities = new DynamicObject[35];
        for (int i = 0; i < exceptionEntities.length; i++) {
            DynamicObject exceptionObj = BusinessDataServiceHelper.newDynamicObject(MRP_DEFINITIONEXCEPTION);
            exceptionObj.set(CREATEORG, createOrgId);
            exceptionObj.set(ISVISIBLE, "1");
            exceptionObj.set(STATUS, "C");
            exceptionObj.set(CREATOR, UserServiceHelper.getCurrentUserId());
            exceptionObj.set(ENABLE, "1");
            exceptionObj.set(CREATETIME, new Date());
            exceptionObj.set(CTRLSTRATEGY, "7");
            // 设置各异常定义的属性
            switch (i) {
                case 0:
                    setExceptionObj(exceptionObj, groupEntities[0], "10",
                        ResManager.loadKDString("新增计划开始日期在过去", "InvPlanInitHelper_9", "scmc-im-business", new Object[0]),
                        "1", "0", "0", "1", 1);
                    break;
                case 1:
                    setExceptionObj(exceptionObj, groupEntities[0], "11",
                        ResManager.loadKDString("过去的开始日期", "InvPlanInitHelper_10", "scmc-im-business", new Object[0]),
                        "1", "0", "0", "1", 2);
                    break;
                case 2:
                    setExceptionObj(exceptionObj, groupEntities[1], "20",
                        ResManager.loadKDString("新增计划结束日期在过去", "InvPlanInitHelper_11", "scmc-im-business",
                            new Object[0]),
                        "1", "0", "0", "1", 3);
                    break;
                case 3:
                    setExceptionObj(exceptionObj, groupEntities[1], "21",
                        ResManager.loadKDString("过去的结束日期", "InvPlanInitHelper_12", "scmc-im-business", new Object[0]),
                        "1", "0", "0", "1", 4);
                    break;
                case 4:
                    setExceptionObj(exceptionObj, groupEntities[2], "30",
                        ResManager.loadKDString("不存在制造BOM", "InvPlanInitHelper_13", "scmc-im-business", new Object[0]),
                        "1", "0", "0", "1", 5);
                    break;
                case 5:
                    setExceptionObj(exceptionObj, groupEntities[2], "31", ResManager.loadKDString(
                        "没有制造BOM被系统选定，检查BOM的当前时间是否有效", "InvPlanInitHelper_14", "scmc-im-business", new Object[0]),
                        "1", "0", "0", "1", 6);
                    break;
                case 6:
                    setExceptionObj(exceptionObj, groupEntities[3], "40",
                        ResManager.loadKDString("超出最高库存量", "InvPlanInitHelper_15", "scmc-im-business", new Object[0]),
                        "0", "1", "0", "1", 7);
                    break;
                case 7:
                    setExceptionObj(exceptionObj, groupEntities[3], "41",
                        ResManager.loadKDString("低于安全库存", "InvPlanInitHelper_16", "scmc-im-business", new Object[0]),
                        "0", "1", "0", "1", 8);
                    break;
                case 8:
                    setExceptionObj(exceptionObj, groupEntities[3], "42",
                        ResManager.loadKDString("安全库存减少", "InvPlanInitHelper_17", "scmc-im-business", new Object[0]),
                        "0", "1", "0", "1", 9);
                    break;
                case 9:
                    setExceptionObj(exceptionObj, groupEntities[4], "50",
                        ResManager.loadKDString("中止物料部分被后续物料替代", "InvPlanInitHelper_18", "scmc-im-business",
                            new Object[0]),
                        "0", "1", "0", "1", 10);
                    break;
                case 10:
                    setExceptionObj(exceptionObj, groupEntities[5], "60",
                        ResManager.loadKDString("建议提前", "InvPlanInitHelper_19", "scmc-im-business", new Object[0]),
                        "0", "1", "0", "1", 11);
                    break;
                case 11:
                    setExceptionObj(exceptionObj, groupEntities[5], "61",
                        ResManager.loadKDString("建议延后", "InvPlanInitHelper_20", "scmc-im-business", new Object[0]), "0",
                        "1", "0", "1", 12);
                    break;
                case 12:
                    setExceptionObj(exceptionObj, groupEntities[5], "62",
                        ResManager.loadKDString("建议取消", "InvPlanInitHelper_21", "scmc-im-business", new Object[0]), "0",
                        "1", "0", "1", 13);
                    break;
                case 13:
                    setExceptionObj(exceptionObj, groupEntities[5], "63",
                        ResManager.loadKDString("依计划排程", "InvPlanInitHelper_22", "scmc-im-business", new Object[0]), "0",
                        "0", "1", "1", 14);
                    break;
                case 14:
                    setExceptionObj(exceptionObj, groupEntities[5], "64",
                        ResManager.loadKDString("订单建议被修改", "InvPlanInitHelper_23", "scmc-im-business", new Object[0]),
                        "0", "1", "0", "1", 15);
                    break;
                case 15:
                    setExceptionObj(exceptionObj, groupEntities[6], "70",
                        ResManager.loadKDString("新创建计划", "InvPlanInitHelper_24", "scmc-im-business", new Object[0]), "0",
                        "0", "1", "1", 16);
                    break;
                case 16:
                    setExceptionObj(exceptionObj, groupEntities[7], "80", ResManager.loadKDString(
                        "供应组织为空，将供应组织设置为需求组织", "InvPlanInitHelper_25", "scmc-im-business", new Object[0]), "1",
                        "0", "0", "1", 17);
                    break;
                case 17:
                    setExceptionObj(exceptionObj, groupEntities[7],
                        "81", ResManager.loadKDString("需求组织不匹配异常", "InvPlanInitHelper_26", "scmc-im-business",
                            new Object[0]),
                        "1", "0", "0", "1", 18);
                    break;
                case 18:
                    setExceptionObj(exceptionObj, groupEntities[7], "82",
                        ResManager.loadKDString("超出计算范围，仅产生协同计划订单供应", "InvPlanInitHelper_27", "scmc-im-business",
                            new Object[0]),
                        "0", "1", "0", "1", 19);
                    break;
                case 19:
                    setExceptionObj(exceptionObj, groupEntities[7], "83",
                        ResManager.loadKDString("需求单据组织超出计算范围", "InvPlanInitHelper_28", "scmc-im-business",
                            new Object[0]),
                        "1", "0", "0", "1", 20);
                    break;
                case 20:
                    setExceptionObj(exceptionObj, groupEntities[7], "84",
                        ResManager.loadKDString("需求时间超出计算范围", "InvPlanInitHelper_29", "scmc-im-business", new Object[0]),
                        "0", "1", "0", "1", 21);
                    break;
                case 21:
                    setExceptionObj(exceptionObj, groupEntities[7], "85",
                        ResManager.loadKDString("供应单据组织超出计算范围", "InvPlanInitHelper_30", "scmc-im-business",
                            new Object[0]),
                        "0", "1", "0", "1", 22);
                    break;
                case 22:
                    setExceptionObj(exceptionObj, groupEntities[7], "86",
                        ResManager.loadKDString("供应时间超出计算范围", "InvPlanInitHelper_31", "scmc-im-business", new Object[0]),
                        "0", "1", "0", "1", 23);
                    break;
                case 23:
                    setExceptionObj(exceptionObj, groupEntities[7], "87",
                        ResManager.loadKDString("BOM已经失效", "InvPlanInitHelper_32", "scmc-im-business", new Object[0]), "0",
                        "1", "0", "1", 24);
                    break;
                case 24:
                    setExceptionObj(exceptionObj, groupEntities[7], "88",
                        ResManager.loadKDString("相关需求物料属性不存在", "InvPlanInitHelper_33", "scmc-im-business",
                            new Object[0]),
                        "0", "1", "0", "1", 25);
                    break;
                case 25:
                    setExceptionObj(exceptionObj, groupEntities[7], "89",
                        ResManager.loadKDString("外协组织死循环", "InvPlanInitHelper_34", "scmc-im-business", new Object[0]),
                        "0", "1", "0", "1", 26);
                    break;
                case 26:
                    setExceptionObj(exceptionObj, groupEntities[7], "90",
                        ResManager.loadKDString("未找到物料计划信息", "InvPlanInitHelper_35", "scmc-im-business", new Object[0]),
                        "0", "1", "0", "1", 27);
                    break;
                case 27:
                    setExceptionObj(exceptionObj, groupEntities[7], "91", ResManager.loadKDString(
                        "内协件需求组织不能等于供应组织", "InvPlanInitHelper_36", "scmc-im-business", new Object[0]), "0", "1",
                        "0", "1", 28);
                    break;
                case 28:
                    setExceptionObj(exceptionObj, groupEntities[7], "92",
                        ResManager.loadKDString("供应数据因为安全库存调整", "InvPlanInitHelper_37", "scmc-im-business", new Object[0]),
                        "0", "0", "1", "1", 29);
                    break;
                case 29:
                    setExceptionObj(exceptionObj, groupEntities[7], "93",
                        ResManager.loadKDString("未设置转换率的三品仓库物料", "InvPlanInitHelper_38", "scmc-im-business",
                            new Object[0]),
                        "0", "0", "1", "1", 30);
                    break;
                case 30:
                    setExceptionObj(exceptionObj, groupEntities[7], "94",
                        ResManager.loadKDString("需求日期因为安全库存提前", "InvPlanInitHelper_39", "scmc-im-business", new Object[0]),
                        "0", "0", "1", "1", 31);
                    break;
                case 31:
                    setExceptionObj(exceptionObj, groupEntities[7], "95",
                        ResManager.loadKDString("未找到制造策略", "InvPlanInitHelper_40", "scmc-im-business", new Object[0]),
                        "0", "1", "0", "1", 32);
                    break;
                case 32:
                    setExceptionObj(exceptionObj, groupEntities[7], "96",
                        ResManager.loadKDString("未找到库存水位信息", "InvPlanInitHelper_41", "scmc-im-business", new Object[0]),
                        "0", "1", "0", "1", 33);
                    break;
                case 33:
                    setExceptionObj(exceptionObj, groupEntities[7], "97",
                        ResManager.loadKDString("计划方式超出计算范围", "InvPlanInitHelper_42", "scmc-im-business", new Object[0]),
                        "0", "1", "0", "1", 34);
                    break;
                case 34:
                    setExceptionObj(exceptionObj, groupEntities[7], "98",
                        ResManager.loadKDString("库存水位占用", "InvPlanInitHelper_43", "scmc-im-business", new Object[0]), "0",
                        "1", "0", "1", 35);
                    break;
            }
            exceptionEntities[i] = exceptionObj;
        }
        SaveServiceHelper.save(exceptionEntities);
        // Reuses the same cache type; only the key changes, to the definition entity name plus
        // organization id.
        key = MRP_DEFINITIONEXCEPTION + createOrgId;
        BaseDataCtrlCacheMrg.clearCache(type, key);
    }

    private static void setExceptionObj(DynamicObject exceptionObj, DynamicObject group, String number, String name,
        String isRedLight, String isYellowLight, String isGreenLight, String isShow, int priority) {
        // A null target is ignored.
        if (exceptionObj == null) {
            return;
        }
        exceptionObj.set(GROUP, group);
        exceptionObj.set(NUMBER, number);
        exceptionObj.set(NAME, name);
        exceptionObj.set(ISREDLIGHT, isRedLight);
        exceptionObj.set(ISYELLOWLIGHT, isYellowLight);
        exceptionObj.set(ISGREENLIGHT, isGreenLight);
        exceptionObj.set(ISSHOW, isShow);
        exceptionObj.set(PRIORITY, priority);
    }
}
