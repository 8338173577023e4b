/*
 * Stand-in for the host platform's user service: the current user of the request context, as the
 * store's bos_user object (one with that id alone when the store lacks it).
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class UserServiceHelper {

    /** The current user; the stand-in holds whole objects, so the selected properties only name what is read. */
    public static DynamicObject getCurrentUser(String selectProperties) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = DataStore.find("bos_user", userId);
        if (user == null) {
            user = new DynamicObject(DataStore.type("bos_user"));
            user.set("id", userId);
        }
        return user;
    }

    /** The id of the request context's user. */
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * The departments of the user: the dpt of its bos_user object's entryentity rows, in order;
     * onlyMain leaves out part-time posts (ispartjob).
     */
    public static java.util.List<Long> getUserDepartment(Long userId, Boolean onlyMain) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        DynamicObject user = DataStore.find("bos_user", userId);
        if (user == null) {
            return ids;
        }
        for (DynamicObject post : user.getDynamicObjectCollection("entryentity")) {
            DynamicObject dept = post.getDynamicObject("dpt");
            if (dept != null && !(Boolean.TRUE.equals(onlyMain) && post.getBoolean("ispartjob"))) {
                ids.add(dept.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The users of the departments: bos_user objects with an entryentity row whose dpt is one of
     * them (the org type and the sub-org and part-time switches are not told apart here).
     */
    public static java.util.Set<Long> getAllUsersOfOrg(int orgType, java.util.List<Long> orgIds, boolean includeSub, boolean onlyMain) {
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("entryentity.dpt", "in", orgIds);
        for (DynamicObject user : kd.bos.standin.DataStore.select("bos_user", filter.toArray())) {
            ids.add(user.getLong("id"));
        }
        return ids;
    }
}
