/*
 * Supply assessment: MPS supply analysis of a batch of requirement source bill numbers.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class MPSSupplyAssEvent extends MRPEvent {
}
