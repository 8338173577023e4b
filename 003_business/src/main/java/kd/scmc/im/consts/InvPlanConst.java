package kd.scmc.im.consts;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 库存计划初始化常量: the preset record of each MRP entity that the inventory-plan init creates, as
 * its init script (by entity, then record number) and its preset id. A script's statements are
 * separated by ";\n"; its "?" take, in order, the values InvPlanInitHelper.getInsertValue gives for
 * the entity. Each first deletes the record, so that a reload runs it again over it.
 */
public class InvPlanConst {

    /** 实体 -> 编码 -> 初始化脚本 */
    public static final Map<String, Map<String, String>> SQL;

    /** 实体 -> 编码 -> 预置数据ID */
    public static final Map<String, Map<String, Long>> DATA_IDS;

    static {
        // Linked maps so that entities keep the order in which preset is called.
        Map<String, Map<String, String>> sql = new LinkedHashMap<>();
        Map<String, Map<String, Long>> ids = new LinkedHashMap<>();
        // 资源注册: org id twice, time, user
        preset(sql, ids, "mrp_resourceregister_cf", "IM-ZYZC-01", 9601L, "t_mrp_resourceregister",
                "fid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorg, forg, fcreatetime, fcreator",
                "9601, 'IM-ZYZC-01', '库存计划资源', 'C', '1', '5', ?, ?, ?, ?");
        // 计算方案: time, org id twice, user
        preset(sql, ids, "mrp_calplanconfig", "IM-JSFA-01", 9602L, "t_mrp_calplanconfig",
                "fid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreatetime, fcreateorg, forg, fcreator",
                "9602, 'IM-JSFA-01', '库存计划计算方案', 'C', '1', '7', ?, ?, ?, ?");
        // 业务计划: cell string, org id twice, control strategy, time, user, time, plan XML, user
        preset(sql, ids, "mrp_businessplan", "IM-YWFA-Orignal", 9603L, "t_mrp_businessplan",
                "fid, fnumber, fname, fstatus, fenable, fcellstr, fcreateorg, forg, fctrlstrategy, fcreatetime, fcreator,"
                        + " fmodifytime, fplanxml, fmodifier",
                "9603, 'IM-YWFA-Orignal', '库存计划业务计划', 'C', '1', ?, ?, ?, ?, ?, ?, ?, ?, ?");
        // 算法注册: org id twice, control strategy, time, user, time, user
        preset(sql, ids, "mrp_algoregister", "IM-SFZC-01", 9604L, "t_mrp_algoregister",
                "fid, fnumber, fname, fstatus, fenable, fcreateorg, forg, fctrlstrategy, fcreatetime, fcreator,"
                        + " fmodifytime, fmodifier",
                "9604, 'IM-SFZC-01', '库存计划算法', 'C', '1', ?, ?, ?, ?, ?, ?, ?");
        // 单据字段转换: org id twice, time, user
        preset(sql, ids, "mrp_billfieldtransfer", "IM-DJZH-01", 9605L, "t_mrp_billfieldtransfer",
                "fid, fnumber, fname, fstatus, fenable, fctrlstrategy, fcreateorg, forg, fcreatetime, fcreator",
                "9605, 'IM-DJZH-01', '库存计划单据字段转换', 'C', '1', '5', ?, ?, ?, ?");
        // Both levels are read-only: the outer maps are wrapped and the inner ones are singleton
        // maps.
        SQL = Collections.unmodifiableMap(sql);
        DATA_IDS = Collections.unmodifiableMap(ids);
    }

    private static void preset(Map<String, Map<String, String>> sql, Map<String, Map<String, Long>> ids, String entity,
            String number, Long id, String table, String columns, String values) {
        // For example, mrp_calplanconfig gives "delete from t_mrp_calplanconfig where fid =
        // 9602;\ninsert into t_mrp_calplanconfig (fid, ...) values (9602, ...)". The id inside the
        // values text must match the id argument.
        sql.put(entity, Collections.singletonMap(number, "delete from " + table + " where fid = " + id + ";\n"
                + "insert into " + table + " (" + columns + ") values (" + values + ")"));
        // One record per entity: presetting an entity a second time replaces its maps instead of
        // adding to them.
        ids.put(entity, Collections.singletonMap(number, id));
    }

    private InvPlanConst() {
    }
}
