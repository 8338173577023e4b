/*
 * Stand-in for the host platform's eventual-consistency service helper: the host would run the
 * provider service later and retry it; here it runs at once, as the stand-in's replacement of the
 * service (its doExecute(param, lastReturn)), and the call is recorded like any other.
 */
package kd.bos.kdtx.sdk.ext.consumer;

import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.standin.Services;

public class ECServiceHelper {

    public static Object execute(String businessType, String businessInfo, String cloudId, String appId, String serviceName,
            CommonParam param) {
        return Services.invoke(cloudId, appId, serviceName, "doExecute", param, null);
    }

    /**
     * The same for a service named with its database route and business keys; a service of an
     * application that is not deployed (the data file's context "apps") cannot be reached and fails.
     */
    public static Object execute(String businessType, String businessKey, String cloudId, String appId, String routeKey,
            String serviceName, List<String> businessInfo, CommonParam param, Object callback) {
        if (!MetadataServiceHelper.isAppDeployed(appId)) {
            throw new IllegalStateException("application " + cloudId + "." + appId + " is not deployed: " + serviceName + " " + businessInfo);
        }
        return Services.invoke(cloudId, appId, serviceName, "doExecute", param, null);
    }
}
