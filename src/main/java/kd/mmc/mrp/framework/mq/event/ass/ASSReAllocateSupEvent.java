/*
 * Supply assessment: reallocates the supply of a batch of materials of one demand group.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSReAllocateSupEvent extends MRPEvent {
}
