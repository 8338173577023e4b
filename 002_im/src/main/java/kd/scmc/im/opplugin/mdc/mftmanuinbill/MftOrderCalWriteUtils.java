/*
 * Writes inbound-bill results back onto production order rows (treeentryentity) and, for
 * audit-type operations, onto process rows of sfc_manftech documents. calManuInBillInfo routes
 * each inbound bill row by operation key. Save-type keys add its quantity to stockqty. Audit-type
 * keys add it to one quality bucket and recompute taskstatus. Cancel does both. Order objects
 * changed on these paths stay in memory until persisted, for instance through saveManuInBill,
 * while updateMftEndworktime separately loads orders, fills end and start times from qualifying
 * inbound bills, saves them and raises an event.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MftOrderCalWriteUtils {

    private static final Log logger = LogFactory.getLog(MftOrderCalWriteUtils.class);
    /**
     * Maps an order entity to the inbound bill entity searched for its completion dates.
     * updateMftEndworktime looks its entity argument up here, so an order entity without an entry
     * yields a null bill entity name.
     */
    public static final Map<String, String> entityName = new HashMap<>(16);
    static {
        entityName.put("pom_mftorder", "im_mdc_mftmanuinbill");
        entityName.put("om_mftorder", "im_mdc_omcmplinbill");
    }
    /**
     * 根据入库单的操作反写生产工单的数量信息
     * @param mftOrderMap 生产工单数据
     */
    public static void calManuInBillInfo(Map<String, DynamicObject> mftOrderMap, String[] split, DynamicObject entryCol, String operationKey, int flag) {
        String manubillid = entryCol.getString("manubillid");
        logger.info("operationKey--------" + operationKey);
        // The order is fetched by the row's manubillid string, so mftOrderMap must be keyed that
        // way. Cancel runs the stock step and then the audit step on the same in-memory order
        // object. Any key other than the six listed changes nothing.
        switch (operationKey) {
            case "Draft":
            case "Save":
            case "Delete":
                SaveAndDelete(entryCol, mftOrderMap.get(manubillid), split, flag);
                break;
            case "Audit":
            case "UnAudit":
                AuditAndUn(entryCol, mftOrderMap.get(manubillid), split, flag);
                break;
            case "Cancel":
                SaveAndDelete(entryCol,  mftOrderMap.get(manubillid), split, flag);
                AuditAndUn(entryCol, mftOrderMap.get(manubillid), split, flag);
                break;
            default:
                break;
        }
    }

    /**
     * Two passes over the loaded orders are needed. The first gathers every row id so that
     * getEndWorkTimeData can answer all rows with one query, and the second applies the result. A
     * null or empty mftIdList does nothing.
     */
    public static void updateMftEndworktime(Set<Long> mftIdList, final String entity){
        logger.info("updateMftEndworktime---------start----");
        if (CollectionUtils.isNotEmpty(mftIdList)) {
            QFilter qf = new QFilter("id", "in", mftIdList);
            Set<Long> orderEntryIds = new HashSet<>(16);
            Set<Long> orderEntryIdSet = new HashSet<>(16);
            DynamicObject[] manuObjList = BusinessDataServiceHelper.load(entity, mftOrderSelected(), new QFilter[]{qf});
            for (DynamicObject mftOrder : manuObjList) {
                mftOrder.getPkValue();
                for (DynamicObject mEntry : mftOrder.getDynamicObjectCollection("treeentryentity")) {
                    orderEntryIdSet.add(mEntry.getLong("id"));
                }
            }
            // The bill entity is the one mapped from the order entity. Rows are later matched on
            // both order id and row id.
            Map<String,Date> endWorkTimeData = getEndWorkTimeData(orderEntryIdSet,mftIdList,entityName.get(entity));
            for (DynamicObject mftOrder : manuObjList) {
                Object mid = mftOrder.getPkValue();
                for (DynamicObject mEntry : mftOrder.getDynamicObjectCollection("treeentryentity")) {
                    // orderEntryIds collects only rows whose empty start time got filled here, and
                    // it decides whether the event below is raised.
                    setStartWorkTimeNew(orderEntryIds,mEntry, mid,endWorkTimeData);
                }
            }

            if (manuObjList.length > 0) {
                logger.info("updateMftEndworktime---------save----");
                // The save comes before the event, so the stored orders already carry the new
                // times when it is raised.
                SaveServiceHelper.save(manuObjList);
            }
            //设置预计开工时间
            if(orderEntryIds.size() > 0){
               setBeginBookDate(orderEntryIds,entity);
            }
        }

    }

    /**
     * Serialises the row ids and fixed mode values to JSON with fastjson and hands them to the
     * mftorder.setbookdate event subscription. No book date is computed in this method itself.
     */
    private static void setBeginBookDate(Set<Long> orderEntryIds, String entity){
        Map<String, Object> calparam = new HashMap<>(20);
        calparam.put("orderentryids", orderEntryIds);
        calparam.put("modetype", "beginbookdate");
        calparam.put("pageEntity", entity);
        calparam.put("optype", "beginwork");
        calparam.put("appId","im");
        String jsonString = JSON.toJSONString(calparam);
        EventServiceHelper.triggerEventSubscribe("mftorder.setbookdate", jsonString);
    }

    /**
     * Applies the same start-time rule as the second half of setStartWorkTimeNew, but the fallback
     * date is passed in instead of being read from the row's endworktime. A row in B, C or D that
     * already has a start time keeps it and is not recorded.
     */
    private static void setStartWorkTime(DynamicObject mEntry,Set<Long> orderEntryIds,Date endWorkTime){
        String taskStatus = mEntry.getString("taskstatus");
        if(StringUtils.equals("C",taskStatus) || StringUtils.equals("D",taskStatus) || StringUtils.equals("B",taskStatus)){
            //状态为C、D、B时，未设置实际开工时间则取完工时间
            Date startWorkTime = mEntry.getDate("startworktime");
            if(null == startWorkTime){
                //设置实际开工时间为完工时间
                mEntry.set("startworktime",endWorkTime);
                orderEntryIds.add(mEntry.getLong("id"));
            }
        }else{
            //其他状态清空实际开工时间
            mEntry.set("startworktime",null);
        }
    }

    /**
     * Per-row form of getEndWorkTimeData. Sorting by biztime desc with a limit of 1 returns only
     * the latest qualifying bill, whose biztime is written to endworktime and returned; with no
     * such bill, endworktime becomes null. Both ids are parsed from their string form, so a
     * non-numeric key throws NumberFormatException.
     */
    public static Date setEndWorkTime(DynamicObject mEntry, Object mid,final String entity){
        Object entryid = mEntry.getPkValue();
        QFilter qf2 = new QFilter("billentry.manuentryid", "=", Long.parseLong(entryid.toString()));
        qf2.and(new QFilter("billentry.manubillid", "=", Long.parseLong(mid.toString())));
        qf2.and(new QFilter("billstatus", "=", "C")); //单据状态
        qf2.and(new QFilter("billentry.remainreturnqty", ">", 0));  //有未入库的
        qf2.and(new QFilter("ischargeoff", "=", false));  //未核销
        qf2.and(new QFilter("ischargeoffed", "=", false)); //未核销完
        DynamicObjectCollection query = QueryServiceHelper.query(entity, "id,biztime,billentry.manuentryid,billentry.manubillid", new QFilter[]{qf2},
                "biztime desc",1);
        if(!query.isEmpty() && query.size() > 0){
            DynamicObject row = query.get(0);
            Date biztime = row.getDate("biztime");
            logger.info("setEndWorkTime----------" + biztime);
            mEntry.set("endworktime",biztime);
            return biztime;
        }else {
            logger.info("setEndWorkTime----------空---");
            mEntry.set("endworktime",null);
        }
        return null;
    }

    public static void setStartWorkTimeNew(Set<Long> orderEntryIds,DynamicObject mEntry, Object mid,Map<String,Date> endWorkTimeData){
        Object entryid = mEntry.getPkValue();
        String keystr = mid + "@@" + entryid;
        if(endWorkTimeData.containsKey(keystr)){
            Date biztime = endWorkTimeData.get(keystr);
            logger.info("setEndWorkTime----------" + biztime);
            //设置实际完工时间
            mEntry.set("endworktime",biztime);
        }else {
            logger.info("setEndWorkTime----------空---");
            //设置实际完工时间
            mEntry.set("endworktime",null);
        }
        // This runs after endworktime is set, so an empty start time in B, C or D takes the date
        // just written. When no bill qualified, that date is null, yet the row id is still added
        // to orderEntryIds.
        String taskStatus = mEntry.getString("taskstatus");
        if(StringUtils.equals("C",taskStatus) || StringUtils.equals("D",taskStatus) || StringUtils.equals("B",taskStatus)){
            //状态为C、D、B时，未设置实际开工时间则取完工时间
            Date startWorkTime = mEntry.getDate("startworktime");
            if(null == startWorkTime){
                //设置实际开工时间为完工时间
                mEntry.set("startworktime",mEntry.getDate("endworktime"));
                orderEntryIds.add(mEntry.getLong("id"));
            }
        }else{
            //其他状态清空实际开工时间
            mEntry.set("startworktime",null);
        }
    }

    /**
     * Applies the same conditions as setEndWorkTime, but in one query for all rows with no sort or
     * limit. The two in-filters are independent, so the result may hold bill and row pairs that
     * were never requested together. Lookups in setStartWorkTimeNew use exact pairs only.
     */
    public static Map<String,Date> getEndWorkTimeData(Set<Long> mftEntryidSet,Set<Long> mftidSet,final String entity){
        Map<String,Date> resultMap = new HashMap<>(16);
        QFilter qf2 = new QFilter("billentry.manuentryid", "in", mftEntryidSet);
        qf2.and(new QFilter("billentry.manubillid", "in", mftidSet));
        qf2.and(new QFilter("billstatus", "=", "C")); //单据状态
        qf2.and(new QFilter("billentry.remainreturnqty", ">", 0));  //有未入库的
        qf2.and(new QFilter("ischargeoff", "=", false));  //未核销
        qf2.and(new QFilter("ischargeoffed", "=", false)); //未核销完
        DynamicObjectCollection query = QueryServiceHelper.query(entity, "id,biztime,billentry.manuentryid,billentry.manubillid", new QFilter[]{qf2},null);
        if(!query.isEmpty() && query.size() > 0){
            for(DynamicObject row : query){
                Long manuentryid = row.getLong("billentry.manuentryid");
                Long manubillid = row.getLong("billentry.manubillid");
                Date biztime = row.getDate("biztime");
                String keystr = manubillid + "@@" + manuentryid;
                logger.info("setEndWorkTime----------" + biztime + "---keystr---" + keystr);
                //如果已存在，则判断当前的日期是否比前面的更靠后，如果在更靠后则替换成大的日期
                if(resultMap.containsKey(keystr)){
                    Date date = resultMap.get(keystr);
                    if(biztime.after(date)){
                        resultMap.put(keystr,biztime);
                    }
                }else{
                    resultMap.put(keystr,biztime);
                }
            }
        }
        logger.info("setEndWorkTime-------resultMap---" + resultMap);
        return resultMap;

    }

    /**
     * Saves every order held as a value of the map in one call. This persists the in-memory
     * changes that calManuInBillInfo makes to those orders.
     */
    public static void saveManuInBill(Map<String, DynamicObject> mftOrderMap) {
        List<DynamicObject> collect = mftOrderMap.entrySet().stream().map(e -> e.getValue()).collect(Collectors.toList());
        DynamicObject[] array = collect.stream().toArray(DynamicObject[]::new);
        SaveServiceHelper.save(array);
    }

    /**
     * Subtracts the inbound row's baseqty from stockqty of the matching order row. This is the
     * reverse of the addition in SaveAndDelete, but it uses baseqty rather than split[3]. The
     * order object is changed in memory only.
     */
    public static void setEntryStockqty(DynamicObject delmanuObj,DynamicObject entryObj){
        Long entryId = entryObj.getLong("manuentryid");
        for (DynamicObject delEntry : delmanuObj.getDynamicObjectCollection("treeentryentity")) {
            // Only the row whose id equals manuentryid qualifies, and the subtraction is applied
            // to that row's stockqty.
            if(entryId.equals(delEntry.getPkValue())){
                BigDecimal subtract = delEntry.getBigDecimal("stockqty").subtract(entryObj.getBigDecimal("baseqty"));
                delEntry.set("stockqty",subtract);
            }
        }
    }

    /**
     * Adds the quantity text in split[3] to stockqty of the order row whose id equals manuentryid.
     * Rows whose mainbillentity is anything other than pom_mftorder change nothing. Long.equals
     * matches only when getPkValue returns a Long, and split needs at least four elements with a
     * numeric fourth one.
     */
    public static void SaveAndDelete(DynamicObject entryCol,  DynamicObject mftOrder, String[] split,int flag){
        if("pom_mftorder".equals(entryCol.getString("mainbillentity"))){
            Long entryId = entryCol.getLong("manuentryid");

            //该生产工单物料行
            for (DynamicObject manuEntryObj : mftOrder.getDynamicObjectCollection("treeentryentity")) {
                if(entryId.equals(manuEntryObj.getPkValue())){
                    logger.info("生产工单:" + mftOrder.get("billno") + "下推入库数量前" + manuEntryObj.getBigDecimal("stockqty"));
                    // For example, stockqty 30 with split[3] "-5" gives 25, so a negative text
                    // value lowers the quantity.
                    manuEntryObj.set("stockqty", manuEntryObj.getBigDecimal("stockqty").add(new BigDecimal(split[3])));
                    logger.info("生产工单:" + mftOrder.get("billno") + "下推入库数量后" + manuEntryObj.getBigDecimal("stockqty"));
                }
            }
        }
    }

    /**
     * First gathers the non-zero oprentryid of every order row, loads the sfc_manftech documents
     * holding those process rows and indexes each process row by id. Only the order row whose id
     * equals manuentryid is then updated. Every loaded sfc_manftech document is saved here even if
     * unchanged, while the order stays in memory.
     */
    public static void AuditAndUn(DynamicObject  entryObj, DynamicObject manuObj, String[] split,int flag){
        //判断是否有工序
        Set<Long> oprentryids = new HashSet<>(16);
        for (DynamicObject manuEntryObj : manuObj.getDynamicObjectCollection("treeentryentity")) {
            long oprentryid = manuEntryObj.getLong("oprentryid");
            // A zero oprentryid is treated as having no process row and is not looked up.
            if (0 == oprentryid){
                continue;
            }
            oprentryids.add(oprentryid);
        }
        Map<Long,DynamicObject> oprentryentityid_sfcmanftecheEntrysMap = new HashMap<>(16);
        Set<DynamicObject> manfteches = new HashSet<>(16);
        if (!oprentryids.isEmpty()) {
            final String selects = "id,oprentryentity,oprentryentity.id,oprentryentity.entrustrinqty,oprentryentity.entrustfinqty,oprentryentity.entrustdinqty";
            final QFilter[] qfs = { new QFilter("oprentryentity.id", "in", oprentryids) };
            final DynamicObject[] sfc_manftecches = BusinessDataServiceHelper.load("sfc_manftech", selects, qfs);
            if (sfc_manftecches != null) {
                for(DynamicObject sfc_manftech: sfc_manftecches){
                    DynamicObjectCollection oprentryentityColl = sfc_manftech.getDynamicObjectCollection("oprentryentity");
                    manfteches.add(sfc_manftech);
                    for (DynamicObject opEntry : oprentryentityColl) {
                        long opEntryId = opEntry.getLong("id");
                        oprentryentityid_sfcmanftecheEntrysMap.put(opEntryId,opEntry);
                    }
                }
            }
        }
        Long entryId = entryObj.getLong("manuentryid");

        //该生产工单物料行
        for (DynamicObject manuEntryObj : manuObj.getDynamicObjectCollection("treeentryentity")) {
            DynamicObject opEntry = null;
            if (entryId.equals(manuEntryObj.getPkValue())) {
                Long oprentryid = manuEntryObj.getLong("oprentryid");
                //判断有没有工序
                opEntry = oprentryentityid_sfcmanftecheEntrysMap.get(oprentryid);
                BigDecimal qtynumber = new BigDecimal(split[3]);
                // Status C updates waitcheckqty alone and never a process quantity. An unknown
                // status adds nothing, but taskstatus is still recomputed below.
                switch (entryObj.getString("qualitystatus")) {
                    case "A"://合格品
                        manuEntryObj.set("quainwaqty", manuEntryObj.getBigDecimal("quainwaqty").add(qtynumber));
                        if (opEntry != null) {
                            opEntry.set("entrustrinqty", opEntry.getBigDecimal("entrustrinqty").add(qtynumber));
                        }
                        break;
                    case "B"://不合格品
                        manuEntryObj.set("unquainwaqty", manuEntryObj.getBigDecimal("unquainwaqty").add(qtynumber));
                        if (opEntry != null) {
                            opEntry.set("entrustfinqty", opEntry.getBigDecimal("entrustfinqty").add(qtynumber));
                        }
                        break;
                    case "C"://待检品
                        manuEntryObj.set("waitcheckqty", manuEntryObj.getBigDecimal("waitcheckqty").add(qtynumber));
                        break;
                    case "D"://报废
                        manuEntryObj.set("scrinwaqty", manuEntryObj.getBigDecimal("scrinwaqty").add(qtynumber));
                        if (opEntry != null) {
                            opEntry.set("entrustdinqty", opEntry.getBigDecimal("entrustdinqty").add(qtynumber));
                        }
                        break;
                    default:

                }

                logger.info("生产工单:"+ "billno" + manuObj.get("billno"));
                logger.info("生产工单:" + "合格品入库数量" + manuEntryObj.getBigDecimal("quainwaqty"));
                logger.info("生产工单:" + "不合格品入库数量" + manuEntryObj.getBigDecimal("unquainwaqty"));
                logger.info("生产工单:" + "待检品数量" + manuEntryObj.getBigDecimal("waitcheckqty"));
                logger.info("生产工单:" + "报废数量" + manuEntryObj.getBigDecimal("scrinwaqty"));
                logger.info("生产工单:" + "inwarmin" + manuEntryObj.getBigDecimal("inwarmin"));
                logger.info("生产工单当前状态:" + manuEntryObj.getString("taskstatus"));

                //入库数量合计
                BigDecimal qty = manuEntryObj.getBigDecimal("quainwaqty").add(manuEntryObj.getBigDecimal("unquainwaqty")).add(manuEntryObj.getBigDecimal("waitcheckqty")).add(manuEntryObj.getBigDecimal("scrinwaqty"));
                logger.info("生产工单:" + "qty"+qty+ " - iscontrolqty:" + manuEntryObj.getBoolean("iscontrolqty"));
                // With quantity control and inwarmin 10, a total of 10 gives C, 0 gives B and 4
                // gives D. C is tested first, so inwarmin 0 with total 0 gives C.
                if (manuEntryObj.getBoolean("iscontrolqty")) {
                    //管控数量时：合计不小于最小入库数量为C，合计不大于0为B，其余为D
                    if (qty.compareTo(manuEntryObj.getBigDecimal("inwarmin")) >= 0) {
                        manuEntryObj.set("taskstatus", "C");
                    } else if (BigDecimal.ZERO.compareTo(qty) >= 0) {
                        manuEntryObj.set("taskstatus", "B");
                    } else {
                        manuEntryObj.set("taskstatus", "D");
                    }
                }else{
                    //不管控数量时：合计不小于基本数量为C，否则为D；合计不大于0为B
                    if (qty.compareTo(manuEntryObj.getBigDecimal("baseqty")) >= 0) {
                        manuEntryObj.set("taskstatus", "C");
                    } else {
                        manuEntryObj.set("taskstatus", "D");
                    }
                    if (BigDecimal.ZERO.compareTo(qty) >= 0) {
                        manuEntryObj.set("taskstatus", "B");
                    }
                }

            }
        }

        // The sfc_manftech documents are saved as one batch here, apart from the order.
        if (!manfteches.isEmpty()) {
            logger.info("---MftOrderCalWriteUtils.AuditAndUn---320 manfteches.size:" + manfteches.size());
            SaveServiceHelper.save(manfteches.toArray(new DynamicObject[manfteches.size()]));
        }
    }

    /**
     * Field list passed to BusinessDataServiceHelper.load in updateMftEndworktime. It names the
     * treeentryentity quantities, status, times, iscontrolqty and oprentryid that this class reads
     * and writes on order rows.
     */
    public static String mftOrderSelected(){
        StringBuilder sql = new StringBuilder();
        sql.append("billno, id,transactiontype,");
        sql.append("treeentryentity.quainwaqty , treeentryentity.unquainwaqty,treeentryentity.waitcheckqty,treeentryentity.scrinwaqty, ");
        sql.append("treeentryentity.inwarmin , treeentryentity.inwarmin,treeentryentity.taskstatus,treeentryentity.stockqty,treeentryentity.baseqty ,");
        sql.append("treeentryentity.seq , treeentryentity.endworktime ,treeentryentity.iscontrolqty,treeentryentity.pid,");
        sql.append("treeentryentity.transmittime , treeentryentity.startworktime,treeentryentity.endworktime,treeentryentity.oprentryid");
        return sql.toString();
    }

    /**
     * Field list for an inbound bill and its billentry rows. It names manubillid, manuentryid,
     * baseqty and mainbillentity, the row fields that calManuInBillInfo, SaveAndDelete,
     * setEntryStockqty and AuditAndUn read from an inbound row.
     */
    public static String selectManuColumn(){
        StringBuilder sql = new StringBuilder();
        sql.append("id,invscheme,");
        sql.append("billentry.manubillid,billentry.manuentryid,billentry.baseqty,");
        sql.append("billentry.qty,billentry.mainbillentity,billentry.srcbillentity,");
        sql.append("billentry.mainbillentryid");
        return sql.toString();
    }
}
