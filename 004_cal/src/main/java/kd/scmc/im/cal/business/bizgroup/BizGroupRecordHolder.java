/*
 * Collects bizgroup records (im_bgrecord) in memory, keyed by group setting id and group value,
 * then merges them with stored records before saving. Records come in as ready-built objects from
 * addGroupRecord(Set), or are built row by row by addGroupRecord(Row). Each row is grouped by the
 * values of relfields and adds one source entry (type "0") and one destination entry (type "1").
 * setBizGroupSetting and setRelfields must be called before rows are added, because the current
 * setting id and field list are read at add time. saveRecord then loads matching stored records,
 * appends only entries whose bizentryid is not yet present, and saves updated and new records in
 * batches.
 */
package kd.scmc.im.cal.business.bizgroup;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BizGroupRecordHolder {

    /** 成组记录表字段 */
    public static final String GROUPRCORD_SELECTFIELD = "bgsetting.id,groupvalue,iscompleted,createtime,updatetime,type,bizbillid,bizentryid,billno,bookdate,bizdate,material.id,owner.id,baseqty,islastentry,formid,isdel";
    /**
     * Entry fields copied by copyEntry when an incoming entry is merged into a stored record;
     * isdel is not in the list, so it is not copied.
     */
    public static final String[] ENTRYFIELD = {"type", "bizbillid", "bizentryid", "billno", "bookdate", "bizdate", "material",
            "owner", "baseqty", "islastentry", "formid"};

    /**
     * In-memory records as setting id, then group value, then record; filled by both
     * addGroupRecord overloads and read by saveRecord.
     */
    private Map<Long, Map<String, DynamicObject>> groupRecordMap = new HashMap<>(4);
    /**
     * Stored records found by initExistGroupRecord, keyed as "settingId#groupValue".
     */
    private Map<String, DynamicObject> existGroupRecordMap = new HashMap<>(4);
    /**
     * Uses the same key as existGroupRecordMap and holds the bizentryids of stored entries not
     * marked isdel; addEntrySetComplete adds to these sets while merging, so a bizentryid is
     * appended at most once per stored record.
     */
    private Map<String, Set<Long>> existGroupRecordBizEntryIdMap = new HashMap<>(4);
    /**
     * Keys "settingId#bizentryid" of entries already added through addGroupRecord(Row), so one
     * entry line is added only once per setting, even if it shows up in several rows or groups.
     */
    private Set<String> hasRecordBizEntryIds = new HashSet<>(16);
    /**
     * Bill ids seen in any added entry from either overload; returned by getHasRecordBizBillIds.
     */
    private Set<Long> hasRecordBizBillIds = new HashSet<>(16);

    /**
     * Current setting id; every record or entry added afterwards is filed under it, so changing it
     * between adds splits records by setting.
     */
    private Long bizGroupSettingId = 0L;
    private String[] relfields = new String[0];

    private List<DynamicObject> updateRecords = new ArrayList<>(16);
    private List<DynamicObject> newRecords = new ArrayList<>(16);

    public void setBizGroupSetting(Long bizGroupSetting){
        this.bizGroupSettingId = bizGroupSetting;
    }

    public void setRelfields(String[] relfields){
        this.relfields = relfields;
    }

    public Set<Long> getHasRecordBizBillIds() {
        return hasRecordBizBillIds;
    }

    /**
     * Registers prebuilt records under the current setting id; a later record with the same
     * groupvalue replaces the earlier one in the map. Only bill ids are tracked here, so their
     * bizentryids are not added to hasRecordBizEntryIds.
     */
    public void addGroupRecord(Set<DynamicObject> records){
        if(records == null || records.isEmpty()){
            return;
        }

        for (DynamicObject record:records){
            Map<String, DynamicObject> map = groupRecordMap.computeIfAbsent(this.bizGroupSettingId, k -> new HashMap<>(16));
            String groupValue = record.getString("groupvalue");
            map.put(groupValue,record);

            DynamicObjectCollection entry = record.getDynamicObjectCollection("entryentity");
            for(DynamicObject entryRow:entry){
                hasRecordBizBillIds.add(entryRow.getLong("bizbillid"));
            }
        }
    }

    /**
     * Builds or extends one record from a single joined row that holds both src_ and dest_
     * columns.
     */
    public void addGroupRecord(Row row){
        Long dest_bizbillid = row.getLong("dest_bizbillid");
        Long dest_bizentryid = row.getLong("dest_bizentryid");
        String dest_billno = row.getString("dest_billno");
        Date dest_bookdate = row.getDate("dest_bookdate");
        Date dest_bizdate = row.getDate("dest_bizdate");
        Long dest_material = row.getLong("dest_material");
        Long dest_owner = row.getLong("dest_owner");
        BigDecimal dest_baseqty = row.getBigDecimal("dest_baseqty");
        boolean dest_islastentry = row.getBoolean("dest_islastentry");
        String dest_formid = row.getString("dest_formid");

        Long src_bizbillid = row.getLong("src_bizbillid");
        Long src_bizentryid = row.getLong("src_bizentryid");
        String src_billno = row.getString("src_billno");
        Date src_bookdate = row.getDate("src_bookdate");
        Date src_bizdate = row.getDate("src_bizdate");
        Long src_material = row.getLong("src_material");
        Long src_owner = row.getLong("src_owner");
        BigDecimal src_baseqty = row.getBigDecimal("src_baseqty");
        boolean src_islastentry = row.getBoolean("src_islastentry");
        String src_formid = row.getString("src_formid");

        List<String> groupValues = new ArrayList<>(16);

        for (String relfield:relfields){
            groupValues.add(row.getString(relfield));
        }
        // The group value is the relfield values in relfields order, joined by "#"; e.g. relfields
        // {a, b} with row values "10" and "20" gives "10#20".
        String groupValue = String.join("#", groupValues);

        Map<String, DynamicObject> map = groupRecordMap.computeIfAbsent(this.bizGroupSettingId, k -> new HashMap<>(16));
        DynamicObject groupRecord = map.get(groupValue);
        // The first row for a group value creates a new record under the current setting; later
        // rows with the same group value add entries to that record.
        if(groupRecord == null){
            groupRecord = BusinessDataServiceHelper.newDynamicObject("im_bgrecord");
            groupRecord.set("bgsetting", bizGroupSettingId);
            groupRecord.set("groupvalue",groupValue);
            groupRecord.set("createtime",TimeServiceHelper.now());
            groupRecord.set("updatetime",TimeServiceHelper.now());
            map.put(groupValue,groupRecord);
        }

        DynamicObjectCollection entryentity = groupRecord.getDynamicObjectCollection("entryentity");

        // The source entry goes in before the destination entry, and each is skipped if its
        // bizentryid was already recorded for this setting.
        addRecordEntry(src_bizbillid, src_bizentryid, src_billno, src_bookdate, src_bizdate, src_material, src_owner,
                src_baseqty, src_islastentry, src_formid, entryentity,"0");

        addRecordEntry(dest_bizbillid,dest_bizentryid, dest_billno, dest_bookdate, dest_bizdate, dest_material, dest_owner,
                dest_baseqty, dest_islastentry, dest_formid, entryentity,"1");
    }

    private void addRecordEntry(Long bizbillid, Long bizentryid, String billno, Date bookdate, Date bizdate, Long material,
                                Long owner, BigDecimal baseqty, boolean islastentry, String formid, DynamicObjectCollection entryentity, String type) {
        // Set.add returns false for a key seen before, so a repeated entry adds nothing and its
        // bill id is not recorded again.
        if(!hasRecordBizEntryIds.add(this.bizGroupSettingId + "#" + bizentryid)){
            return;
        }

        hasRecordBizBillIds.add(bizbillid);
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
     * The order matters: stored records must be loaded before merging, and merging fills
     * updateRecords and newRecords, which are then saved in that order.
     */
    public void saveRecord(){
        if(groupRecordMap.isEmpty()){
            return;
        }
        //初始化已存在的成组记录
        initExistGroupRecord();

        //增加成组记录分录
        addEntrySetComplete();

        //update
        save2DB(updateRecords);

        //save
        save2DB(newRecords);
    }

    /**
     * Saves in batches of at most 1000 objects; e.g. 2500 records become three save calls of 1000,
     * 1000 and 500.
     */
    private void save2DB(List<DynamicObject> records){
        if(!records.isEmpty()){
            Lists.partition(records,1000).forEach(list -> SaveServiceHelper.save(list.toArray(new DynamicObject[0])));
        }
    }

    /**
     * If no stored record has the same setting and group value, the in-memory record has its
     * completion state resolved and is queued as new. Otherwise only entries with unseen
     * bizentryids are copied into the stored record. That record is stamped, re-resolved and
     * queued for update only when at least one entry was added.
     */
    private void addEntrySetComplete(){
        for (Map.Entry<Long,Map<String, DynamicObject>> mapEntry:groupRecordMap.entrySet()){
            Long settingid = mapEntry.getKey();
            Map<String, DynamicObject> value = mapEntry.getValue();

            for (Map.Entry<String, DynamicObject> mapEntry2 : value.entrySet()){
                String groupvalue = mapEntry2.getKey();
                DynamicObject groupRecord = mapEntry2.getValue();

                String key = settingid + "#" + groupvalue;
                DynamicObject existRecord = existGroupRecordMap.get(key);
                if(existRecord == null){
                    //新增
                    BizGroupRecordCompletedHelper.resolveGroupRecordComplted(groupRecord);
                    newRecords.add(groupRecord);
                    continue;
                }

                Set<Long> bizentryids = existGroupRecordBizEntryIdMap.get(key);

                DynamicObjectCollection existEntry = existRecord.getDynamicObjectCollection("entryentity");
                DynamicObjectCollection entry = groupRecord.getDynamicObjectCollection("entryentity");
                boolean isAddNew = false;
                for (DynamicObject entryRow: entry){
                    Long bizentryid = entryRow.getLong("bizentryid");
                    // bizentryids is never null here, because initExistGroupRecord stores an id
                    // set for every key it puts into existGroupRecordMap.
                    if(bizentryids.add(bizentryid)){
                        DynamicObject newEntry = existEntry.addNew();
                        copyEntry(newEntry, entryRow);

                        isAddNew = true;
                    }
                }

                if(isAddNew){
                    //update
                    existRecord.set("updatetime",TimeServiceHelper.now());

                    BizGroupRecordCompletedHelper.resolveGroupRecordComplted(existRecord);

                    updateRecords.add(existRecord);
                }
            }
        }
    }

    private void copyEntry(DynamicObject newEntry, DynamicObject oldEntry){
        for (String field : ENTRYFIELD){
            newEntry.set(field, oldEntry.get(field));
        }
    }

    /**
     * Loads stored records whose setting id is among the in-memory settings and whose group value
     * is among the in-memory group values. The two IN lists are separate, so a stored pair that is
     * not in memory can be loaded; it is indexed but never looked up.
     */
    private void initExistGroupRecord(){
        Set<Long> setIds = new HashSet<>(16);
        Set<String> groupValues = new HashSet<>(16);
        for (Map.Entry<Long, Map<String, DynamicObject>> mapEntry:groupRecordMap.entrySet()){
            setIds.add(mapEntry.getKey());
            groupValues.addAll(mapEntry.getValue().keySet());
        }

        QFilter filter = new QFilter("bgsetting","in",setIds);
        filter.and("groupvalue","in",groupValues);

        DynamicObject[] existRecords = BusinessDataServiceHelper.load("im_bgrecord",
                GROUPRCORD_SELECTFIELD,
                filter.toArray());
        if(existRecords != null){
            for (DynamicObject existRecord:existRecords){
                Long settingid = existRecord.getLong("bgsetting.id");
                String groupvalue = existRecord.getString("groupvalue");
                String key = settingid + "#" + groupvalue;

                existGroupRecordMap.put(key,existRecord);

                DynamicObjectCollection entry = existRecord.getDynamicObjectCollection("entryentity");
                Set<Long> bizEntryids = new HashSet<>(16);
                for(DynamicObject entryRow:entry){
                    boolean isdel = entryRow.getBoolean("isdel");
                    // Entries marked isdel are left out of the id set, so a matching incoming
                    // entry is appended again as a new entry.
                    if(!isdel){
                        bizEntryids.add(entryRow.getLong("bizentryid"));
                    }
                }
                existGroupRecordBizEntryIdMap.put(key,bizEntryids);
            }
        }
    }
}
