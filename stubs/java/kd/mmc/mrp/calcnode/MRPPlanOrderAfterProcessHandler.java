/*
 * Stand-in for the calc node's post-processing of the plan orders made from a batch of
 * jump-source bill numbers (KEY_MATERIAL_ROWS): the answer's RESPONSE_DATA_COUNT is the number of
 * source numbers processed.
 */
package kd.mmc.mrp.calcnode;

import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

final class MRPPlanOrderAfterProcessHandler {

    private MRPPlanOrderAfterProcessHandler() {
    }

    static Map<String, Integer> handle(IMRPEnvProvider ctx, MRPEvent event) {
        Object[] numbers = (Object[]) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS);
        return Map.of("RESPONSE_DATA_COUNT", numbers == null ? 0 : numbers.length);
    }
}
