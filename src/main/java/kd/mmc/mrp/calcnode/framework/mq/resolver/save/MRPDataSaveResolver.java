package kd.mmc.mrp.calcnode.framework.mq.resolver.save;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;

public class MRPDataSaveResolver implements IEventResolver {
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        throw new UnsupportedOperationException("not yet");
    }
}
