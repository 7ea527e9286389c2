/*
 * Deletes the history collaborative plan bills of a run before they are recalculated.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPCollaboratePlanBillClearEvent extends MRPEvent {
}
