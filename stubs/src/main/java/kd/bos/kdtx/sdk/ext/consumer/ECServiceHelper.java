/*
 * Stand-in for the host platform's eventual-consistency service helper: the host would run the
 * provider service later and retry it; here it runs at once, as the stand-in's replacement of the
 * service (its doExecute(param, lastReturn)), and the call is recorded like any other.
 */
package kd.bos.kdtx.sdk.ext.consumer;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.standin.Services;

public class ECServiceHelper {

    public static Object execute(String businessType, String businessInfo, String cloudId, String appId, String serviceName,
            CommonParam param) {
        return Services.invoke(cloudId, appId, serviceName, "doExecute", param, null);
    }
}
