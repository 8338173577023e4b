/*
 * Stand-in for the host platform's org-view service. Here: the orgs the user may use for an
 * entity, as the permission stand-in gives them (the context's permOrgs, else every bos_org).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgViewServiceHelper {

    /** One map per permitted org with its "id" as text; the view type is not told apart here. */
    public static List<Map<String, String>> getAllPermissionOrgs(String entityNum, String viewType) {
        List<Map<String, String>> orgs = new ArrayList<>();
        for (Long id : PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(), null, entityNum, null)) {
            Map<String, String> org = new HashMap<>();
            org.put("id", String.valueOf(id));
            orgs.add(org);
        }
        return orgs;
    }
}
