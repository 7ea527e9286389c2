/*
 * The shared cache of the runs, in memory and scoped by context id: plain string values, hashes
 * of string values (main key -> sub key -> value), and the run's distributed store. The calc
 * nodes of a run see the same entries; clearCache drops all of a run's entries when it ends.
 */
package kd.mmc.mrp.framework.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public class MRPCacheManager {

    private static final MRPCacheManager INST = new MRPCacheManager();

    private static final Map<String, MRPRedisStore> D_STORES = new ConcurrentHashMap<>();

    /** context id -> key -> value */
    private final Map<String, Map<String, String>> data = new ConcurrentHashMap<>();

    /** context id -> main key -> sub key -> value */
    private final Map<String, Map<String, Map<String, String>>> subData = new ConcurrentHashMap<>();

    public static MRPCacheManager getInst() {
        return INST;
    }

    /** The run's distributed store, created on first use. */
    public static MRPRedisStore getDStore(String mrpContextId) {
        return D_STORES.computeIfAbsent(mrpContextId, k -> new MRPRedisStore());
    }

    /** Drops every entry of the run; calling it again does nothing. */
    public static void clearCache(IMRPEnvProvider ctx) {
        String ctxId = ctx.getMRPContextId();
        INST.data.remove(ctxId);
        INST.subData.remove(ctxId);
        D_STORES.remove(ctxId);
    }

    public String getData(IMRPEnvProvider ctx, String key) {
        return data.getOrDefault(ctx.getMRPContextId(), Map.of()).get(key);
    }

    /** Stores the value under the key, replacing the old one; a null value removes the key. */
    public void putData(IMRPEnvProvider ctx, String key, String value) {
        Map<String, String> values = data.computeIfAbsent(ctx.getMRPContextId(), k -> new ConcurrentHashMap<>());
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String getSubData(IMRPEnvProvider ctx, String mainKey, String subKey) {
        return getSubDataMap(ctx, mainKey).get(subKey);
    }

    public void putSubData(IMRPEnvProvider ctx, String mainKey, String subKey, String value) {
        Map<String, String> values = subData.computeIfAbsent(ctx.getMRPContextId(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(mainKey, k -> new ConcurrentHashMap<>());
        if (value == null) {
            values.remove(subKey);
        } else {
            values.put(subKey, value);
        }
    }

    /** A copy of every sub key -> value of the main key; empty when there is none. */
    public Map<String, String> getSubDataMap(IMRPEnvProvider ctx, String mainKey) {
        Map<String, String> values = subData.getOrDefault(ctx.getMRPContextId(), Map.of()).get(mainKey);
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }
}
