/*
 * The run's link to the calc nodes: publishes events, waits for their answers and carries the
 * run-control signals (manual stop, failure) to whoever is waiting.
 */
package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

public interface IMRPEventManager {

    /** Sends the event to a calc node and returns at once; the event awaits its answer. */
    void publishCalcEvent(MRPEvent event);

    /** Blocks until every event the calling thread published has answered; throws if the run was stopped or failed. */
    void wait4Response();

    /** The same wait, called between batches inside a step (intermediate = true). */
    void wait4Response(boolean intermediate);

    /** The counts of the answers to the events the calling thread published. */
    DefaultOnResponse getOnResponse();

    /** The user stopped the run: waiters end with MRPManuStopException. */
    void markManuTerminated();

    /** The run failed in a calc node or worker (event may be null): waiters end with the error. */
    void markFailed(MRPEvent event, Throwable error);

    /** Declares the context's control queue and listens on it with the consumer class. */
    void registControlQueue(IMRPEnvProvider ctx, Class<?> consumerClass);

    /** Stops listening on the context's control queue and drops it. */
    void destroyMRPControllerMQ(String mrpContextId);
}
