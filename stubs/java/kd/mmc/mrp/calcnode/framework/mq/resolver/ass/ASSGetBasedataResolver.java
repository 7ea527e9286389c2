/*
 * Stand-in for the calc node's resolver of ASSGetBasedataEvent: takes the base data of one
 * supplier capacity (org, material, supplier, the largest capacity qty, its calendar) for the
 * node's capacity checks. No control-node step reads anything back from it, so besides the
 * record CalcNode keeps of the event there is nothing to write.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;

public class ASSGetBasedataResolver implements IEventResolver {

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        // The capacity stays on the calc node; the answer carries no counts.
    }
}
