/*
 * Supply assessment: recalculates the kitting data of a batch of special (order) entries.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSRecaculateCPS4OrderEvent extends MRPEvent {
}
