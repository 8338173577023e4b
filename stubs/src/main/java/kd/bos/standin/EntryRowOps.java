/*
 * Part of the host stand-in: the supply-chain extension's entry-row split on a bill screen. The
 * launcher kind "entryrowop" opens the bill in a view, splits one entry row into new rows below
 * it (each a copy of the row's values, with its own id), then hands the split to the entry-row
 * operation plug-ins so that they share the quantities out. Bill plug-ins named with them join the
 * screen and hear the changes the split makes (base quantity and amount follow the quantity).
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;

public final class EntryRowOps {

    private EntryRowOps() {
    }

    /** entryrowop ENTITY CLASS... --pk ID --split ENTRY#ROW#COUNT (ROW from 0): prints the entry after the split, or the error. */
    public static Map<String, Object> split(String entity, List<String> args) {
        Services.clear();
        BillModel model = new BillModel(entity);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entity);
        FormView view = new FormView(entity, model, parameter);
        String pk = args.get(args.indexOf("--pk") + 1);
        model.load(pk.matches("\\d+") ? Long.valueOf(pk) : pk);
        String[] split = args.get(args.indexOf("--split") + 1).split("#");
        String entryKey = split[0];
        int srcRow = Integer.parseInt(split[1]);
        List<Integer> newRows = new ArrayList<>();
        DynamicObject source = model.getEntryRowEntity(entryKey, srcRow);
        for (int i = 1; i <= Integer.parseInt(split[2]); i++) {
            int row = model.insertEntryRow(entryKey, srcRow + i);
            DynamicObject copy = model.getEntryRowEntity(entryKey, row);
            source.getValues().forEach((field, value) -> {
                if (!"id".equals(field) && !"seq".equals(field)) {
                    copy.set(field, value);
                }
            });
            newRows.add(row);
        }
        Map<String, Object> printed = new LinkedHashMap<>();
        try {
            for (String className : args) {
                if (!className.startsWith("--") && !args.get(Math.max(0, args.indexOf(className) - 1)).startsWith("--")) {
                    Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
                    if (plugin instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                        // a bill plug-in of the screen: it hears the changes the split makes
                        view.addPlugin((kd.bos.form.plugin.AbstractFormPlugin) plugin);
                        continue;
                    }
                    ((IEntryRowOpFormPlugin) plugin).calQtyTypeFields(new EntryRowOpArgs(view, entryKey, srcRow, newRows));
                }
            }
            printed.put("success", true);
        } catch (KDBizException e) {
            printed.put("success", false);
            printed.put("message", e.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create the plug-in", e);
        }
        printed.put("newRows", newRows);
        printed.put(entryKey, DataStore.toJson(model.getEntryEntity(entryKey)));
        return printed;
    }
}
