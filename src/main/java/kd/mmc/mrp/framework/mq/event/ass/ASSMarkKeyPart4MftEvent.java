/*
 * Supply assessment: marks the key parts of a batch of materials.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSMarkKeyPart4MftEvent extends MRPEvent {
}
