/*
 * Supply assessment: kitting detail of a batch of orders of one low-level code.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateMaterialDetail4OrderEvent extends MRPEvent {
}
