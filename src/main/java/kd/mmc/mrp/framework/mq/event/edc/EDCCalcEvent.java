/*
 * Computes and saves the EDC adjustment suggestions for the batch of materials in
 * KEY_MATERIAL_ROWS.
 */
package kd.mmc.mrp.framework.mq.event.edc;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class EDCCalcEvent extends MRPEvent {
}
