/*
 * Stand-in for the host platform's permission service. The data file's context may list the orgs
 * the user may use ("permOrgs": [ids]); without that list the user may use every org.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Values;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        Object permOrgs = RequestContext.get().getValue("permOrgs");
        if (!(permOrgs instanceof List)) {
            return new HasPermOrgResult(true, List.of());
        }
        List<Long> orgIds = new ArrayList<>();
        for (Object orgId : (List<?>) permOrgs) {
            orgIds.add(Values.toDecimal(orgId).longValue());
        }
        return new HasPermOrgResult(false, orgIds);
    }
}
