/*
 * Turns the work-in-progress supply of one material into requirements (kitting analysis).
 */
package kd.mmc.mrp.framework.mq.event;

public class CPSWIPSupply2RequireEvent extends MRPEvent {
}
