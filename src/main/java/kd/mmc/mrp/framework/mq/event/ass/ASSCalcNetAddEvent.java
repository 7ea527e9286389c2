/*
 * Supply assessment: net-add demand of a batch of materials for one require org.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCalcNetAddEvent extends MRPEvent {
}
