package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 库存组织: the inventory orgs a user may use that have started inventory (im_invstart with
 * startstatus "B").
 */
public class NewInvOrgHelper {

    /** 库存组织的权限项 */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * The started inventory orgs the current user may use on this form, each as {id, number,
     * name} (ids as texts).
     */
    public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(String formId, String appId) {
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "05", appId, formId, PERM_ITEM_VIEW);
        QFilter filter = new QFilter("startstatus", "=", "B");
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
        List<Map<String, String>> orgs = new ArrayList<>();
        for (DynamicObject started : QueryServiceHelper.query("im_invstart", "org.id,org.number,org.name", filter.toArray())) {
            Map<String, String> org = new HashMap<>(4);
            org.put("id", started.getString("org.id"));
            org.put("number", started.getString("org.number"));
            org.put("name", started.getString("org.name"));
            orgs.add(org);
        }
        return orgs;
    }
}
