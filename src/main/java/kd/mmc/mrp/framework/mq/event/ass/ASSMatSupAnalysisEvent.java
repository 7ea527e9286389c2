/*
 * Supply assessment: supply analysis of a batch of materials.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSMatSupAnalysisEvent extends MRPEvent {
}
