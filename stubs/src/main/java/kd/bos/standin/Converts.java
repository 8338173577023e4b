/*
 * Part of the host stand-in: the launcher's "convert" kind, which plays the host's conversion
 * (push) of source bills into target bills. Each source bill becomes one target bill: its fields
 * of the same name (not id, billno or billstatus; the target is a new saved-as-draft bill, status
 * A), its entries row by row with the link to the source row kept in srcbillentity, srcbillid and
 * srcbillentryid (new ids throughout). The targets are handed to the convert plug-ins
 * (afterConvert) in the order named and returned unsaved, as the push hands them to the screen.
 * It also plays the write-back of an operation on linked target bills (writeBack), for the
 * write-back plug-ins named to the op kind.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;

public final class Converts {

    private Converts() {
    }

    /** Converts the source bills (those of the "--pk ID" given, else all) with the plug-ins: the targets, or the error. */
    public static Map<String, Object> convert(String source, String target, List<String> args) {
        Operations.clear();
        Services.clear();
        List<String> classNames = new ArrayList<>(args);
        List<String> pks = new ArrayList<>();
        for (int at = classNames.indexOf("--pk"); at >= 0; at = classNames.indexOf("--pk")) {
            pks.add(classNames.remove(at + 1));
            classNames.remove(at);
        }
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        List<DynamicObject> built = new ArrayList<>();
        for (DynamicObject bill : DataStore.all(source)) {
            if (pks.isEmpty() || pks.contains(String.valueOf(bill.getPkValue()))) {
                DynamicObject targetBill = map(source, bill, target);
                targets.AddExtendedDataEntity(target, new ExtendedDataEntity(targetBill, built.size()));
                built.add(targetBill);
            }
        }
        Map<String, Object> printed = new LinkedHashMap<>();
        try {
            for (String className : classNames) {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.initialize(DataStore.type(source), DataStore.type(target));
                plugin.afterConvert(new AfterConvertEventArgs(targets));
            }
            printed.put("success", true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create a convert plug-in of " + classNames, e);
        } catch (RuntimeException e) {
            printed.put("success", false);
            printed.put("error", e.toString());
        }
        List<Object> bills = new ArrayList<>();
        built.forEach(b -> bills.add(DataStore.billToJson(b)));
        printed.put("bills", bills);
        if (!Services.calls().isEmpty()) {
            printed.put("calls", Services.calls());
        }
        return printed;
    }

    /**
     * The write-back of an operation on target bills, with the write-back plug-ins: the context
     * (the target's type, the operation as "Save", "Audit", "UnAudit", "Delete"..., the bill
     * entry as link set), preparePropertys; then, for each entry row linked to a source row
     * (srcbillentity, srcbillid, srcbillentryid), afterCommitAmount of the row's "baseqty" (the
     * row's base quantity, negative when the operation takes it back: unaudit, unsubmit, delete);
     * then, per source entity, afterSaveSourceBill with its linked bills. The stand-in has no
     * write-back rules of its own: the source bills change (and are saved) only as the plug-ins
     * change them.
     */
    public static void writeBack(String operation, String entity, DynamicObject[] bills, List<AbstractWriteBackPlugIn> plugins) {
        if (plugins.isEmpty()) {
            return;
        }
        String opType = Map.of("save", "Save", "submit", "Submit", "audit", "Audit", "unaudit", "UnAudit", "unsubmit", "UnSubmit",
                "delete", "Delete").getOrDefault(operation, operation);
        BigDecimal sign = Set.of("unaudit", "unsubmit", "delete").contains(operation) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        for (AbstractWriteBackPlugIn plugin : plugins) {
            plugin.setContext(billType(entity), opType, new LinkSetItemElement("billentry"));
            plugin.preparePropertys(new kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs());
        }
        Map<String, Map<Object, DynamicObject>> sources = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            for (Map.Entry<String, Object> field : bill.getValues().entrySet()) {
                if (!(field.getValue() instanceof DynamicObjectCollection)) {
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) field.getValue()) {
                    String source = row.containsProperty("srcbillentity") ? row.getString("srcbillentity") : null;
                    DynamicObject sourceBill = source == null || source.isEmpty() ? null : DataStore.find(source, row.get("srcbillid"));
                    if (sourceBill == null) {
                        continue;
                    }
                    sources.computeIfAbsent(source, k -> new LinkedHashMap<>()).put(sourceBill.getPkValue(), sourceBill);
                    AfterCommitAmountEventArgs args = new AfterCommitAmountEventArgs(new WriteBackRuleElement(source, entity), row,
                            new BFRowId(null, null, (Long) bill.getPkValue(), (Long) row.getPkValue()), "baseqty",
                            row.getBigDecimal("baseqty").multiply(sign));
                    plugins.forEach(plugin -> plugin.afterCommitAmount(args));
                }
            }
        }
        for (Map.Entry<String, Map<Object, DynamicObject>> source : sources.entrySet()) {
            DynamicObject[] saved = source.getValue().values().toArray(new DynamicObject[0]);
            AfterSaveSourceBillEventArgs args = new AfterSaveSourceBillEventArgs(billType(source.getKey()), saved);
            plugins.forEach(plugin -> plugin.afterSaveSourceBill(args));
        }
    }

    private static BillEntityType billType(String entity) {
        MainEntityType type = DataStore.type(entity);
        return type instanceof BillEntityType ? (BillEntityType) type : new BillEntityType(entity);
    }

    /** The target bill of one source bill. */
    private static DynamicObject map(String source, DynamicObject bill, String target) {
        DynamicObject targetBill = new DynamicObject(DataStore.type(target));
        for (Map.Entry<String, Object> field : bill.getValues().entrySet()) {
            String name = field.getKey();
            if (field.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = targetBill.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) field.getValue()) {
                    DynamicObject targetRow = DataStore.copy(row);
                    targetRow.set("id", 0L);
                    targetRow.set("srcbillentity", source);
                    targetRow.set("srcbillid", bill.getPkValue());
                    targetRow.set("srcbillentryid", row.getPkValue());
                    rows.add(targetRow);
                }
            } else if (!"id".equals(name) && !"billno".equals(name) && !"billstatus".equals(name)) {
                targetBill.set(name, field.getValue());
            }
        }
        targetBill.set("billstatus", "A");
        DataStore.giveIds(targetBill);
        return targetBill;
    }
}
