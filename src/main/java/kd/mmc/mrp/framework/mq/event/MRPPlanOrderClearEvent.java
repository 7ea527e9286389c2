/*
 * Deletes the history plan orders of a run before they are recalculated.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPPlanOrderClearEvent extends MRPEvent {
}
