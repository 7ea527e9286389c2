/*
 * Net-demand (data balance) calculation of one material or replace group at level KEY_LLC.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataBalanceEvent extends MRPEvent {
}
