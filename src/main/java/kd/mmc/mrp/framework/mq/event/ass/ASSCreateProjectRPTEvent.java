/*
 * Supply assessment: project kitting report rows of a batch of ids (projects, product lines or
 * materials, by sum type).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateProjectRPTEvent extends MRPEvent {
}
