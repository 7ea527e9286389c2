/*
 * Supply assessment: copies a batch of before-detail entries into the after-detail head.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSRestoreReCalcDetailEvent extends MRPEvent {
}
