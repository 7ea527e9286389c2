/*
 * Supply assessment: shortage detail of a batch of materials.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateShortageDetailNewEvent extends MRPEvent {
}
