package kd.scmc.im.business.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织: the orgs the current user may use on a form, and the orgs below an org.
 */
public class OrgHelper {

    /** 查看权限项 */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /** The ids of the orgs the current user may use on the form (of the inventory application). */
    public static List<Long> getHasPermissionOrg(String formId) {
        // The app is fixed to im and the permission item is the view item, whatever form is
        // passed.
        return PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(), "im", formId,
                PERM_ITEM_VIEW);
    }

    /**
     * The org (such as a department picked in the field) and, with includeSub, every org below it
     * in the administrative tree.
     */
    public static List<Long> getChildOrgId(String formId, Long orgId, Boolean includeSub, String field) {
        // Without includeSub only the first id of the list is kept. Boolean.TRUE.equals makes a
        // null includeSub count as false.
        List<Long> ids = OrgServiceHelper.getOrgAllSubIds(orgId, "01", true);
        return Boolean.TRUE.equals(includeSub) ? ids : ids.subList(0, 1);
    }
}
