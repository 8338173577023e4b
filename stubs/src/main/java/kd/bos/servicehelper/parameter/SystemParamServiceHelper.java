/*
 * Stand-in for the host platform's system-parameter service: an application parameter of an org
 * is a field of that org's bos_appparameter row (matched by "app", "org" and, when the key names
 * one, "viewtype"), as kd.bos.param.ParameterReader reads them.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class SystemParamServiceHelper {

    /** The parameter's value for the key's application and org, or null when no row holds it. */
    public static Object loadAppParameterFromCache(AppParam param, String name) {
        for (DynamicObject row : DataStore.all("bos_appparameter")) {
            DynamicObject org = row.getDynamicObject("org");
            if (param.getAppId().equals(row.getString("app")) && org != null
                    && Values.compare(org.getPkValue(), param.getOrgId()) == 0
                    && (param.getViewType() == null || param.getViewType().equals(row.getString("viewtype")))) {
                return row.getValues().get(name);
            }
        }
        return null;
    }
}
