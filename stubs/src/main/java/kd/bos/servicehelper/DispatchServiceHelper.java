/*
 * Stand-in for the host platform's dispatch service: a call to another application's service goes
 * to the stand-in's replacement of that service.
 */
package kd.bos.servicehelper;

import kd.bos.standin.Services;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        return Services.invoke(cloudId, appId, serviceName, methodName, paras);
    }
}
