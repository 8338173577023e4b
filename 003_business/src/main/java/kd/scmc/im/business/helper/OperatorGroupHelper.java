package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务组隔离: a user who belongs to operator groups (bd_operatorgroup of an org, entry
 * operatorgrpentry with operator's user) sees in a bill list only the bills of those groups.
 */
public class OperatorGroupHelper {

    /** Limits the list to bills of the user's operator groups in the orgs, when the user is in any. */
    public static void setOperatorGroupFilter(String appId, SetFilterEvent e, List<Long> mainOrgIds, String entity) {
        // A group counts when its operatorgrpentry has the current user as an operator.
        QFilter filter = new QFilter("operatorgrpentry.operator.user", "=", RequestContext.get().getCurrUserId());
        // A null or empty org list leaves the org out of the condition, so groups of every org
        // count.
        if (mainOrgIds != null && !mainOrgIds.isEmpty()) {
            filter.and("createorg", "in", mainOrgIds);
        }
        List<Object> groups = new ArrayList<>();
        for (DynamicObject group : QueryServiceHelper.query("bd_operatorgroup", "id", filter.toArray())) {
            groups.add(group.getLong("id"));
        }
        // A user in no group gets no filter and sees every bill, not none.
        if (!groups.isEmpty()) {
            e.addCustomQFilter(new QFilter("operatorgroup", "in", groups));
        }
    }
}
