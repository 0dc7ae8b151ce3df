/*
 * Identifies one event of an MRP run: a random id made at construction, the run's context id, and
 * the address of the node that built it, taken from AbstractMRPRunner.getIP. Request and reply
 * values travel in a parameter map keyed by MultiThreadCacheKey.
 */
package kd.mmc.mrp.framework.mq.event;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * An event of an MRP run: which run it belongs to, the node that sent it, and its request and reply
 * parameters.
 */
public class MRPEvent {

    private final String eventId;

    private final String mrpContextId;

    private final String nodeId;

    private final Map<MultiThreadCacheKey, Object> params = new EnumMap<>(MultiThreadCacheKey.class);

    public MRPEvent(String mrpContextId) {
        // A UUID without its dashes: 32 hex characters.
        this.eventId = UUID.randomUUID().toString().replace("-", "");
        this.mrpContextId = mrpContextId;
        this.nodeId = AbstractMRPRunner.getIP();
    }

    public String getEventId() {
        return eventId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getMrpContextId() {
        return mrpContextId;
    }

    public Object getParam(MultiThreadCacheKey key) {
        return params.get(key);
    }

    public void setParam(MultiThreadCacheKey key, Object value) {
        params.put(key, value);
    }

    /**
     * Returns the live map, so changes made through it reach the event.
     */
    public Map<MultiThreadCacheKey, Object> getParams() {
        return params;
    }
}
