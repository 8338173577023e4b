/*
 * Stand-in for the host platform's conversion (push) service. Each source bill of the selected rows
 * becomes one target bill (new, status A, unsaved): its header fields of the same name; the
 * selected rows of its entry (all rows when none is named) become rows of the target's entry with
 * their fields of the same name and the link to the source row in srcbillentity, srcbillid and
 * srcbillentryid. A rule of the data file (entity botp_convertrule: source, target, fieldmap
 * "targetfield=sourcefield,..." on the entry rows, "id" the source row's id) maps fields of other
 * names. A source bill or row that the store lacks is reported as failed.
 */
package kd.bos.servicehelper.botp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        ConvertOperationResult result = new ConvertOperationResult();
        Map<String, String> fieldMap = fieldMap(source, target);
        Map<Object, List<ListSelectedRow>> byBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            byBill.computeIfAbsent(row.getPrimaryKeyValue(), k -> new java.util.ArrayList<>()).add(row);
        }
        for (Map.Entry<Object, List<ListSelectedRow>> bill : byBill.entrySet()) {
            DynamicObject sourceBill = DataStore.find(source, bill.getKey());
            if (sourceBill == null) {
                result.getBillReports().add(new SourceBillReport(bill.getKey(), "source bill " + bill.getKey() + " not found"));
                continue;
            }
            DynamicObject targetBill = new DynamicObject(DataStore.type(target));
            for (Map.Entry<String, Object> field : sourceBill.getValues().entrySet()) {
                if (!(field.getValue() instanceof DynamicObjectCollection) && !"id".equals(field.getKey())
                        && !"billno".equals(field.getKey()) && !"billstatus".equals(field.getKey())) {
                    targetBill.set(field.getKey(), field.getValue());
                }
            }
            targetBill.set("billstatus", "A");
            String entryKey = bill.getValue().get(0).getEntryEntityKey();
            DynamicObjectCollection targetRows = targetBill.getDynamicObjectCollection(targetEntry(target, entryKey));
            SourceBillReport report = new SourceBillReport(bill.getKey(), "");
            if (entryKey == null) {
                for (Map.Entry<String, Object> field : sourceBill.getValues().entrySet()) {
                    if (field.getValue() instanceof DynamicObjectCollection) {
                        for (DynamicObject row : (DynamicObjectCollection) field.getValue()) {
                            targetRows.add(row(source, sourceBill, row, targetRows, fieldMap));
                        }
                    }
                }
            }
            for (ListSelectedRow selected : entryKey == null ? List.<ListSelectedRow>of() : bill.getValue()) {
                DynamicObject row = null;
                for (DynamicObject candidate : sourceBill.getDynamicObjectCollection(entryKey)) {
                    if (String.valueOf(candidate.getPkValue()).equals(String.valueOf(selected.getEntryPrimaryKeyValue()))) {
                        row = candidate;
                    }
                }
                final DynamicObject found = row;
                if (row == null) {
                    report.getLinkEntityRowReports().add(new SourceRowReport(selected.getEntryPrimaryKeyValue(), "source row not found"));
                } else if (targetRows.stream().noneMatch(t -> Values.compare(t.get("srcbillentryid"), found.getPkValue()) == 0)) {
                    // A row selected twice is pushed once.
                    targetRows.add(row(source, sourceBill, row, targetRows, fieldMap));
                }
            }
            if (!report.getLinkEntityRowReports().isEmpty()) {
                result.getBillReports().add(report);
            }
            if (!targetRows.isEmpty()) {
                DataStore.giveIds(targetBill);
                result.getTargets().add(targetBill);
            }
        }
        return result;
    }

    /** Pushes as push does, then saves the target bills built (their ids kept). */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = push(args);
        result.getTargets().forEach(DataStore::save);
        return result;
    }

    /** One target row of a source row: same-name fields, the rule's fields, the link. */
    private static DynamicObject row(String source, DynamicObject sourceBill, DynamicObject row, DynamicObjectCollection targetRows,
            Map<String, String> fieldMap) {
        DynamicObject targetRow = new DynamicObject(targetRows.getDynamicObjectType());
        row.getValues().forEach((name, value) -> {
            if (!(value instanceof DynamicObjectCollection) && !"id".equals(name) && !"seq".equals(name)) {
                targetRow.set(name, value);
            }
        });
        fieldMap.forEach((to, from) -> targetRow.set(to, row.get(from)));
        targetRow.set("id", 0L);
        targetRow.set("seq", targetRows.size() + 1);
        targetRow.set("srcbillentity", source);
        targetRow.set("srcbillid", sourceBill.getPkValue());
        targetRow.set("srcbillentryid", row.getPkValue());
        return targetRow;
    }

    /** The target's entry that takes the rows: the one of the source entry's name, else its first, else billentry. */
    private static String targetEntry(String target, String entryKey) {
        String first = null;
        for (Object item : DataStore.type(target).getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (property.getEntryType() != null) {
                if (property.getName().equals(entryKey)) {
                    return entryKey;
                }
                first = first == null ? property.getName() : first;
            }
        }
        return first == null ? "billentry" : first;
    }

    /** The data file's rule fields from source to target ("targetfield" to "sourcefield"). */
    private static Map<String, String> fieldMap(String source, String target) {
        Map<String, String> map = new LinkedHashMap<>();
        if (DataStore.entities().contains("botp_convertrule")) {
            for (DynamicObject rule : DataStore.all("botp_convertrule")) {
                if (source.equals(rule.getString("source")) && target.equals(rule.getString("target"))) {
                    for (String pair : rule.getString("fieldmap").split(",")) {
                        map.put(pair.split("=")[0].trim(), pair.split("=")[1].trim());
                    }
                }
            }
        }
        return map;
    }
}
