/*
 * Stand-in for the host platform's bill import plug-in: the import engine hands it the bills of
 * an import file, and its save makes the bills of the entity from them (new ones marked as
 * imported, billcretype 1, or the stored bills their ids name) and saves them. A base-data field
 * of a row is a map naming its value by "importprop" (default "number"), or by "id"; its entity
 * is the one the entity's field refers to, or the map's "ref".
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Values;

public abstract class ImportPlugin {

    private String billFormId;

    /** The entity the file's bills are imported into. */
    public String getBillFormId() {
        return billFormId;
    }

    /** The engine's call: the bills of a file for an entity, and the log their messages go to. */
    public ApiResult importBills(String billFormId, List<ImportBillData> rowdatas, ImportLogger logger) {
        this.billFormId = billFormId;
        return save(rowdatas, logger);
    }

    /** Makes the bills of the rows and saves them; a row whose bill cannot be made is logged as failed. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<DynamicObject> bills = new ArrayList<>(rowdatas.size());
        Map<Object, Integer> billToIndex = new HashMap<>(16);
        for (ImportBillData rowdata : rowdatas) {
            DynamicObject bill = toBill(rowdata, logger);
            if (bill != null) {
                bills.add(bill);
                billToIndex.put(bill, rowdata.getStartIndex());
            }
        }
        if (bills.isEmpty()) {
            return ApiResult.fail("没有可保存的单据。");
        }
        DynamicObject[] dataEntities = bills.toArray(new DynamicObject[0]);
        OperationResult result = OperationServiceHelper.executeOperate("save", billFormId, dataEntities, OperateOption.create());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            for (DynamicObject bill : dataEntities) {
                if (bill.getPkValue().equals(info.getPkValue())) {
                    ImportLogger log = logger.log(billToIndex.get(bill), info.getMessage());
                    if (info.getLevel() != ErrorLevel.Warning) {
                        log.fail();
                    }
                }
            }
        }
        if (result.getSuccessPkIds().isEmpty()) {
            return ApiResult.fail(result.getMessage());
        }
        return ApiResult.success(result.getSuccessPkIds());
    }

    private DynamicObject toBill(ImportBillData rowdata, ImportLogger logger) {
        JSONObject data = rowdata.getData();
        Long id = data.getLong("id");
        DynamicObject bill;
        if (id == null) {
            bill = BusinessDataServiceHelper.newDynamicObject(billFormId);
            bill.set("billcretype", "1");
        } else {
            bill = BusinessDataServiceHelper.loadSingle(id, billFormId);
            if (bill == null) {
                logger.log(rowdata.getStartIndex(), String.format("单据%s不存在。", id)).fail();
                return null;
            }
        }
        String error = bind(bill, EntityMetadataCache.getDataEntityType(billFormId), data);
        if (error != null) {
            logger.log(rowdata.getStartIndex(), error).fail();
            return null;
        }
        return bill;
    }

    /** Sets the row's values on the object: entries row by row, base data looked up; null when all bound, else the error. */
    @SuppressWarnings("unchecked")
    private static String bind(DynamicObject object, DynamicObjectType type, Map<String, Object> data) {
        for (Map.Entry<String, Object> field : data.entrySet()) {
            String key = field.getKey();
            Object value = field.getValue();
            if ("id".equals(key) || "rowNum".equals(key) || value == null) {
                continue;
            }
            if (value instanceof List) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                rows.clear();
                for (Object row : (List<Object>) value) {
                    String error = bind(rows.addNew(), rows.getDynamicObjectType(), (Map<String, Object>) row);
                    if (error != null) {
                        return error;
                    }
                }
            } else if (value instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) value;
                DynamicProperty property = type.getProperty(key);
                Object entity = map.getOrDefault("ref", property == null ? null : property.getBaseEntityId());
                String prop = String.valueOf(map.getOrDefault("importprop", "number"));
                QFilter filter = map.get("id") != null ? new QFilter("id", "=", map.get("id")) : new QFilter(prop, "=", map.get(prop));
                DynamicObject baseData = entity == null ? null : BusinessDataServiceHelper.loadSingleFromCache(entity.toString(), "id", filter.toArray());
                if (baseData == null) {
                    return String.format("字段%1$s的值%2$s在系统中不存在。", key, map.get(prop));
                }
                object.set(key, baseData);
            } else {
                object.set(key, value instanceof String ? Values.parseText((String) value) : value);
            }
        }
        return null;
    }
}
