/*
 * Drives MRPCalcNodeConsumer through MRPTestRun.send. That method calls onMessage with acked::add
 * as the acknowledgement callback, then parses the reply stored under "reply|" plus the event id.
 * One test checks that a save event succeeds; the other forces a throwing resolver and checks that
 * its error reaches the reply.
 */
package kd.mmc.mrp.calcnode.framework.mq.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.calcnode.framework.mq.MRPTestRun;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MRPCalcNodeConsumerTest {

    /**
     * A resolver that always fails.
     */
    public static class FailingResolver implements IEventResolver {
        @Override
        public void execute(MRPEvent event, IMRPEnvProvider ctx) {
            // The message "boom" is what the second test expects in the reply's error field.
            throw new MRPBizException("boom");
        }
    }

    @Test
    public void eventReachesItsResolverAndIsAcknowledged() {
        MRPTestRun run = new MRPTestRun("{}");
        MRPEvent evt = new MRPDataSaveEvent(run.runId);
        JSONObject reply = run.send(evt);
        assertEquals("MRPDataSaveEvent", reply.getString("event"));
        assertTrue(reply.getBooleanValue("success"));
        // Nothing is stored once the run's constructor has emptied the entity store, so the
        // details param is expected as [0,0].
        assertEquals("[0,0]", reply.getJSONObject("params").getString(MultiThreadCacheKey.KEY_DETAILS.name()));
        assertEquals(Collections.singletonList(evt.getEventId()), run.acked);
    }

    @Test
    public void failingResolverIsRecordedAndAcknowledged() {
        MRPTestRun run = new MRPTestRun("{}");
        MRPEvent evt = new MRPDataBalanceEvent(run.runId);
        // The named custom class is chosen over the event's own resolver, so this balance event
        // reaches FailingResolver.
        evt.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, FailingResolver.class.getName());
        JSONObject reply = run.send(evt);
        assertFalse(reply.getBooleanValue("success"));
        assertEquals("boom", reply.getString("error"));
        // The event is acknowledged exactly once even though its resolver threw.
        assertEquals(Collections.singletonList(evt.getEventId()), run.acked);
    }
}
