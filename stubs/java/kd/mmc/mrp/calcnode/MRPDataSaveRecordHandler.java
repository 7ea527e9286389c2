/*
 * Stand-in for the calc node's saving of the requirement ("0") or supply ("1") records
 * (KEY_RES_DATA_TYPE) of one data source load (KEY_MODEL_ID the data source, KEY_MATERIAL_ID the
 * load's event id) for a batch of materials (KEY_MATERIAL_ROWS): the rows are the ones the load
 * left in the run's cache ("require-"/"supply-" + material, sub key getDataKey(source, event, "")),
 * and the answer's RESPONSE_DATA_COUNT is their number.
 */
package kd.mmc.mrp.calcnode;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

final class MRPDataSaveRecordHandler {

    private MRPDataSaveRecordHandler() {
    }

    static Map<String, Integer> handle(IMRPEnvProvider ctx, MRPEvent event) {
        String prefix = "0".equals(event.getParam(MultiThreadCacheKey.KEY_RES_DATA_TYPE)) ? "require-" : "supply-";
        String dataKey = MRPRuntimeConsts.getDataKey(String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MODEL_ID)),
            String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID)), "");
        int count = 0;
        for (Object material : (Object[]) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS)) {
            String rows = MRPCacheManager.getInst().getSubData(ctx, prefix + material, dataKey);
            if (rows != null) {
                count += JSON.parseArray(rows).size();
            }
        }
        return Map.of("RESPONSE_DATA_COUNT", count);
    }
}
