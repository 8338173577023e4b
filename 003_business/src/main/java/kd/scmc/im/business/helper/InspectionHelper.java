package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 质检: asks the quality application which rows need inspection.
 */
public class InspectionHelper {

    /**
     * The id of the business type with this number, or null.
     */
    public static Long getBizTypeId(String number) {
        DynamicObject bizType = QueryServiceHelper.queryOne("bd_biztype", "id", new QFilter("number", "=", number).toArray());
        return bizType == null ? null : bizType.getLong("id");
    }

    /**
     * The ids, as texts, of the rows that need inspection; each row carries id, materialId (the
     * material master), inspectOrgId and bizType.
     */
    @SuppressWarnings("unchecked")
    public static Set<Object> calInspectForApi(List<Map<String, Object>> rows) {
        List<Object> ids = (List<Object>) DispatchServiceHelper.invokeBizService("scmc", "qc", "InspectionService", "needInspect", rows);
        Set<Object> needInspect = new HashSet<>();
        for (Object id : ids) {
            needInspect.add(String.valueOf(id));
        }
        return needInspect;
    }

    /**
     * One row of an inspection question: the supplier, the material master and the inspection org.
     */
    public static JSONObject buildInspectionParam(DynamicObject supplier, DynamicObject material, DynamicObject inspOrg) {
        JSONObject param = new JSONObject();
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        param.put("supplierId", supplier == null ? null : supplier.getPkValue());
        param.put("materialId", master != null ? master.getPkValue() : material == null ? null : material.getPkValue());
        param.put("inspectOrgId", inspOrg == null ? null : inspOrg.getPkValue());
        return param;
    }

    /**
     * The keys of the rows that need inspection.
     */
    public static Set<String> calInspect(Map<String, JSONObject> params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, JSONObject> param : params.entrySet()) {
            Map<String, Object> row = new HashMap<>(param.getValue());
            row.put("id", param.getKey());
            rows.add(row);
        }
        Set<String> needInspect = new HashSet<>();
        calInspectForApi(rows).forEach(id -> needInspect.add((String) id));
        return needInspect;
    }
}
