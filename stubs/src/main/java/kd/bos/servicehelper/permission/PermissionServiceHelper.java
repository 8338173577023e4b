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

    /**
     * The ids of the orgs the user may use for the entity: the context's permOrgs, or every
     * bos_org of the store when the context names none.
     */
    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = getAllPermOrgs(userId == null ? 0L : userId, "01", appId, entityNum, permItemId);
        if (!result.hasAllOrgPerm()) {
            return new ArrayList<>(result.getHasPermOrgs());
        }
        List<Long> ids = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject org : kd.bos.standin.DataStore.select("bos_org", new kd.bos.orm.query.QFilter[0])) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    /**
     * 1 when the user holds the permission item on the org (dimension type "DIM_ORG"): the org is
     * one of the context's permOrgs, or the context names none; else 0.
     */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = getAllPermOrgs(userId, dimType, appId, entityNum, permItemId);
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(dimId) ? 1 : 0;
    }

    /** The orgs the user may use at all: the context's permOrgs (all orgs when it names none). */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return getAllPermOrgs(userId, null, null, null, null);
    }
}
