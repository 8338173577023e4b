package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
        // The quality application's needInspect service takes the rows and returns the ids of
        // those that need inspection.
        List<Object> ids = (List<Object>) DispatchServiceHelper.invokeBizService("scmc", "qc", "InspectionService", "needInspect", rows);
        Set<Object> needInspect = new HashSet<>();
        for (Object id : ids) {
            // Ids become text so a numeric id and its text match the same row.
            needInspect.add(String.valueOf(id));
        }
        return needInspect;
    }

    /**
     * One row of an inspection question: the supplier, the material master and the inspection org.
     */
    public static JSONObject buildInspectionParam(DynamicObject supplier, DynamicObject material, DynamicObject inspOrg) {
        JSONObject param = new JSONObject();
        // The master's id is preferred. A material without masterid is sent under its own id.
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        param.put("supplierId", supplier == null ? null : supplier.getPkValue());
        param.put("materialId", master != null ? master.getPkValue() : material == null ? null : material.getPkValue());
        param.put("inspectOrgId", inspOrg == null ? null : inspOrg.getPkValue());
        return param;
    }

    /**
     * 检验参数(整单): one inspection question per listed row (row index as text) that has a
     * material: the bill's supplier, the row's material and its inspection org (insporg).
     */
    public static Map<String, JSONObject> buildInspectionParams(DynamicObject bill, List<Integer> rows) {
        Map<String, JSONObject> params = new HashMap<>();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        for (Integer row : rows) {
            // Every listed index must lie within billentry.
            DynamicObject entry = entries.get(row);
            DynamicObject material = entry.getDynamicObject("material");
            if (material != null) {
                // The key is the row index as text; calInspect sends it as the row id and returns
                // it for rows that need inspection.
                params.put(String.valueOf(row), buildInspectionParam(bill.getDynamicObject("supplier"), material,
                        entry.getDynamicObject("insporg")));
            }
        }
        return params;
    }

    /**
     * 检验组织: the org that inspects for a requirement org: the org it delegates quality
     * inspection (view "06") to by default, else the org itself when it has that function, else null.
     */
    public static DynamicObject getInspOrg(DynamicObject reqOrg) {
        if (reqOrg == null) {
            return null;
        }
        kd.bos.org.model.OrgRelationParam param = new kd.bos.org.model.OrgRelationParam();
        // The requirement org's primary key must be a Long.
        param.setOrgId((Long) reqOrg.getPkValue());
        param.setToViewType("06");
        param.setDirectViewType("toorg");
        List<Map<String, Object>> related = (List<Map<String, Object>>) kd.bos.servicehelper.org.OrgUnitServiceHelper
                .getOrgRelation(param).get("data");
        for (Map<String, Object> org : related) {
            // Only the default delegated org is taken. Non-default ones never count, even if they
            // are the only ones.
            if (Boolean.TRUE.equals(org.get("isDefault"))) {
                return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(org.get("orgId"), "bos_org");
            }
        }
        boolean inspects = kd.bos.servicehelper.org.OrgUnitServiceHelper.checkOrgFunction((Long) reqOrg.getPkValue(), "06");
        return inspects ? reqOrg : null;
    }

    /**
     * The keys of the rows that need inspection.
     */
    public static Set<String> calInspect(Map<String, JSONObject> params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, JSONObject> param : params.entrySet()) {
            // The row is a copy, so adding "id" leaves the caller's param unchanged.
            Map<String, Object> row = new HashMap<>(param.getValue());
            row.put("id", param.getKey());
            rows.add(row);
        }
        Set<String> needInspect = new HashSet<>();
        // The cast holds because calInspectForApi returns texts.
        calInspectForApi(rows).forEach(id -> needInspect.add((String) id));
        return needInspect;
    }

    /**
     * 进货检验单: the rows of the quality application's incoming inspections (qcp_incominginspct,
     * entry matintoentity) the filters pick, as materialid, unit, qty, inspectionresult, billid,
     * billno and inspsrcbillentity.
     */
    public static DynamicObjectCollection getIncomingInspectInfo(QFilter[] filters) {
        return inspectRows("qcp_incominginspct", "matintoentity", filters);
    }

    /** 货损处理单: the rows of the bad-deal bills (qcp_baddeal, entry materialentry) the filters pick, as above. */
    public static DynamicObjectCollection getBadDealInfo(QFilter[] filters) {
        return inspectRows("qcp_baddeal", "materialentry", filters);
    }

    /** 紧急放行单: the rows of the urgent passes (qcp_urgentpass, entry materialentry) the filters pick, as above. */
    public static DynamicObjectCollection getUrgentpassInfo(QFilter[] filters) {
        return inspectRows("qcp_urgentpass", "materialentry", filters);
    }

    private static DynamicObjectCollection inspectRows(String entity, String entry, QFilter[] filters) {
        String fields = String.join(",", entry + ".materialid materialid", entry + ".unit unit", entry + ".qty qty",
                entry + ".inspectionresult inspectionresult", "id billid", "billno", "billno inspsrcbillentity");
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields, filters);
        for (DynamicObject row : rows) {
            row.set("inspsrcbillentity", entity);
        }
        return rows;
    }

    /**
     * 质检行数量锁定: on a bill drawn from its source, the rows that came through inspection
     * (isinspect) keep the inspected quantity: their quantity and unit fields are locked.
     *
     * @param billId the bill on the screen
     */
    public static void handleQtyEnable(kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view, Long billId) {
        DynamicObjectCollection rows = model.getEntryEntity("billentry");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (row.containsProperty("isinspect") && row.getBoolean("isinspect")) {
                // Only rows flagged isinspect are touched. This never re-enables a row.
                view.setEnable(Boolean.FALSE, i, "qty", "baseqty", "unit", "qtyunit2nd");
            }
        }
    }
}
