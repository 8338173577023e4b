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
        List<Object> ids = isolatedWarehouses(List.of(org.getLong("id")));
        if (ids.isEmpty()) {
            return Boolean.FALSE;
        }
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
        return Boolean.TRUE;
    }

    /** Limits a bill list to bills whose rows use the user's warehouses of the orgs, when the user is limited. */
    public static void setWareHoseFilter(String appId, SetFilterEvent e, List<Long> orgIds, String entity) {
        List<Object> ids = isolatedWarehouses(orgIds);
        if (!ids.isEmpty()) {
            e.addCustomQFilter(new QFilter("billentry.warehouse", "in", ids));
        }
    }

    private static List<Object> isolatedWarehouses(List<Long> orgIds) {
        List<Object> ids = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return ids;
        }
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("org", "in", orgIds);
        for (DynamicObject row : QueryServiceHelper.query("im_warehouseisolate", "warehouse", filter.toArray())) {
            ids.add(row.getLong("warehouse"));
        }
        return ids;
    }

    /**
     * The filter of a warehouse F7 for the orgs: the user's warehouses of those orgs when the user
     * is limited there; null when not.
     */
    public static QFilter getCustomWarehouseF7Filter(String formId, List<Long> orgIds) {
        List<Object> ids = isolatedWarehouses(orgIds);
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
        List<Object> ids = isolatedWarehouses(orgIds);
        return ids.isEmpty() ? null : new QFilter("billentry.warehouse", "in", ids);
    }
}
