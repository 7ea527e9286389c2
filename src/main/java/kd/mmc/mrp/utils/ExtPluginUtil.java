/*
 * Finds the extension plug-ins customers hand in for an extension point: the implementations of
 * the point's interface registered on the class path (META-INF/services/<interface name>). None
 * registered gives null, so callers keep their standard behaviour; one is returned itself;
 * several are joined in a proxy that calls each in registration order and returns the last
 * result.
 */
package kd.mmc.mrp.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExtPluginUtil {

    private static final Log logger = LogFactory.getLog(ExtPluginUtil.class);

    private ExtPluginUtil() {
    }

    /**
     * @param owner       the caller's business object, not needed to find the plug-ins (callers pass null)
     * @param pluginType  the interface of the extension point
     * @param extPointKey the name of the extension point, for the log
     * @param arg         an argument for the plug-ins, not needed to find them (callers pass null)
     */
    public static <T> T getProxyPlugin(Object owner, Class<T> pluginType, String extPointKey, Object arg) {
        List<T> plugins = new ArrayList<>();
        for (T plugin : ServiceLoader.load(pluginType)) {
            plugins.add(plugin);
        }
        if (plugins.isEmpty()) {
            return null;
        }
        logger.info(String.format("extension point %s: %s plug-in(s)", extPointKey, plugins.size()));
        if (plugins.size() == 1) {
            return plugins.get(0);
        }
        Object proxy = Proxy.newProxyInstance(pluginType.getClassLoader(), new Class<?>[]{pluginType},
            (p, method, args) -> {
                Object result = null;
                for (T plugin : plugins) {
                    try {
                        result = method.invoke(plugin, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
                return result;
            });
        return pluginType.cast(proxy);
    }
}
