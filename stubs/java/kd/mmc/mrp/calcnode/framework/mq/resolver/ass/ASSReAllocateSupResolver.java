/*
 * Stand-in for the calc node's resolver of ASSReAllocateSupEvent: reallocates the supply of one
 * demand group's short materials in the recalculated material detail. No control-node step reads
 * anything back from it, so besides the record CalcNode keeps of the event there is nothing to
 * write.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;

public class ASSReAllocateSupResolver implements IEventResolver {

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        // The reallocation stays on the calc node; the answer carries no counts.
    }
}
