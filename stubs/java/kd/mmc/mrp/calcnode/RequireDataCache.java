/*
 * Stand-in helper of the calc node: puts requirement rows a calc node loaded into the run's cache
 * in the layout the control node restores from (as MRPDataLoader does for the data loaded when the
 * run starts): per material the sub-map "require-" + material under the data key
 * (dataSourceId#eventId#), the material's list of data keys, its count in the summarize hash, and
 * the loaded material ids under the data source's separate key.
 */
package kd.mmc.mrp.calcnode;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

public final class RequireDataCache {

    private RequireDataCache() {
    }

    /** Caches the rows (requirement table column order) by material. */
    public static synchronized void put(IMRPEnvProvider ctx, String dataSourceId, String eventId,
        Map<String, List<Object[]>> byMaterial) {
        MRPCacheManager cache = MRPCacheManager.getInst();
        String ctxId = ctx.getMRPContextId();
        String dataKey = MRPRuntimeConsts.getDataKey(dataSourceId, eventId, "");
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctxId);
        Map<String, Integer> counts = dStore.mapGetAll(MRPRuntimeConsts.getSummarizeKey(ctxId));
        for (Map.Entry<String, List<Object[]>> e : byMaterial.entrySet()) {
            cache.putSubData(ctx, "require-" + e.getKey(), dataKey, JSON.toJSONString(e.getValue()));
            String key = MRPRuntimeConsts.getMaterialKey4Require(ctxId, e.getKey());
            String old = cache.getData(ctx, key);
            List<String> dataKeys = old == null ? new ArrayList<>() : JSON.parseArray(old, String.class);
            dataKeys.add(dataKey);
            cache.putData(ctx, key, JSON.toJSONString(dataKeys));
            counts.merge(e.getKey(), e.getValue().size(), Integer::sum);
        }
        dStore.mapMSet(MRPRuntimeConsts.getSummarizeKey(ctxId), counts);
        cache.putData(ctx, MRPRuntimeConsts.getSeparateKey(eventId, dataSourceId), JSON.toJSONString(byMaterial.keySet()));
    }
}
