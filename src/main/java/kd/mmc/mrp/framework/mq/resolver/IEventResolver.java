/*
 * Work for one event type that runs in the context of the event's run. An event whose param
 * KEY_CUSTOM_CLASS_NAME names an implementing class is handled by a new instance of that class.
 */
package kd.mmc.mrp.framework.mq.resolver;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

public interface IEventResolver {

    void execute(MRPEvent event, IMRPEnvProvider ctx);
}
