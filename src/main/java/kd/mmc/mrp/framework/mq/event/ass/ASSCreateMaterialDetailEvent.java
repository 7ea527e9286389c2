/*
 * Supply assessment: consumption detail of a batch of demand source numbers.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateMaterialDetailEvent extends MRPEvent {
}
