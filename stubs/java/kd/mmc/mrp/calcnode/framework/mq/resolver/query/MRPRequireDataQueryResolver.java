/*
 * Stand-in for the calc node's requirement-data query: loads one requirement data source
 * (KEY_MODEL_ID) restricted by the event's extra filter (KEY_RES_CUSTOM_FILTER, serialized) into
 * the run's cache (RequireDataCache), and writes the data source's event id, its row count and the
 * minutes it took under the keys the control node reads back. Rows map to the requirement table
 * as MRPDataLoader maps them: model column "entryentity.f" to "ENTRYENTITY.F", the source bill as
 * BILL_ENTITY unless mapped, the data source's number as __MODEL_NUMBER__; rows without a material
 * are skipped.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.calcnode.RequireDataCache;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

public class MRPRequireDataQueryResolver implements IEventResolver {

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        long start = System.currentTimeMillis();
        String id = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MODEL_ID));
        Object filterText = event.getParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER);
        QFilter filter = filterText == null ? null : QFilter.fromSerializedString(filterText.toString());
        FetchDataQueryModule module = DataSourceUtil.getQueryModuleByModelFilter(Long.valueOf(id), filter);
        DynamicObject source = QueryServiceHelper.queryOne("mrp_resource_dataconfig", "number",
            new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
        Map<String, Integer> colIdx = ctx.requireDatas().getColIdx();
        Map<String, List<Object[]>> byMaterial = new LinkedHashMap<>();
        int count = 0;
        try (DataSet ds = DataSourceUtil.getDataSetByModel(module, QueryServiceHelper.queryDataSet(
            getClass().getSimpleName(), module.getMt(), module.getOql(), module.getqFilters(), null))) {
            Field[] fields = ds.getRowMeta().getFields();
            for (Row row : ds) {
                Object[] values = new Object[colIdx.size()];
                for (int i = 0; i < fields.length; i++) {
                    Integer idx = colIdx.get(fields[i].getName().toUpperCase());
                    if (idx != null) {
                        values[idx] = row.get(i);
                    }
                }
                if (values[colIdx.get(RequireField.BILL_ENTITY.getName())] == null) {
                    values[colIdx.get(RequireField.BILL_ENTITY.getName())] = module.getMt();
                }
                values[colIdx.get(CommonField.__MODEL_NUMBER__.name())] = source.getString("number");
                Object material = values[colIdx.get(RequireField.MATERIAL.getName())];
                if (material == null || "0".equals(material.toString())) {
                    continue;
                }
                byMaterial.computeIfAbsent(material.toString(), k -> new ArrayList<>()).add(values);
                count++;
            }
        }
        RequireDataCache.put(ctx, id, event.getEventId(), byMaterial);
        MRPCacheManager cache = MRPCacheManager.getInst();
        cache.putData(ctx, id, event.getEventId());
        cache.putData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(id), String.valueOf(count));
        cache.putData(ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(id),
            String.valueOf((System.currentTimeMillis() - start) / 60000.0));
    }
}
