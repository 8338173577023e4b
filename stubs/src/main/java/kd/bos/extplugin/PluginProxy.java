/*
 * Stand-in for the host platform's plug-in proxy of expand points. The host registers the
 * implementations of a point (such as SCMC_IM_INV_GROUPBILL) in its metadata; here the point's
 * implementations are the project's concrete classes (under kd.scmc) that implement the point's
 * interface, found on the class path, each made with its no-argument constructor.
 */
package kd.bos.extplugin;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

public class PluginProxy<T> {

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** The proxy of the point's implementations of the interface. */
    public static <T> PluginProxy<T> create(Class<T> type, String pointName) {
        List<T> found = new ArrayList<>();
        for (Class<?> implementation : implementations(type)) {
            try {
                found.add(type.cast(implementation.getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + implementation.getName() + " for " + pointName, e);
            }
        }
        return new PluginProxy<>(found);
    }

    private T defaultPlugin;

    /** The proxy of the point's implementations, with the project's default one called first. */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String pointName) {
        PluginProxy<T> proxy = create(type, pointName);
        proxy.plugins.removeIf(plugin -> plugin.getClass() == defaultPlugin.getClass());
        proxy.defaultPlugin = defaultPlugin;
        return proxy;
    }

    /** Calls the default plug-in, then each implementation; the result of the last one called. */
    public <R> R callAfter(java.util.function.Function<T, R> call) {
        R result = defaultPlugin == null ? null : call.apply(defaultPlugin);
        for (T plugin : plugins) {
            result = call.apply(plugin);
        }
        return result;
    }

    /** The point's implementations, in the order of their class names. */
    public List<T> getPlugins() {
        return plugins;
    }

    private static List<Class<?>> implementations(Class<?> type) {
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("kd/scmc");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (!"file".equals(root.getProtocol())) {
                    continue;
                }
                Path base = Paths.get(root.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(base.resolve("kd/scmc"))) {
                    files.map(file -> base.relativize(file).toString()).filter(name -> name.endsWith(".class"))
                            .sorted().forEach(name -> {
                                String className = name.substring(0, name.length() - 6).replace(File.separatorChar, '.');
                                try {
                                    Class<?> candidate = Class.forName(className, false, loader);
                                    if (type.isAssignableFrom(candidate) && !candidate.isInterface()
                                            && !Modifier.isAbstract(candidate.getModifiers())) {
                                        classes.add(candidate);
                                    }
                                } catch (ClassNotFoundException | LinkageError e) {
                                    // A class that does not load is no implementation.
                                }
                            });
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot scan the class path for " + type.getName(), e);
        }
        return classes;
    }
}
