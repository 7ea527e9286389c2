/*
 * Supply assessment: material kitting report rows of a batch of ids (product lines, families,
 * series, models or materials, by sum type).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSMaterialRPTEvent extends MRPEvent {
}
