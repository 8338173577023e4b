/*
 * Stand-in for the host platform's message compiler of early warnings. A message expression names
 * fields in braces ("{material.name} 可用 {avbbaseqty}"); each field is resolved against the entity
 * of the warning's data source (getEarlyWarn().getDataSourceId()): a field whose first segment that
 * entity has takes the row's value (the merged message, which has no row, the field's name), any
 * other field is left empty.
 */
package kd.bos.service.earlywarn.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class DefaultBillMessageCompiler {

    public String getSingleMessage(String expression, List<String> fields, DynamicObject row, EarlyWarnContext context) {
        return compile(expression, fields, row, context);
    }

    public String getMergeMessage(String expression, List<String> fields, EarlyWarnContext context) {
        return compile(expression, fields, null, context);
    }

    private static String compile(String expression, List<String> fields, DynamicObject row, EarlyWarnContext context) {
        MainEntityType type = DataStore.type(context.getEarlyWarn().getDataSourceId());
        String message = expression;
        for (String field : fields) {
            boolean known = type != null && type.getProperty(field.split("\\.")[0]) != null;
            Object value = !known ? null : row == null ? field : row.get(field);
            message = message.replace("{" + field + "}", value == null ? "" : Values.toText(value));
        }
        return message;
    }
}
