/*
 * The consumer class that the control node registers on its control queue for a run. The calc
 * nodes answer in process here, so the event manager delivers the answers itself and this class
 * only names the control queue's listener.
 */
package kd.mmc.mrp.controlnode.framework.mq.consumer;

public class MRPControllerNodeConsumer {
}
