/*
 * Stand-in for the calc node's EDC adjustment of an EDCCalcEvent: computes the adjustment
 * suggestions of the batch of materials (KEY_MATERIAL_ROWS) as the in-place step does
 * (MRPEdcAdjustCalcUtil), saves them and answers their number as RESPONSE_DATA_COUNT.
 */
package kd.mmc.mrp.calcnode;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.edc.MRPEdcAdjustCalcUtil;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

final class EdcCalcHandler {

    private EdcCalcHandler() {
    }

    static Map<String, Integer> handle(IMRPEnvProvider ctx, MRPEvent event) {
        Set<String> materialIds = new LinkedHashSet<>();
        for (Object id : (Object[]) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS)) {
            materialIds.add(String.valueOf(id));
        }
        int[] count = {0};
        MRPEdcAdjustCalcUtil.innerExecuteImpl(ctx, 1, () -> 0L, () -> null, MRPEdcAdjustCalcUtil::getResultType,
            () -> materialIds, MRPEdcAdjustCalcUtil::genMaterialBaseUnit, edcs -> {
                count[0] += edcs.size();
                SaveServiceHelper.save(edcs.toArray(new DynamicObject[0]));
                edcs.clear();
            });
        return Map.of("RESPONSE_DATA_COUNT", count[0]);
    }
}
