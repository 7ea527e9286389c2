/*
 * Supply assessment: project kitting-shortage rows of a batch of materials and a sum type.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateProjectAssshortEvent extends MRPEvent {
}
