/*
 * Builds bizgroup records that link an outbound bill (im_saloutbill) to a later outbound bill made
 * from a return application (sm_returnapply), where that application was itself made from the
 * first bill. createGroupRecord queries the three bills either forward from given destination
 * bills or backward from given source bills. It joins them entry by entry and groups the result by
 * source entry id. Each record gets one source entry (type "0") and its destination entries (type
 * "1"), each entry line added once per call. Records are returned unsaved, under the id from
 * getSettingId.
 */
package kd.scmc.im.cal.business.bizgroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.sdk.scmc.im.extpoint.IInvGroupBillExpand;

public class ReturnApplyBillGroupPlugin implements IInvGroupBillExpand {

    /**
     * Destination bill columns; saloutsrcbillid and saloutsrcbillentryid are each entry's source
     * application ids, used to find and join the application, and billentry.srcbillentity is kept
     * under its own name to check the source type.
     */
    public static final String DEST_SELECT = "id as dest_bizbillid,billentry.id as dest_bizentryid,billno as dest_billno,bookdate as dest_bookdate,biztime as dest_bizdate,billentry.material.masterid as dest_material,billentry.outowner as dest_owner,billentry.baseqty as dest_baseqty,billentry.srcbillid as saloutsrcbillid,billentry.srcbillentryid as saloutsrcbillentryid,billentry.srcbillentity";
    public static final String SRC_SELECT = "id as src_bizbillid,billentry.id as src_bizentryid,billno as src_billno,bookdate as src_bookdate,biztime as src_bizdate,billentry.material.masterid as src_material,billentry.outowner as src_owner,billentry.baseqty as src_baseqty";
    /**
     * Application columns: its own bill and entry ids, plus each entry's source bill, entry and
     * entity, which point back to the original outbound bill.
     */
    public static final String APPLYBILL_SELECT = "id as applybillid,billentry.id as applybillentryid,billentry.srcbillentryid as applysrcbillentryid,billentry.srcbillid as applysrcbillid,billentry.srcbillentity as  applysrcbillentity";

    /**
     * Entry ids already added during the current createGroupRecord call; reset at the start of
     * each call.
     */
    private Set<Long> hasRecordBizEntryIds;

    @Override
    public Set<DynamicObject> createGroupRecord(Set<Long> bizBillIds, List<QFilter> findQFilters, boolean isByDestBill) {
        DataSet destSalOutBill = null;
        DataSet returnApplyBill = null;
        DataSet srcSalOutBill = null;

        hasRecordBizEntryIds = new HashSet<>(16);

        // When destination bill ids are given, the applications and source bills are looked up
        // from them. Otherwise bizBillIds are source bill ids and the lookups run the other way.
        // In either direction, findQFilters narrow only the last query.
        if(isByDestBill){
            //顺查
            destSalOutBill = getDestSalOutBill(new QFilter[]{new QFilter("id", "in", bizBillIds)});
            // The lookup iterates a copy, so the original DataSet stays available for the joins in
            // createRecord.
            returnApplyBill = getReturnApplyBillByDownRedBill(destSalOutBill.copy());
            srcSalOutBill = getSrcSalOutBillByDownApplyBill(returnApplyBill.copy(),findQFilters);
        }else {
            //逆查
            srcSalOutBill = getSrcSalOutBill(new QFilter[]{new QFilter("id","in",bizBillIds)});
            returnApplyBill = getReturnApplyBillByUpBlueBill(bizBillIds);
            destSalOutBill = getDestSalOutBillByUpApplyBill(returnApplyBill.copy(),findQFilters);
        }

        Set<DynamicObject> groupRecord = createRecord(destSalOutBill,returnApplyBill,srcSalOutBill);

        return groupRecord;
    }

    /**
     * Finds destination bills with entries made from any of the given applications, further
     * limited by findQFilters.
     */
    private DataSet getDestSalOutBillByUpApplyBill(DataSet returnApplyBill, List<QFilter> findQFilters) {
        Set<Long> returnApplyIds = new HashSet<>(16);

        for(Row row:returnApplyBill){
            returnApplyIds.add(row.getLong("applybillid"));
        }

        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("billentry.srcbillentity","=","sm_returnapply"));
        filters.add(new QFilter("billentry.srcbillid","in",returnApplyIds));
        if(findQFilters != null && !findQFilters.isEmpty()){
            filters.addAll(findQFilters);
        }

        return getDestSalOutBill(filters.toArray(new QFilter[0]));
    }

    /**
     * Finds applications with any entry made from one of the given outbound bills.
     */
    private DataSet getReturnApplyBillByUpBlueBill(Set<Long> salOutBillids){
        QFilter filter = new QFilter("billentry.srcbillid","in",salOutBillids);
        filter.and("billentry.srcbillentity","=","im_saloutbill");

        return getReturnApplyBill(filter);
    }

    /**
     * Inner joins destination entries to application entries, then to source entries, so only
     * complete three-bill chains produce entries. E.g. a destination entry whose application entry
     * points to a source bill missing from srcSalOutBill is dropped.
     */
    private Set<DynamicObject> createRecord(DataSet destSalOutBill, DataSet returnApplyBill, DataSet srcSalOutBill) {
        Map<String,DynamicObject> map = new HashMap<>(16);

        //join 目标单据分录
        DataSet dataSet = destSalOutBill.join(returnApplyBill, JoinType.INNER)
                .on("saloutsrcbillentryid", "applybillentryid")
                .select(destSalOutBill.getRowMeta().getFieldNames(),returnApplyBill.getRowMeta().getFieldNames())
                .finish();

        //join 源单分录
        dataSet = dataSet.join(srcSalOutBill,JoinType.INNER).on("applysrcbillentryid", "src_bizentryid")
                .select(dataSet.getRowMeta().getFieldNames(),srcSalOutBill.getRowMeta().getFieldNames())
                .finish();

        for (Row row:dataSet){
            Long dest_bizbillid = row.getLong("dest_bizbillid");
            Long dest_bizentryid = row.getLong("dest_bizentryid");
            String dest_billno = row.getString("dest_billno");
            Date dest_bookdate = row.getDate("dest_bookdate");
            Date dest_bizdate = row.getDate("dest_bizdate");
            Long dest_material = row.getLong("dest_material");
            Long dest_owner = row.getLong("dest_owner");
            BigDecimal dest_baseqty = row.getBigDecimal("dest_baseqty");
            boolean dest_islastentry = false;
            String dest_formid = "im_saloutbill";

            Long src_bizbillid = row.getLong("src_bizbillid");
            Long src_bizentryid = row.getLong("src_bizentryid");
            String src_billno = row.getString("src_billno");
            Date src_bookdate = row.getDate("src_bookdate");
            Date src_bizdate = row.getDate("src_bizdate");
            Long src_material = row.getLong("src_material");
            Long src_owner = row.getLong("src_owner");
            BigDecimal src_baseqty = row.getBigDecimal("src_baseqty");
            boolean src_islastentry = false;
            String src_formid = "im_saloutbill";

            // The group value is the source entry id followed by "#"; e.g. source entry 501 gives
            // "501#", so all destination entries traced to that source entry share one record.
            String groupValue = src_bizentryid + "#";

            DynamicObject groupRecord = map.get(groupValue);
            if(groupRecord == null){
                groupRecord = BusinessDataServiceHelper.newDynamicObject("im_bgrecord");
                groupRecord.set("bgsetting", getSettingId());
                groupRecord.set("groupvalue",groupValue);
                groupRecord.set("createtime", TimeServiceHelper.now());
                groupRecord.set("updatetime",TimeServiceHelper.now());
                map.put(groupValue, groupRecord);
            }

            DynamicObjectCollection entryentity = groupRecord.getDynamicObjectCollection("entryentity");

            // The source entry repeats for every destination row in its group, but addRecordEntry
            // adds it only on the first row.
            addRecordEntry(src_bizbillid, src_bizentryid, src_billno, src_bookdate, src_bizdate, src_material, src_owner,
                    src_baseqty, src_islastentry, src_formid, entryentity,"0");

            addRecordEntry(dest_bizbillid,dest_bizentryid, dest_billno, dest_bookdate, dest_bizdate, dest_material, dest_owner,
                    dest_baseqty, dest_islastentry, dest_formid, entryentity,"1");
        }

        return new HashSet<>(map.values());
    }

    private void addRecordEntry(Long bizbillid, Long bizentryid, String billno, Date bookdate, Date bizdate, Long material,
                                Long owner, BigDecimal baseqty, boolean islastentry, String formid, DynamicObjectCollection entryentity, String type) {
        // Keyed by bizentryid alone, across every record built in this call.
        if(!hasRecordBizEntryIds.add(bizentryid)){
            return;
        }

        DynamicObject entry = entryentity.addNew();
        entry.set("type",type);
        entry.set("bizbillid", bizbillid);
        entry.set("bizentryid",bizentryid);
        entry.set("billno",billno);
        entry.set("bookdate",bookdate);
        entry.set("bizdate",bizdate);
        entry.set("material",material);
        entry.set("owner",owner);
        entry.set("baseqty",baseqty);
        entry.set("islastentry",islastentry);
        entry.set("formid",formid);
        entry.set("isdel", Boolean.FALSE);
    }

    /**
     * Collects source bill ids only from application entries whose source entity is im_saloutbill,
     * then queries those bills with findQFilters added.
     */
    private DataSet getSrcSalOutBillByDownApplyBill(DataSet returnApplyBill, List<QFilter> findQFilters) {
        //获取 退货申请单 所有的源单 出库单
        Set<Long> srcBillIds = new HashSet<>(16);
        for(Row row:returnApplyBill){
            String entity = row.getString("applysrcbillentity");
            if("im_saloutbill".equals(entity)){
                srcBillIds.add(row.getLong("applysrcbillid"));
            }
        }

        QFilter filter = new QFilter("id","in",srcBillIds);
        List<QFilter> allFilter = new ArrayList<>(4);
        allFilter.add(filter);
        if(findQFilters != null && !findQFilters.isEmpty()){
            allFilter.addAll(findQFilters);
        }

        DataSet srcDataSet = getSrcSalOutBill(allFilter.toArray(new QFilter[0]));

        return srcDataSet;
    }

    private DataSet getSrcSalOutBill(QFilter[] allFilter) {
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "im_saloutbill",
                SRC_SELECT,
                allFilter,
                null);
        return dataSet;
    }

    /**
     * Collects application ids only from destination entries whose source entity is
     * sm_returnapply.
     */
    private DataSet getReturnApplyBillByDownRedBill(DataSet destSalOutBill) {
        //获取 目标单据所有的关联退货申请单
        Set<Long> returnApplyIds = new HashSet<>(16);
        for (Row row:destSalOutBill){
            String entity = row.getString("billentry.srcbillentity");
            if("sm_returnapply".equals(entity)){
                returnApplyIds.add(row.getLong("saloutsrcbillid"));
            }
        }

        QFilter filter = new QFilter("id","in",returnApplyIds);
        return getReturnApplyBill(filter);
    }

    private DataSet getReturnApplyBill(QFilter filter) {
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "sm_returnapply",
                APPLYBILL_SELECT ,
                filter.toArray(),
                null);
        return dataSet;
    }

    private DataSet getDestSalOutBill(QFilter[] filters){
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "im_saloutbill",
                DEST_SELECT,
                filters,
                null);

        return dataSet;
    }

    /**
     * Fixed setting id stamped on every record this plugin creates.
     */
    @Override
    public Long getSettingId() {
        return 1701657031800350720L;
    }
}
