/*
 * Creates the calculation plug-ins of a run: one new instance of every IMRPCalculatePlugIn
 * registered on the class path (META-INF/services), in registration order; none registered
 * gives an empty array.
 */
package kd.mmc.mrp.framework.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public class MRPMPlugInFactory {

    private MRPMPlugInFactory() {
    }

    public static IMRPCalculatePlugIn[] createCalculatePlugins(IMRPEnvProvider ctx) {
        List<IMRPCalculatePlugIn> plugins = new ArrayList<>();
        for (IMRPCalculatePlugIn plugin : ServiceLoader.load(IMRPCalculatePlugIn.class)) {
            plugins.add(plugin);
        }
        return plugins.toArray(new IMRPCalculatePlugIn[0]);
    }
}
