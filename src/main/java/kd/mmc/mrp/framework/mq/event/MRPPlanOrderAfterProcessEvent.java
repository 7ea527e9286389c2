/*
 * Post-processes the plan orders created from the batch of jump-source bill numbers in
 * KEY_MATERIAL_ROWS.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPPlanOrderAfterProcessEvent extends MRPEvent {
}
