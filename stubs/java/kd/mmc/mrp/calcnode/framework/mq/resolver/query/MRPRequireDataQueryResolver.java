/*
 * Stand-in for the calc node's requirement-data query: loads one requirement data source
 * (KEY_MODEL_ID) restricted by the event's extra filter (KEY_RES_CUSTOM_FILTER, serialized) into
 * the run's cache (MRPDataLoader.cacheRows), and writes the data source's event id, its row count and the
 * minutes it took under the keys the control node reads back. Rows are read as
 * MRPDataLoader.readSource maps them; rows without a material are skipped.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.MRPDataLoader;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MRPRequireDataQueryResolver implements IEventResolver {

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        long start = System.currentTimeMillis();
        String id = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MODEL_ID));
        Object filterText = event.getParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER);
        QFilter filter = filterText == null ? null : QFilter.fromSerializedString(filterText.toString());
        Map<String, Integer> colIdx = ctx.requireDatas().getColIdx();
        Map<String, List<Object[]>> byMaterial = new LinkedHashMap<>();
        int count = 0;
        for (Object[] values : MRPDataLoader.readSource(id, filter, colIdx, true)) {
            Object material = values[colIdx.get(RequireField.MATERIAL.getName())];
            if (material == null || "0".equals(material.toString())) {
                continue;
            }
            byMaterial.computeIfAbsent(material.toString(), k -> new ArrayList<>()).add(values);
            count++;
        }
        MRPDataLoader.cacheRows(ctx, id, event.getEventId(), true, byMaterial);
        MRPCacheManager cache = MRPCacheManager.getInst();
        cache.putData(ctx, id, event.getEventId());
        cache.putData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(id), String.valueOf(count));
        cache.putData(ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(id),
            String.valueOf((System.currentTimeMillis() - start) / 60000.0));
    }
}
