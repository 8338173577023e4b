/*
 * Gathers what the material calculation needs for a set of orders and hands it to
 * MftOrderCalMaterialUtils.calMaterial. The mode type chooses the order entity and entry table.
 * From the order IDs, the class reads the unit IDs in that entry table and then looks up each
 * unit's precision. It also loads the orders keyed by bill number and the transaction-type records
 * they reference. When the order-ID set is empty, every lookup is skipped and calMaterial still
 * runs with empty maps.
 */
package kd.scmc.im.mservice.mdc.event;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.formplugin.mdc.mftouttpl.MftOrderCalMaterialUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 按订单模式加载订单、作业类型及计量单位精度，并调用物料计算。
 */

public class CalMaterialServiceOp {

    private static final Log logger = LogFactory.getLog(CalMaterialServiceOp.class);
    private Set<String> manuEntryidSet = new HashSet<>(20);
    private Set<String> manuidSet = new HashSet<>(20);
    private String modetype = "";
    private Boolean autoflag = true;
    /**
     * Both sets are stored by reference, replacing the field defaults. An isautoflag of "0" makes
     * autoflag false; any other value, null included, leaves it true.
     */
    public CalMaterialServiceOp(Set<String> manuid, Set<String> manuEntryid, String typeNumber, String isautoflag) {

        this.manuEntryidSet = manuEntryid;
        this.manuidSet = manuid;
        this.modetype = typeNumber;
        autoflag = Boolean.TRUE;
        if("0".equals(isautoflag)) {
            autoflag = Boolean.FALSE;
        }

    }
    /**
     * 执行函数
     */
    public void invoke() {
        Set<String> basunitList = new HashSet<>(20);
        // Built first, because the unit query and the order load below both read table and entity
        // names from it.
        Map<String, String> entityMap = getMftModeEntity();
        Map<String, DynamicObject> srcMap = Maps.newHashMap();
        Set<Long> transactiontypeList = new HashSet<>(20);//作业类型id，查询作业类型属性
        Map<String, String> measureunitData = Maps.newHashMap();
        Map<String, DynamicObject> transactiontypeMap = Maps.newHashMap();
        // The size check repeats the isEmpty test. With no order IDs, the unit, precision, order
        // and transaction-type lookups are all skipped.
        if (!manuidSet.isEmpty() && manuidSet.size() > 0) {
            // Unit IDs come from entry rows whose fid is in the order-ID set. They are then
            // resolved to precision strings keyed by unit ID.
            basunitList = getMaterialUnitData(manuidSet, entityMap.get("tableName"));
            measureunitData = getMeasureunitData(basunitList);
            // Order IDs are converted with NumberUtils.toLong, which turns a non-numeric ID into 0
            // instead of throwing.
            DynamicObject[] loadList = BusinessDataServiceHelper.load(entityMap.get("orderEntity"), selectMftOrderColumn(), new QFilter[] {
                    new QFilter("id", "in", manuidSet.stream().map(NumberUtils::toLong).collect(Collectors.toList())) });
            for (DynamicObject morder : loadList) {
                // Orders are keyed by bill number, so two orders sharing a bill number keep only
                // the one loaded last.
                srcMap.put(morder.getString("billno"), morder);
                DynamicObject transactiontype = morder.getDynamicObject("transactiontype");
                //作业类型id，查询作业类型属性
                if (null != transactiontype) {
                    // The cast requires the transaction type's primary key to be a Long.
                    Long transactiontypeId = (Long) transactiontype.getPkValue();
                    transactiontypeList.add(transactiontypeId);
                }
            }
            //查询作业类型属性
            if (!transactiontypeList.isEmpty() && transactiontypeList.size() > 0) {
                // Only id, isvolcal, controlscope and isautoclose are loaded. The map is keyed by
                // the ID's string form, so 123L becomes "123".
                DynamicObject[] transList = BusinessDataServiceHelper.load("mpdm_transactproduct", "id,isvolcal,controlscope,isautoclose", new QFilter[] { new QFilter("id", "in", transactiontypeList) });
                transactiontypeMap = new HashMap<>(16);
                for (DynamicObject trans : transList) {
                    transactiontypeMap.put(trans.getPkValue().toString(), trans);
                }
            }
        }

        // The target entity is fixed here for every mode, while the mode map separately carries
        // its own reqoutEntity.
        String targetName = "im_mdc_mftproorder";//目标单对象ID
        MftOrderCalMaterialUtils.calMaterial(measureunitData, transactiontypeMap,manuidSet, manuEntryidSet,
                srcMap, autoflag, targetName, entityMap);
    }
    /**
     * Modes "1" and any unlisted value give the pom_mftorder set. Mode "2" gives the om_mftorder
     * set with im_mdc_omoutbill, and mode "7" gives the pom_mroorder set. transactEntity is the
     * same in every case. A null modetype throws a NullPointerException at the switch.
     */
    private Map<String, String> getMftModeEntity() {
        Map<String, String> entityMap = new HashMap<String, String>(20);
        switch(modetype) {

            case "1":
                entityMap.put("transactEntity", "mpdm_transactproduct");
                entityMap.put("tableName", "t_pom_mftorderentry");
                entityMap.put("reqoutEntity", "im_mdc_mftproorder");//目标单对象ID
                entityMap.put("orderEntity", "pom_mftorder");//原单对象ID
                entityMap.put("stockEntity", "pom_mftstock");//备货单对象ID
                break;
            case "2":
                entityMap.put("transactEntity", "mpdm_transactproduct");
                entityMap.put("tableName", "t_om_mftorderentry");
                entityMap.put("reqoutEntity", "im_mdc_omoutbill");
                entityMap.put("orderEntity", "om_mftorder");//原单对象ID
                entityMap.put("stockEntity", "om_mftstock");//备货单对象ID
                break;
            case "7":
                entityMap.put("transactEntity", "mpdm_transactproduct");
                entityMap.put("tableName", "t_pom_mroorderentry");
                entityMap.put("reqoutEntity", "im_mdc_mftproorder");//目标单对象ID
                entityMap.put("orderEntity", "pom_mroorder");//原单对象ID
                entityMap.put("stockEntity", "pom_mrostock");//备货单对象ID
                break;
            default:
                entityMap.put("transactEntity", "mpdm_transactproduct");
                entityMap.put("tableName", "t_pom_mftorderentry");
                entityMap.put("reqoutEntity", "im_mdc_mftproorder");//目标单对象ID
                entityMap.put("orderEntity", "pom_mftorder");//原单对象ID
                entityMap.put("stockEntity", "pom_mftstock");//备货单对象ID
                break;
        }

        return entityMap;
    }
    /**
     * Joins the IDs as longs into an IN list; for example, {"12","x"} gives "12,0", in the set's
     * iteration order. It then selects funit from the given table and returns the distinct unit
     * IDs. invoke calls it only with a non-empty set.
     */
    private Set<String> getMaterialUnitData(Set<String> orderList, String tableName) {
        Set<String> unitList = new HashSet<>();
        int index = 0;
        StringBuilder msb = new StringBuilder();
        for (String materialId : orderList) {
            index++;
            // 仅拼接数值，避免SQL注入
            if (index == orderList.size()) {
                msb.append(NumberUtils.toLong(materialId));
            } else {
                msb.append(NumberUtils.toLong(materialId));
                msb.append(",");
            }
        }
        // tableName comes from getMftModeEntity, so only the entry tables listed there reach this
        // SQL.
        String queryMainSql = "select fid,funit,fbaseunit from " + tableName + " where fid in (" + msb + ") ";
        Row row;
        // Try-with-resources closes the DataSet whether the loop finishes or throws.
        try (DataSet queryMainData = DB.queryDataSet("queryunitData", new DBRoute("scm"), queryMainSql)) {
            while (queryMainData.hasNext()) {
                row = queryMainData.next();
                String fid = row.getString("fid");
                String baseunit = row.getString("fbaseunit");
                String unit = row.getString("funit");
                unitList.add(unit);
            }
        }
        return unitList;
    }
    private Map<String, String> getMeasureunitData(Set<String> unitList) {
        Map<String, String> map = new HashMap<>();
        int index = 0;
        StringBuilder msb = new StringBuilder();
        for (String unitId : unitList) {
            index++;
            if (index == unitList.size()) {
                msb.append(unitId);
            } else {
                msb.append(unitId);
                msb.append(",");
            }
        }
        Row row;
        String queryMainSql = "select fid,fprecision,fprecisiontype from T_bd_Measureunit where  fid in (" + msb
                + ") ";
        // Measure units are read on the base route, unlike the order entries, which are read on
        // the scm route.
        try (DataSet queryMainData = DB.queryDataSet("queryMeasureunitData", DBRoute.base, queryMainSql)) {
            while (queryMainData.hasNext()) {
                row = queryMainData.next();
                String fid = row.getString("fid");
                String precision = row.getString("fprecision");
                String precisiontype = row.getString("fprecisiontype");
                map.put(fid, precision + "@@" + precisiontype);
            }
        }
        return map;
    }
    /**
     * 生产订单查询列
     */
    private String selectMftOrderColumn() {
        // Only these header and treeentryentity properties are requested in the order load, so any
        // order field needed later has to be added here.
        return "billno,transactiontype,treeentryentity.producttype,treeentryentity.qty,treeentryentity.pid,"
                + "treeentryentity.baseqty,treeentryentity.unit,treeentryentity.baseunit,"
                + "treeentryentity.pickstatus,treeentryentity.pickingpairs";
    }

}
