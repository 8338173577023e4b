/*
 * Stand-in for the host platform's organisation service: the company an org belongs to is the
 * bos_org it refers to by "company" in the store (an org with none is its own company when it
 * is an accounting org, "fisaccounting"). Business relations between orgs of two functions
 * (views such as "05" inventory, "10" accounting) are the store's bos_org_bizrelation rows.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class OrgUnitServiceHelper {

    /** The org's company as {id, number, name}, or null when it has none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean checkEnable) {
        DynamicObject org = DataStore.find("bos_org", orgId);
        if (org == null) {
            return null;
        }
        DynamicObject company = org.getDynamicObject("company");
        if (company == null && org.getBoolean("fisaccounting")) {
            company = org;
        }
        if (company == null) {
            return null;
        }
        Map<String, Object> found = new HashMap<>();
        found.put("id", company.getPkValue());
        found.put("number", company.getString("number"));
        found.put("name", company.getString("name"));
        return found;
    }

    /**
     * Whether the org has the function (view) numbered so ("05" inventory, "06" quality...): the
     * store's bos_org row lists its functions in "orgfunctions", numbers separated by commas.
     */
    public static boolean checkOrgFunction(Long orgId, String viewType) {
        DynamicObject org = DataStore.find("bos_org", orgId);
        String functions = org == null ? null : org.getString("orgfunctions");
        return functions != null && java.util.Arrays.asList(functions.split(",")).contains(viewType);
    }

    /**
     * The orgs of view fromViewType related to org toOrgId of view toViewType (for an inventory
     * org, "05", the accounting orgs, "10", that entrust it): the fromorg of the store's
     * bos_org_bizrelation rows with those toorg, toview and fromview.
     */
    public static List<Long> getFromOrgs(String toViewType, Long toOrgId, String fromViewType) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("toorg", "=", toOrgId);
        filter.and("toview", "=", toViewType);
        filter.and("fromview", "=", fromViewType);
        for (DynamicObject relation : DataStore.select("bos_org_bizrelation", filter.toArray())) {
            DynamicObject from = relation.getDynamicObject("fromorg");
            if (from != null && !ids.contains(from.getLong("id"))) {
                ids.add(from.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The orgs related to the param's org: {"data": [{"orgId", "isDefault"}]}, from the store's
     * bos_org_bizrelation rows with that fromorg, fromview and toview ("toorg" asked: their toorg;
     * else the rows with that toorg, their fromorg); isDefault is the row's "isdefault".
     */
    public static Map<String, Object> getOrgRelation(kd.bos.org.model.OrgRelationParam param) {
        boolean toOrg = !"fromorg".equals(param.getDirectViewType());
        QFilter filter = new QFilter(toOrg ? "fromorg" : "toorg", "=", param.getOrgId());
        filter.and("fromview", "=", param.getFromViewType());
        filter.and("toview", "=", param.getToViewType());
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject relation : DataStore.select("bos_org_bizrelation", filter.toArray())) {
            DynamicObject org = relation.getDynamicObject(toOrg ? "toorg" : "fromorg");
            if (org != null) {
                Map<String, Object> item = new HashMap<>();
                item.put("orgId", org.getLong("id"));
                item.put("isDefault", relation.getBoolean("isdefault"));
                data.add(item);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }

    /**
     * The orgs of view toViewType that org orgId of view fromViewType relates to (for a business
     * org, its administrative units): the toorg of the store's bos_org_bizrelation rows with that
     * fromorg, fromview and toview; includeSelf puts the org itself first.
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        if (includeSelf) {
            ids.add(orgId);
        }
        QFilter filter = new QFilter("fromorg", "=", orgId);
        filter.and("fromview", "=", fromViewType);
        filter.and("toview", "=", toViewType);
        for (DynamicObject relation : DataStore.select("bos_org_bizrelation", filter.toArray())) {
            DynamicObject to = relation.getDynamicObject("toorg");
            if (to != null && !ids.contains(to.getLong("id"))) {
                ids.add(to.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The administrative units (departments) related to the business orgs: the toorg of the
     * store's bos_org_bizrelation rows from those orgs to the administrative view; onlyDefault
     * keeps the rows marked isdefault.
     */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean onlyDefault) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("fromorg", "in", orgIds);
        filter.and("toview", "=", kd.bos.servicehelper.org.model.OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType());
        for (DynamicObject relation : DataStore.select("bos_org_bizrelation", filter.toArray())) {
            DynamicObject to = relation.getDynamicObject("toorg");
            if (to != null && (!onlyDefault || relation.getBoolean("isdefault")) && !ids.contains(to.getLong("id"))) {
                ids.add(to.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The orgs of a view (such as "05" inventory): bos_org rows whose flag of that view is set
     * ("05" fisinventory, "10" fisaccounting, others every org); includeDisable false leaves out
     * orgs whose enable is false.
     */
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisable) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : DataStore.select("bos_org", new QFilter[0])) {
            boolean ofView = "05".equals(viewNumber) ? org.getBoolean("fisinventory")
                    : !"10".equals(viewNumber) || org.getBoolean("fisaccounting");
            boolean enabled = !org.containsProperty("enable") || org.getBoolean("enable");
            if (ofView && (includeDisable || enabled)) {
                ids.add(org.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The default org of the relation the param asks for (the row marked isdefault, see
     * getOrgRelation), or 0 when it has none.
     */
    public static long getDefaultOrgRelation(kd.bos.org.model.OrgRelationParam param) {
        for (Object item : (List<?>) getOrgRelation(param).get("data")) {
            if (Boolean.TRUE.equals(((Map<?, ?>) item).get("isDefault"))) {
                return (Long) ((Map<?, ?>) item).get("orgId");
            }
        }
        return 0L;
    }

    /** Every org of the relation the param asks for (see getOrgRelation), in the store's order. */
    public static List<Long> getBizRelationOrgIds(kd.bos.org.model.OrgRelationParam param) {
        List<Long> ids = new ArrayList<>();
        for (Object item : (List<?>) getOrgRelation(param).get("data")) {
            ids.add((Long) ((Map<?, ?>) item).get("orgId"));
        }
        return ids;
    }

    /** As getAllToOrg(fromViewType, toViewType, orgId, false): the org itself not among them. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        return getAllToOrg(fromViewType, toViewType, orgId, false);
    }

    /** A filter on bos_org for the enabled orgs of a business view ("05": inventory). */
    public static QFilter getBizOrgFilter(String viewNumber) {
        return new QFilter("id", kd.bos.orm.query.QCP.in, getAllOrgByViewNumber(viewNumber, false));
    }
}
