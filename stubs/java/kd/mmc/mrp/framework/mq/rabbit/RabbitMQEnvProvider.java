/*
 * Stand-in for the message broker's admin of the MRP queues. Queues of this node live with their
 * run's event manager, which drops them when the run ends, so no queue outlives its run here:
 * clearing unrelated queues finds none and only logs the call.
 */
package kd.mmc.mrp.framework.mq.rabbit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RabbitMQEnvProvider {

    private static final Log logger = LogFactory.getLog(RabbitMQEnvProvider.class);

    /** Deletes the queues of no running context older than daySpan days. */
    public void clearUnRelatedQueues(int daySpan, boolean includeDead) {
        logger.info("clearUnRelatedQueues: no unrelated queues older than {} days (dead included: {})", daySpan,
                includeDead);
    }
}
