/*
 * Part of the host stand-in: the other applications' services. A call to service S of app A in
 * cloud C goes to the stand-in class kd.bos.standin.service.C.A.S (first letter upper-cased),
 * whose public method of that name and argument count does the plain work on the store. Every
 * call is recorded, so that the launcher prints what was asked of the other applications; a
 * service with no stand-in class answers null.
 */
package kd.bos.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Services {

    private static final List<Map<String, Object>> CALLS = new ArrayList<>();

    private Services() {
    }

    public static Object invoke(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object[] params = args == null ? new Object[0] : args;
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("service", cloudId + "." + appId + "." + serviceName);
        call.put("method", methodName);
        call.put("args", DataStore.toJson(Arrays.asList(params)));
        CALLS.add(call);
        String className = "kd.bos.standin.service." + cloudId + "." + appId + "."
                + Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1);
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(className + "." + methodName, e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + params.length + " arguments in " + className);
    }

    /** The calls made to other applications since the last clear, in order. */
    public static List<Map<String, Object>> calls() {
        return CALLS;
    }

    public static void clear() {
        CALLS.clear();
    }
}
