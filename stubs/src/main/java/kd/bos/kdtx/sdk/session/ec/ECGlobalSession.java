/*
 * Stand-in for the host platform's eventual-consistency session: a plug-in begins a session,
 * registers another application's service on it and describes it (business type, business keys,
 * sync or async). The host would run the service when the transaction commits and retry it;
 * here a registered service runs at once as the stand-in's replacement (its doExecute(param,
 * lastReturn)), recorded like any other call, and the session keeps its description.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.standin.Services;

public class ECGlobalSession {

    private static final Map<String, Object> SESSION = new LinkedHashMap<>();

    public static void begin(String name, DBRoute route, Propagation propagation) {
        SESSION.clear();
        SESSION.put("name", name);
        SESSION.put("route", route.getRouteKey());
        SESSION.put("propagation", propagation);
    }

    public static Object register(String cloudId, String appId, String serviceName, CommonParam param, String registerKey) {
        SESSION.put("service", cloudId + "." + appId + "." + serviceName);
        return Services.invoke(cloudId, appId, serviceName, "doExecute", param, null);
    }

    public static void setBusinessType(String businessType) {
        SESSION.put("businessType", businessType);
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        SESSION.put("businessInfo", businessInfo);
    }

    public static void setAsync(boolean async) {
        SESSION.put("async", async);
    }
}
