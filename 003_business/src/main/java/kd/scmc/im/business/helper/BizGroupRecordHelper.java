package kd.scmc.im.business.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.helper.InvDbParamHelper;

/**
 * 业务组模式成组关系记录: in the business-group mode (inventory parameter "bizgroupmodel"), each
 * submitted bill gets a record (im_bgrecord) whose rows (entryentity) are its own rows on one side
 * (type "1" destination, "0" source) and the rows it was pushed from on the other; a record is
 * completed while both sides hold rows that are not deleted.
 */
public class BizGroupRecordHelper {

    private static final String RECORD = "im_bgrecord";

    /** Whether the business-group mode is on. */
    public static boolean isBizGroupModel() {
        return InvDbParamHelper.getInvDbParam("bizgroupmodel");
    }

    /**
     * 生成成组关系记录: one record per bill, the bill's records so far replaced.
     *
     * @param ids the bills
     * @param formId their entity number
     * @param isByDestBill true: the bills are the destination and the rows they come from the source
     */
    public static void createRecord(Set<Long> ids, String formId, boolean isByDestBill) {
        // The bills' rows are removed outright first, so resubmitting a bill never adds a second
        // set of its rows.
        deleteRecord(ids, formId, true);
        String ownType = isByDestBill ? "1" : "0";
        for (DynamicObject bill : BusinessDataServiceHelper.load(formId, "id,billentry.baseqty,billentry.srcbillentity,"
                + "billentry.srcbillid,billentry.srcbillentryid", new QFilter("id", "in", ids).toArray())) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
            // The group value is the entity number and bill id joined by "#", e.g. formId "x" and
            // bill 123 give "x#123".
            record.set("groupvalue", formId + "#" + bill.getPkValue());
            DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                addRow(rows, ownType, formId, bill.getPkValue(), entry.getPkValue(), entry);
                // Source rows are added only for destination bills whose row names a source entity
                // and a non-zero source bill id. Without them the record holds one side only and
                // complete marks it not completed.
                if (isByDestBill && entry.getString("srcbillentity") != null && entry.getLong("srcbillid") != 0L) {
                    // The source row carries the destination row's baseqty, not a quantity read
                    // from the source bill.
                    addRow(rows, "0", entry.getString("srcbillentity"), entry.get("srcbillid"), entry.get("srcbillentryid"), entry);
                }
            }
            complete(record);
            // One save per bill, so a failure partway leaves the earlier bills' records saved.
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
    }

    /**
     * 删除成组关系记录明细: the bills' rows are removed (isDelete) or marked deleted; a record left
     * without a source or a destination row is deleted as a whole.
     *
     * @param ids the bills
     * @param formId their entity number
     * @param isDelete true physical removal (unsubmit), false logical (unaudit)
     */
    public static void deleteRecord(Set<Long> ids, String formId, boolean isDelete) {
        for (DynamicObject record : BusinessDataServiceHelper.load(RECORD, "id,entryentity",
                new QFilter("entryentity.bizbillid", "in", ids).toArray())) {
            DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
            // With isDelete false nothing is removed here; the next line marks the rows instead.
            rows.removeIf(row -> isDelete && isOf(row, ids, formId));
            // After a physical removal no matching row is left, so this marking only takes effect
            // in the logical case.
            rows.stream().filter(row -> isOf(row, ids, formId)).forEach(row -> row.set("isdel", Boolean.TRUE));
            // These checks count rows marked deleted too, so a logically deleted side keeps the
            // record, and complete sets it not completed.
            boolean hasSrc = rows.stream().anyMatch(row -> "0".equals(row.getString("type")));
            boolean hasDest = rows.stream().anyMatch(row -> "1".equals(row.getString("type")));
            if (hasSrc && hasDest) {
                complete(record);
                SaveServiceHelper.save(new DynamicObject[] {record});
            } else {
                // The whole record goes by id, taking with it the rows of the other bills still in
                // it.
                DeleteServiceHelper.delete(RECORD, new QFilter("id", "=", record.getPkValue()).toArray());
            }
        }
    }

    private static boolean isOf(DynamicObject row, Set<Long> ids, String formId) {
        // Entity and bill id must both match; the same id under another entity number is left
        // alone.
        return formId.equals(row.getString("formid")) && ids.contains(row.getLong("bizbillid"));
    }

    private static void addRow(DynamicObjectCollection rows, String type, String formId, Object billId, Object entryId,
            DynamicObject entry) {
        DynamicObject row = rows.addNew();
        row.set("type", type);
        row.set("formid", formId);
        row.set("bizbillid", billId);
        row.set("bizentryid", entryId);
        row.set("baseqty", entry.getBigDecimal("baseqty"));
        row.set("isdel", Boolean.FALSE);
    }

    /** Completed while rows not deleted are on both sides; the update time is stamped. */
    private static void complete(DynamicObject record) {
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
        boolean hasSrc = rows.stream().anyMatch(row -> "0".equals(row.getString("type")) && !row.getBoolean("isdel"));
        boolean hasDest = rows.stream().anyMatch(row -> "1".equals(row.getString("type")) && !row.getBoolean("isdel"));
        record.set("iscompleted", hasSrc && hasDest);
        record.set("updatetime", new Date());
    }
}
