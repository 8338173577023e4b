/*
 * Part of the host stand-in: the other applications' services. A call to service S of app A in
 * cloud C goes to the stand-in class kd.bos.standin.service.C.A.S (first letter upper-cased),
 * whose public method of that name and argument count does the plain work on the store. Every
 * call is recorded, so that the launcher prints what was asked of the other applications; a
 * service with no stand-in class is looked for among the project's own services (kd.<cloud>.<app>.mservice:
 * the class named as the service, or with "Impl"). An unknown name in one of the project's own
 * applications is an error, as on the host; a service of another application with no stand-in
 * class answers null.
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
            type = ownService(cloudId, appId, serviceName);
            if (type == null) {
                return null;
            }
        }
        List<Method> methods = new ArrayList<>(Arrays.asList(type.getMethods()));
        for (Class<?> declaring = type; declaring != Object.class; declaring = declaring.getSuperclass()) {
            // a method the service declares for the host alone (an eventual-consistency doExecute)
            Arrays.stream(declaring.getDeclaredMethods()).filter(m -> m.getName().equals(methodName)
                    && !java.lang.reflect.Modifier.isPublic(m.getModifiers())
                    && !java.lang.reflect.Modifier.isAbstract(m.getModifiers())).forEach(m -> {
                        m.setAccessible(true);
                        methods.add(m);
                    });
        }
        for (Method method : methods) {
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

    /**
     * The project's own service class of an application of the cloud (kd.<cloud>.<app>): the class
     * under its mservice package named as the service, or the service name with "Impl"; null for
     * another application, an error for an unknown name of the project's own.
     */
    private static Class<?> ownService(String cloudId, String appId, String serviceName) {
        String name = Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1);
        String root = "kd/" + cloudId + "/" + appId + "/mservice";
        boolean own = false;
        try {
            java.util.Enumeration<java.net.URL> roots = Thread.currentThread().getContextClassLoader().getResources(root);
            while (roots.hasMoreElements()) {
                java.net.URL url = roots.nextElement();
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                java.nio.file.Path dir = java.nio.file.Paths.get(url.toURI());
                own = true;
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(dir)) {
                    java.util.Optional<java.nio.file.Path> found = files.filter(f -> f.getFileName().toString().equals(name + ".class")
                            || f.getFileName().toString().equals(name + "Impl.class")).sorted().findFirst();
                    if (found.isPresent()) {
                        String relative = dir.relativize(found.get()).toString().replace(java.io.File.separatorChar, '.');
                        return Class.forName(root.replace('/', '.') + "." + relative.substring(0, relative.length() - 6));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot look for the service " + serviceName, e);
        }
        if (own) {
            throw new kd.bos.exception.KDException(null, new kd.bos.exception.ErrorCode("serviceNotFound", "no service " + serviceName + " in " + cloudId + "." + appId));
        }
        return null;
    }

    /** The calls made to other applications since the last clear, in order. */
    public static List<Map<String, Object>> calls() {
        return CALLS;
    }

    public static void clear() {
        CALLS.clear();
    }
}
