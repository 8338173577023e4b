/*
 * Stand-in for the host platform's metadata service: an entity's type as the data file defines
 * it, and which applications are deployed (the data file's context "apps"; all, when it names none).
 */
package kd.bos.servicehelper;

import java.util.Collection;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.DataStore;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return DataStore.type(entityNumber);
    }

    public static boolean isAppDeployed(String appNumber) {
        Object apps = RequestContext.get().getValue("apps");
        return apps == null || ((Collection<?>) apps).contains(appNumber);
    }
}
