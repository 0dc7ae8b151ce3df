/*
 * Receives one message queue delivery, casts the payload to MRPEvent and passes the event, the
 * acker, the parameter string and the resend flag to the worker that getOrCreateWorkder returns
 * for that event. It then logs the event at warn level. This method never calls the acker itself,
 * so acknowledging the message is left to the worker.
 */
package kd.mmc.mrp.calcnode.framework.mq.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mmc.mrp.calcnode.framework.thread.MRPCalcWorker;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class MRPCalcNodeConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(MRPCalcNodeConsumer.class);

    @Override
    public void onMessage(Object msgData, String paramStr, boolean resend, MessageAcker messageAcker) {
        MRPEvent evt = (MRPEvent) msgData;
        MRPCalcWorker worker = MRPCalcWorker.getOrCreateWorkder(evt);
        worker.resolveByMQ(evt, messageAcker, paramStr, resend);
        logger.warn(String.format("mrprunner-calcworker-event-resolve, evt-class: %s, id: %s, nodeId: %s, mrpId: %s, paramStr: %s, isResend: %s",
                evt.getClass().getName(), evt.getEventId(), evt.getNodeId(), evt.getMrpContextId(), paramStr, resend));
    }

}
