package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库隔离: the warehouses a user may work with in an org (im_warehouseisolate rows of user, org
 * and warehouse). A user without rows in an org is not limited there.
 */
public class WareHouseIsolateHelper {

    /** Limits a warehouse F7 to the user's warehouses of the org; false when the user is not limited. */
    public static Boolean setWareHouseIsolateF7Filter(String formId, DynamicObject org, ListShowParameter showParameter) {
        // The user is limited in the org as soon as any isolation row exists for the user there.
        List<Object> ids = isolatedWarehouses(List.of(org.getLong("id")));
        if (ids.isEmpty()) {
            // False leaves the F7's filter unchanged.
            return Boolean.FALSE;
        }
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
        return Boolean.TRUE;
    }

    /** Limits a bill list to bills whose rows use the user's warehouses of the orgs, when the user is limited. */
    public static void setWareHoseFilter(String appId, SetFilterEvent e, List<Long> orgIds, String entity) {
        // A null org list, or orgs where the user is limited in none, add no filter.
        QFilter filter = isolateQFilter(orgIds, "billentry.warehouse");
        if (filter != null) {
            e.addCustomQFilter(filter);
        }
    }

    /**
     * The user's warehouse ids in the orgs of a multi-org field's rows ("fbasedataid"), where the
     * user is limited, with every warehouse of the others; empty when limited in none.
     */
    public static List<Long> getWarehouseIds(kd.bos.dataentity.entity.DynamicObjectCollection orgRows, String appId, boolean onlyEnable) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : orgRows) {
            DynamicObject org = row.getDynamicObject("fbasedataid");
            // The org is read from the loaded base data when present, otherwise from its id
            // column.
            orgIds.add(org != null ? org.getLong("id") : row.getLong("fbasedataid_id"));
        }
        List<Long> ids = new ArrayList<>();
        for (Object id : allowedWarehouses(orgIds)) {
            ids.add((Long) id);
        }
        return ids;
    }

    /**
     * The user's warehouses of the orgs where the user is limited, with every warehouse of the
     * others; empty when limited in none.
     */
    private static List<Object> allowedWarehouses(List<Long> orgIds) {
        List<Long> isolateOrgs = new ArrayList<>();
        List<Long> notIsolateOrgs = new ArrayList<>();
        buildIsolateList(orgIds, isolateOrgs, notIsolateOrgs);
        List<Object> ids = isolatedWarehouses(isolateOrgs);
        // When the user is limited in no org, the result stays empty, and callers read empty as no
        // limit. The other orgs' warehouses are added only when some org is limited.
        if (!ids.isEmpty()) {
            ids.addAll(WarehouseHelper.getAllWarehouse(new ArrayList<>(notIsolateOrgs)));
        }
        return ids;
    }

    private static List<Object> isolatedWarehouses(List<Long> orgIds) {
        List<Object> ids = new ArrayList<>();
        // Empty or null orgs give an empty list without a query.
        if (orgIds == null || orgIds.isEmpty()) {
            return ids;
        }
        // This uses the current request's user, unlike getWarehouseByUserIdAndOrgId, which takes a
        // user.
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("org", "in", orgIds);
        for (DynamicObject row : QueryServiceHelper.query("im_warehouseisolate", "warehouse", filter.toArray())) {
            ids.add(row.getLong("warehouse"));
        }
        return ids;
    }

    private static QFilter isolateQFilter(List<Long> orgIds, String field) {
        if (orgIds == null) {
            return null;
        }
        List<Long> isolateOrgs = new ArrayList<>();
        List<Long> notIsolateOrgs = new ArrayList<>();
        buildIsolateList(orgIds, isolateOrgs, notIsolateOrgs);
        // With no limited org the list is not filtered at all.
        if (isolateOrgs.isEmpty()) {
            return null;
        }
        // Bills of limited orgs must use one of the user's warehouses there. For example, with A
        // limited to W1 and B not limited, the filter is org in (B) or (org in (A) and field in
        // (W1)).
        QFilter filter = new QFilter("org", "in", isolateOrgs).and(new QFilter(field, "in", isolatedWarehouses(isolateOrgs)));
        return notIsolateOrgs.isEmpty() ? filter : new QFilter("org", "in", notIsolateOrgs).or(filter);
    }

    /**
     * The filter of a warehouse F7 for the orgs: the user's warehouses of the orgs where the user
     * is limited, with every warehouse of the others; null when limited in none.
     */
    public static QFilter getCustomWarehouseF7Filter(String formId, List<Long> orgIds) {
        if (orgIds == null) {
            return null;
        }
        List<Object> ids = allowedWarehouses(orgIds);
        // An empty org list also gives null, because nothing is limited.
        return ids.isEmpty() ? null : new QFilter("id", "in", ids);
    }

    /** As getCustomWarehouseF7Filter for one org (null without an org). */
    public static QFilter getCustomWarehouseF7Filter(String formId, DynamicObject org) {
        return org == null ? null : getCustomWarehouseF7Filter(formId, List.of(org.getLong("id")));
    }

    /**
     * The filter of a bill list for the orgs: bills whose rows use the user's warehouses when the
     * user is limited there; null when not.
     */
    public static QFilter getWareHoseFilter(String appId, List<Long> orgIds, String formId) {
        return isolateQFilter(orgIds, "billentry.warehouse");
    }

    /**
     * The filter of the org-warehouse rows of an entity (close account...) for the orgs: rows of
     * those orgs whose {@code field} is one of the user's warehouses there when the user is
     * limited; null when not.
     */
    public static QFilter getCAWHIsolateQFilter(String appId, List<Long> orgIds, String entity, String field) {
        return isolateQFilter(orgIds, field);
    }

    /**
     * The user's warehouses (their ids as "id") in the orgs where the user is limited, the
     * isolation rows narrowed by the filter given (null: none).
     */
    public static List<DynamicObject> getWarehouseByUserIdAndOrgId(Long userId, List<Long> orgIds, QFilter filter) {
        List<DynamicObject> warehouses = new ArrayList<>();
        // Empty or null orgs give an empty list without a query.
        if (orgIds == null || orgIds.isEmpty()) {
            return warehouses;
        }
        QFilter of = new QFilter("user", "=", userId).and("org", "in", orgIds);
        if (filter != null) {
            of.and(filter);
        }
        // Each element carries only the warehouse's id, as "id".
        warehouses.addAll(QueryServiceHelper.query("im_warehouseisolate", "warehouse.id as id", of.toArray()));
        return warehouses;
    }

    /** Sorts the orgs into those where the current user is limited to some warehouses and the others. */
    public static void buildIsolateList(List<Long> orgIds, List<Long> isolateOrgs, List<Long> notIsolateOrgs) {
        for (Long orgId : orgIds) {
            // This runs one query per org. Callers then query the limited orgs again for their
            // warehouses.
            if (isolatedWarehouses(List.of(orgId)).isEmpty()) {
                notIsolateOrgs.add(orgId);
            } else {
                isolateOrgs.add(orgId);
            }
        }
    }
}
