package kd.mmc.mrp.calcnode.framework.thread;

import kd.bos.mq.MessageAcker;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class MRPCalcWorker {
    public static MRPCalcWorker getOrCreateWorkder(MRPEvent evt) {
        throw new UnsupportedOperationException("not yet");
    }
    public void resolveByMQ(MRPEvent evt, MessageAcker acker, String paramStr, boolean resend) {
        throw new UnsupportedOperationException("not yet");
    }
}
