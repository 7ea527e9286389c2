/*
 * Supply assessment: base data of one supplier-capacity record.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSGetBasedataEvent extends MRPEvent {
}
