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
}
