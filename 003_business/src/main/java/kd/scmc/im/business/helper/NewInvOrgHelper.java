package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
     * Whether the org has started inventory: an im_invstart row of that org with startstatus B.
     */
    public static boolean isStartInv(Long orgId) {
        // Started means an im_invstart row of the org with startstatus B. Any other status, or no
        // row at all, is not started.
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("startstatus", "=", "B"));
        return QueryServiceHelper.exists("im_invstart", filter.toArray());
    }

    /**
     * The started inventory orgs the current user may use on this form, each as {id, number,
     * name} (ids as texts).
     */
    public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(String formId, String appId) {
        long userId = RequestContext.get().getCurrUserId();
        // Permissions are read for this app and form with the view permission item.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "05", appId, formId, PERM_ITEM_VIEW);
        QFilter filter = new QFilter("startstatus", "=", "B");
        // With permission on all orgs, no org condition is added and every started org is
        // returned.
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
        List<Map<String, String>> orgs = new ArrayList<>();
        // One map per im_invstart row. Unlike getStartedInvOrgsIds, rows are not made distinct
        // here.
        for (DynamicObject started : QueryServiceHelper.query("im_invstart", "org.id,org.number,org.name", filter.toArray())) {
            Map<String, String> org = new HashMap<>(4);
            org.put("id", started.getString("org.id"));
            org.put("number", started.getString("org.number"));
            org.put("name", started.getString("org.name"));
            orgs.add(org);
        }
        return orgs;
    }

    /** Those of the orgs given (each {id, number, name}) whose inventory is started, in their order. */
    public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(List<Map<String, String>> permissionOrgs) {
        List<Map<String, String>> orgs = new ArrayList<>();
        // Returning early on empty input means no query runs with an empty in list.
        if (permissionOrgs.isEmpty()) {
            return orgs;
        }
        List<Long> orgIds = new ArrayList<>(permissionOrgs.size());
        // The ids are texts in the maps and are parsed to Long for the query. A non-numeric id
        // throws NumberFormatException.
        permissionOrgs.forEach(org -> orgIds.add(Long.valueOf(org.get("id"))));
        List<String> started = new ArrayList<>();
        QFilter filter = new QFilter("startstatus", "=", "B").and(new QFilter("org", "in", orgIds));
        for (DynamicObject row : QueryServiceHelper.query("im_invstart", "org.id", filter.toArray())) {
            started.add(row.getString("org.id"));
        }
        // The result keeps the order of the given list, not the query's. Ids are compared as texts
        // in the form getString returns them.
        for (Map<String, String> org : permissionOrgs) {
            if (started.contains(org.get("id"))) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    /**
     * The business orgs the current user may use on this form, each as {id, number, name} (ids as
     * texts).
     */
    public static List<Map<String, String>> getPermissionOrgsByAppId(String formId, String appId) {
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "05", appId, formId, PERM_ITEM_VIEW);
        // A null filter stands for all-org permission. Then bos_org is queried with no condition
        // and every org is returned.
        QFilter filter = permOrgs.hasAllOrgPerm() ? null : new QFilter("id", "in", permOrgs.getHasPermOrgs());
        List<Map<String, String>> orgs = new ArrayList<>();
        for (DynamicObject permOrg : QueryServiceHelper.query("bos_org", "id,number,name",
                filter == null ? new QFilter[0] : filter.toArray())) {
            Map<String, String> org = new HashMap<>(4);
            org.put("id", permOrg.getString("id"));
            org.put("number", permOrg.getString("number"));
            org.put("name", permOrg.getString("name"));
            orgs.add(org);
        }
        return orgs;
    }

    /** The ids of the business orgs the current user may use on this form (see getPermissionOrgsByAppId). */
    public static Object[] getHasPermission(String formId, String appId) {
        // This runs the org query again and parses each text id back to Long.
        return getPermissionOrgsByAppId(formId, appId).stream().map(org -> Long.valueOf(org.get("id"))).toArray();
    }

    /** The orgs given that have started inventory, as drop-down items (value: the org id). */
    public static List<ComboItem> getHasPermissionAndStartedInvOrgFilterColumns(List<Map<String, String>> permissionOrgs) {
        List<ComboItem> items = new ArrayList<>();
        if (permissionOrgs.isEmpty()) {
            return items;
        }
        List<Long> orgIds = new ArrayList<>(permissionOrgs.size());
        permissionOrgs.forEach(org -> orgIds.add(Long.valueOf(org.get("id"))));
        QFilter filter = new QFilter("startstatus", "=", "B").and(new QFilter("org", "in", orgIds));
        List<Long> started = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("im_invstart", "org.id", filter.toArray())) {
            // Here ids are compared as Long, so a match does not depend on the text form of the
            // given id.
            started.add(row.getLong("org.id"));
        }
        for (Map<String, String> org : permissionOrgs) {
            if (started.contains(Long.valueOf(org.get("id")))) {
                // The item shows the org name; its value is the id text as given.
                items.add(new ComboItem(new LocaleString(org.get("name")), org.get("id")));
            }
        }
        return items;
    }

    /** The ids of the started inventory orgs the current user may use on this form. */
    public static Object[] getHasPermissionAndStartedInvOrgIds(String formId, String appId) {
        return getHasPermissionAndStartedInvOrg(formId, appId).stream().map(org -> Long.valueOf(org.get("id"))).toArray();
    }

    /**
     * The inventory org a form opens with: the user's current org when it is one of the started
     * orgs the user may use on this form, else the first of them; null when there is none.
     */
    public static DynamicObject getDefaultInvOrg(String formId, String appId) {
        List<Map<String, String>> orgs = getHasPermissionAndStartedInvOrg(formId, appId);
        if (orgs.isEmpty()) {
            return null;
        }
        // The current org id is turned to text so it can be compared with the text ids of the
        // list.
        String currentOrgId = String.valueOf(RequestContext.get().getOrgId());
        // The current org is used only when it is among the started, permitted orgs. Otherwise the
        // first row the query returned is used.
        String orgId = orgs.stream().map(org -> org.get("id")).filter(currentOrgId::equals).findFirst()
                .orElse(orgs.get(0).get("id"));
        // The org is loaded from the bos_org cache, not taken from the im_invstart row.
        return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgId), "bos_org");
    }

    /** The ids of every org that has started inventory (im_invstart with startstatus B). */
    public static Long[] getStartedInvOrgsIds() {
        QFilter filter = new QFilter("startstatus", "=", "B");
        // distinct drops repeats when an org has more than one started row.
        return QueryServiceHelper.query("im_invstart", "org.id", filter.toArray()).stream()
                .map(row -> row.getLong("org.id")).distinct().toArray(Long[]::new);
    }
}
