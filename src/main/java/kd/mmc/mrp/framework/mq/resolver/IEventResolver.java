/*
 * Declares the handler that executes one MRP event in a run context.
 */
package kd.mmc.mrp.framework.mq.resolver;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

public interface IEventResolver {
    void execute(MRPEvent event, IMRPEnvProvider ctx);
}
