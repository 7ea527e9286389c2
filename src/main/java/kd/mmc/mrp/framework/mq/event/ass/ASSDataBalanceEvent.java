/*
 * Supply assessment: net-demand (data balance) calculation of one low-level code.
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSDataBalanceEvent extends MRPEvent {
}
