/*
 * Keeps one worker per run context id, each with its own environment built for that id, so every
 * event of a run shares one context. resolveByMQ runs the event's resolver and then builds a
 * reply. The reply holds the event's simple class name, a success flag, an error message on
 * failure, and the event's params, which the resolver may have filled. It is stored as JSON in the
 * run cache, and the message is acknowledged after that.
 */
package kd.mmc.mrp.calcnode.framework.thread;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.mmc.mrp.calcnode.framework.mq.resolver.MRPCalcEventResolverFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * Handles the events of one MRP run on this node: runs each event's resolver with the run's context,
 * stores the reply in the run cache and acknowledges the message.
 */
public class MRPCalcWorker {

    private static final Log logger = LogFactory.getLog(MRPCalcWorker.class);

    /**
     * computeIfAbsent on a concurrent map makes the first events of one run, even when they arrive
     * together, share a single worker.
     */
    private static final Map<String, MRPCalcWorker> workers = new ConcurrentHashMap<>();

    private final IMRPEnvProvider ctx;

    private MRPCalcWorker(String mrpContextId) {
        this.ctx = new KDCloudCPSEnv(mrpContextId);
    }

    public static MRPCalcWorker getOrCreateWorkder(MRPEvent evt) {
        return workers.computeIfAbsent(evt.getMrpContextId(), MRPCalcWorker::new);
    }

    public void resolveByMQ(MRPEvent evt, MessageAcker acker, String paramStr, boolean resend) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("event", evt.getClass().getSimpleName());
        try {
            // Failures from looking up or running the resolver are caught and reported in the
            // reply instead of being thrown.
            MRPCalcEventResolverFactory.initResolver(evt).execute(evt, ctx);
            reply.put("success", true);
        } catch (Exception e) {
            logger.error(String.format("mrprunner-calcworker-event-failed, evt-class: %s, id: %s", evt.getClass().getName(), evt.getEventId()), e);
            reply.put("success", false);
            // When an exception has no message, its toString is used.
            reply.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        Map<String, Object> params = new LinkedHashMap<>();
        // Enum keys become their names, so the JSON shows keys such as "KEY_DETAILS".
        for (Map.Entry<MultiThreadCacheKey, Object> entry : evt.getParams().entrySet()) {
            params.put(entry.getKey().name(), entry.getValue());
        }
        reply.put("params", params);
        MRPCacheManager.getInst().putData(evt.getMrpContextId(), "reply|" + evt.getEventId(), JSON.toJSONString(reply));
        // The message is acknowledged after the reply is stored, both on success and on failure.
        acker.ack(evt.getEventId());
    }
}
