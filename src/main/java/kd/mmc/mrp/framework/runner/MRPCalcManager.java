/*
 * The registry of the runs in this node: context id -> environment and context id -> runner.
 */
package kd.mmc.mrp.framework.runner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public class MRPCalcManager {

    private static final Map<String, IMRPEnvProvider> CONTEXTS = new ConcurrentHashMap<>();

    private static final Map<String, AbstractMRPRunner> RUNNERS = new ConcurrentHashMap<>();

    private MRPCalcManager() {
    }

    public static void registContext(IMRPEnvProvider ctx) {
        CONTEXTS.put(ctx.getMRPContextId(), ctx);
    }

    /** The environment of the id, or null when it was removed or never registered. */
    public static IMRPEnvProvider getContext(String mrpContextId) {
        return mrpContextId == null ? null : CONTEXTS.get(mrpContextId);
    }

    public static void removeContext(String mrpContextId) {
        CONTEXTS.remove(mrpContextId);
    }

    public static void registRunner(String mrpContextId, AbstractMRPRunner runner) {
        RUNNERS.put(mrpContextId, runner);
    }

    public static void destroyRunner(String mrpContextId) {
        RUNNERS.remove(mrpContextId);
    }
}
